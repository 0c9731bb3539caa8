/*
 * Checks the version strings and how numeric codes are named in logs, running under Robolectric so
 * the Android classes load.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;

import net.midanex.sdk.impl.CommonUtils;
import net.midanex.sdk.impl.VideoDirection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

  @Test
  public void versionsComeFromTheBuildConstants() {
    assertEquals("6.3.5", Rtcc.getVersionSDK());
    // The full version extends the SDK version with a suffix and accepts a null argument.
    assertEquals("6.3.5-881:939", Rtcc.getVersionFull(null));
  }

  @Test
  public void codesAreNamedByTheirConstantClassOrGivenInHex() {
    assertEquals("SEND", CommonUtils.constantNameOrHex(37377, VideoDirection.class));
    // A code found in a nested class of EventConstants is prefixed with that class's name, while
    // an unknown code falls back to lowercase hex, so 255 gives 0xff.
    assertEquals("ConnectionStatus.CONNECTED", CommonUtils.constantNameOrHex(4519, CommonUtils.EventConstants.class));
    assertEquals("0xff", CommonUtils.constantNameOrHex(255, VideoDirection.class));
  }
}
