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
   * Finds the first static final int field equal to needle, then searches nested classes
   * depth-first. Nested hits get prefixed by class simple name, e.g. "Inner.Deep.NAME".
   */
  private static String findConstantName(int needle, Class<?> clazz) {
    // iterate over direct fields
    for (Field field : clazz.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()) && field.getType().equals(int.class)) {
        try {
          field.setAccessible(true);
          // The field is static, so the object passed to get() is ignored.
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

  /**
   * The fallback is unpadded lowercase hex: 255 gives "0xff", -1 gives "0xffffffff".
   */
  public static String constantNameOrHex(int needle, Class<?> clazz) {
    String result = findConstantName(needle, clazz);
    if (TextUtils.isEmpty(result)) {
      result = "0x" + Integer.toHexString(needle);
    }
    return result;
  }

  /**
   * Returns "?" when the package lookup fails; getVersionName does the same.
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
   * Null stays null. Order is not kept, because of the HashSet. Empty or all-null input yields a
   * zero-length array.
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
   * Null or empty gives ""; only the first character may change, the rest is kept as is.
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
   * These holder classes declare no fields, so findConstantName finds nothing in them.
   */
  public final class ConstantsHolderA {
  }

  public final class NestedHolderC {

    public final class NestedHolderCA {
    }
  }

  public final class ConstantsHolderB2 {
  }

  public final class ConstantsHolderD {
  }
}
