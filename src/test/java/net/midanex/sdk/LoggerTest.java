/*
 * Checks the per-type loggers, the global level, the deprecated L facade and the level handed to
 * the native engine, reading back what reached Android's log through Robolectric's ShadowLog.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Logger.LoggerLevel;
import net.midanex.sdk.Logger.LoggerType;
import net.midanex.sdk.impl.EngineTestBase;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoggerTest extends EngineTestBase {

  /** The levels are process-wide: put back the initial ones. */
  @After
  public void restoreLevels() {
    Logger.setGlobalLevel(LoggerLevel.WARN);
    L.setLogLevel(L.ERROR);
  }

  /** "type message" for each line logged under tag, the level setter's own lines left out. */
  private static List<String> logs(String tag) {
    List<String> found = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      if (!item.msg.startsWith("Changing log level")) {
        found.add(item.type + " " + item.msg);
      }
    }
    return found;
  }

  @Test
  public void aLoggerDropsMessagesBelowItsLevel() {
    Logger log = Logger.get(LoggerType.ROSTER);
    // Get returns one shared instance per type, so a level set here would carry into later tests
    // if it were not reset.
    assertSame(log, Logger.get(LoggerType.ROSTER));
    // At the initial WARN level the info line is dropped, and the warning is kept with its
    // argument formatted in.
    log.i("dropped");
    log.w("kept %d", 1);
    log.setLevel(LoggerLevel.DEBUG);
    // A null level is ignored, so the level stays at DEBUG.
    log.setLevel(null);
    assertEquals(LoggerLevel.DEBUG.value, log.getLevel());
    assertTrue(log.isLoggable(LoggerLevel.DEBUG));
    assertFalse(log.isLoggable(LoggerLevel.VERBOSE));
    log.v("dropped %d", 2);
    // A trailing throwable is not used as a format argument, and the message is logged unchanged.
    log.d("kept", new RuntimeException());
    // A pattern that does not match its arguments does not throw; it yields an ERROR line reading
    // "Internal logger" instead.
    log.d("bad %d", "pattern");
    assertEquals(List.of(Log.WARN + " kept 1", Log.DEBUG + " kept", Log.ERROR + " Internal logger"), logs("ROSTER"));
  }

  @Test
  public void theGlobalLevelReachesEveryLogger() {
    // Setting the global level overrides the level of every logger type.
    Logger.setGlobalLevel(LoggerLevel.ERROR);
    for (LoggerType type : LoggerType.values()) {
      assertEquals(LoggerLevel.ERROR.value, Logger.get(type).getLevel());
    }
    Logger.get(LoggerType.ACD).w("dropped");
    Logger.get(LoggerType.ACD).e("kept");
    assertEquals(List.of(Log.ERROR + " kept"), logs("ACD"));
  }

  @SuppressWarnings("deprecation")
  @Test
  public void theDeprecatedLevelOnlyChangesL() {
    // L starts at ERROR here, so its warning is dropped.
    L.w("tag", "dropped");
    L.e("tag", "kept %s", "e");
    L.setLogLevel("INFO");
    // The lowercase name and the number 9 leave the level at INFO, as the asserts below show.
    L.setLogLevel("debug");
    L.setLogLevel(9);
    assertTrue(L.isLoggable(L.INFO));
    assertFalse(L.isLoggable(L.DEBUG));
    L.i("tag", "kept i");
    L.d("tag", "dropped");
    // Rtcc's level setter moves L too, here down to VERBOSE.
    Rtcc.setLogLevel(L.VERBOSE);
    L.v("tag", "kept v", new RuntimeException());
    assertEquals(List.of(Log.ERROR + " kept e", Log.INFO + " kept i", Log.VERBOSE + " kept v"), logs("tag"));
    // None of the L calls touch the per-type loggers, which stay at WARN.
    assertEquals(LoggerLevel.WARN.value, Logger.get(LoggerType.ENGINE).getLevel());
  }

  @Test
  public void aChangeOfTheNativeLevelReachesTheEngine() {
    start();
    // The engine's state dump prints the native level, so a change is checked by searching its
    // text.
    assertTrue(dump(), dump().contains("log level " + LoggerLevel.WARN.value + "\n"));
    Logger.get(LoggerType.NATIVE).setLevel(LoggerLevel.DEBUG);
    assertTrue(dump(), dump().contains("log level " + LoggerLevel.DEBUG.value + "\n"));
  }
}
