/*
 * Helpers for the SDK implementation: a reflective lookup that turns an int code back into the
 * name of the constant holding it, falling back to hex, plus package version lookups, array
 * de-duplication and capitalisation. The nested classes are plain int holders. constantNameOrHex
 * searches a class and, recursively, every class declared inside it, so given the enclosing class
 * it can produce names such as EventConstants.ConnectionStatus.DISCONNECTED. The methods share no
 * state.
 */
package net.midanex.sdk.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CommonUtils {
  /**
   * Depth-first search: the class's own static final int fields come first, then each declared
   * nested class, with each level prefixing that class's simple name. For 4368 searched from
   * CommonUtils, no direct field matches, so the search goes into EventConstants, where
   * ConnectionStatus finds DISCONNECTED; the result climbs back as ConnectionStatus.DISCONNECTED
   * and then EventConstants.ConnectionStatus.DISCONNECTED. The first match wins, and reflection
   * promises no order for fields or classes, so two constants with the same value may yield either
   * name. Returns null when nothing matches.
   */
  private static String findConstantName(int needle, Class<?> clazz) {
    // iterate over direct fields
    for (Field field : clazz.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()) && field.getType().equals(int.class)) {
        try {
          // Access is widened only for this read so non-public constants can be read too, then
          // reset; a failed read is printed and the search moves to the next field.
          field.setAccessible(true);
          // The field is static, so the object passed to get is ignored.
          int currentValue = (int) field.get(clazz);
          field.setAccessible(false);
          if (currentValue == needle) {
            return field.getName();
          }
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }

    // iterate over nested classes
    for (Class<?> nestedClass : clazz.getDeclaredClasses()) {
      String name = findConstantName(needle, nestedClass);
      if (name != null) {
        return nestedClass.getSimpleName() + "." + name;
      }
    }

    return null;
  }

  public static String constantNameOrHex(int needle, Class<?> clazz) {
    String result = findConstantName(needle, clazz);
    // Falls back to hex through Integer.toHexString, so 255 gives 0xff and a negative code such as
    // -1 gives 0xffffffff.
    if (TextUtils.isEmpty(result)) {
      result = "0x" + Integer.toHexString(needle);
    }
    return result;
  }

  /**
   * Looks up the app's own package with no flags and returns "?" if the lookup throws.
   */
  public static String getVersionCode(Context context) {
    String ver = "?";
    String pkgName = context.getPackageName();
    try {
      PackageManager pkgMng = context.getPackageManager();
      PackageInfo info = pkgMng.getPackageInfo(pkgName, 0);
      ver = Integer.toString(info.versionCode);
    } catch (Exception ex) {
      Log.w("Failed to get version code.", ex);
    }

    return ver;
  }

  public static String getVersionName(Context context) {
    String ver = "?";
    String pkgName = context.getPackageName();
    try {
      PackageManager pkgMng = context.getPackageManager();
      PackageInfo info = pkgMng.getPackageInfo(pkgName, 0);
      ver = info.versionName;
    } catch (Exception ex) {
      Log.w("Failed to get version number.", ex);
    }

    return ver;
  }

  /**
   * De-duplicates through a HashSet, so input order is lost: {"a", null, "a", "b"} yields a and b
   * in either order. A null array gives null, while an array of only nulls gives an empty array.
   */
  public static String[] distinctNonNull(String[] array) {
    if (array == null) {
      return null;
    }
    Set<String> unique = new HashSet<>(Arrays.asList(array));
    unique.remove(null);
    return unique.toArray(new String[unique.size()]);
  }

  /**
   * Only the first char is upper-cased and the rest is kept, so "hello world" becomes "Hello
   * world"; null and "" both give "".
   */
  public static String capitalize(String string) {
    if (string == null || string.length() == 0) {
      return "";
    }
    char firstChar = string.charAt(0);
    if (Character.isUpperCase(firstChar)) {
      return string;
    } else {
      return Character.toUpperCase(firstChar) + string.substring(1);
    }
  }

  /**
   * The codes of the call, video, screen share and conference callbacks, also named in the debug
   * logs.
   */
  public final class CallConstants {
    public static final int NEW_CALL = 24832;
    public static final int CALL_STATUS = 28928;
    public static final int CALL_DETAIL = 29440;
    public static final int RINGING = 28960;
    public static final int ACTIVE = 28976;
    public static final int ACTIVE_WEBRTC = 28977;
    public static final int ACTIVE_DRIVER = 28978;
    public static final int ENDED_REMOTE = 28992;
    public static final int ENDED_LOCAL = 28993;
    public static final int PROCEEDING = 29008;
    public static final int PAUSED = 29024;
    public static final int RECORDING_STARTED = 29088;
    public static final int RECORDING_STOPPED = 29104;
    public static final int FLOOR_LIST = 29184;
    public static final int PARTICIPANTS = 29185;
    public static final int PARTICIPANT = 29186;
    public static final int VIDEO_PROFILE_CHANGED = 37392;
    public static final int VIDEO_START = 37424;
    public static final int VIDEO_STOP = 37440;
    public static final int SHARE_START = 37635;
    public static final int SHARE_STOP = 37636;
    public static final int VIDEO_PROFILE_HD = 41219;
    public static final int SIX_DIGITS = 65531;
    public static final int JOINED_CONFERENCE = 65533;
    public static final int HOSTED_CONFERENCE = 65534;
  }

  public final class EventConstants {
    public static final int CONNECTION_STATUS = 4352;
    public static final int LOGIN_REFUSED = 4608;
    public static final int STATUS = 5376;

    public final class ConnectionStatus {
      public static final int DISCONNECTED = 4368;
      public static final int AUTHENTICATION_ERROR = 4432;
      public static final int IGNORED = 4448;
      public static final int CONNECTION_FAILED = 4515;
      public static final int CONNECTION_REFUSED = 4516;
      public static final int CONNECTED = 4519;
      public static final int AUTHENTICATED = 4544;
      public static final int SIP_REFUSED = 4545;
    }
  }

  /**
   * The device category sent when signing in.
   */
  public final class DeviceType {
    public static final int TABLET = 5;
    public static final int PHONE = 6;
  }

  public final class MeetingPointConstants {
    public static final int CONFIG = 12288;
    public static final int CONTROL = 12304;
  }
}
