/*
 * Holds build version numbers and a library label as constants; the private constructor stops
 * instantiation, so members are read statically.
 */
package net.midanex.sdk;

public final class Build {

  public static final int VERSION_MAJOR = 6;
  public static final int VERSION_MINOR = 3;
  public static final int VERSION_PATCH = 5;
  public static final String VERSION_REVISION = "881";
  public static final int VERSION_INTERNAL = 939;
  public static final String LIBRARY_NAME = "Rtcc-6.3.5";
  public static final String BUILD_DATE = "Tue, Jul 19, 2016 11:01:02 AM";

  private Build() {
  }

}
