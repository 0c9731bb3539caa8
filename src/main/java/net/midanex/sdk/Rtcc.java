package net.midanex.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.impl.RtccImpl;

/**
 * This is the base class you must use to get an {@link net.midanex.sdk.RtccEngine} object.
 *
 * @see net.midanex.sdk.L
 */
public final class Rtcc {

  private static Logger sLogger = Logger.get(Logger.LoggerType.ENGINE);

  /**
   * Class cannot be instantiated.
   */
  private Rtcc() {
  }

  /**
   * Copies of the Build constants, inlined at compile time into classes that read them.
   */
  public static final int VERSION_MAJOR = Build.VERSION_MAJOR;
  public static final int VERSION_MINOR = Build.VERSION_MINOR;
  public static final int VERSION_PATCH = Build.VERSION_PATCH;
  public static final String VERSION_REVISION = Build.VERSION_REVISION;
  public static final int VERSION_INTERNAL = Build.VERSION_INTERNAL;
  /**
   * Created at class load and shared by all callers, so it exists before initialize is called.
   */
  private static final EventBus EVENT_BUS = new EventBus();
  /**
   * A plain mutable HashMap shared process-wide. Concurrent writers need their own locking.
   */
  public static final Map<String, Object> extras = new HashMap<>();
  /**
   * Initialize the engine.
   *
   * @param appId   The application identifier.
   * @param context Application context.
   */
  public static void initialize(final String appId, final Context context) {
    // A null argument is logged and the call returns without initializing.
    if (appId == null) {
      sLogger.e("appId must not be null");
      return;
    }
    if (context == null) {
      sLogger.e("context must not be null");
      return;
    }
    RtccImpl.initialize(appId, context);
  }

  /**
   * Get a RtccEngine instance.
   *
   * @return The RtccEngine instance.
   */
  public static RtccEngine instance() {
    return RtccImpl.getInstance();
  }

  /**
   * The bus of RtccEngine event, used to receive all of RtccEngine events.
   *
   * @return The bus.
   */
  public static EventBus eventBus() {
    return EVENT_BUS;
  }

  /**
   * Set the actual log level.
   *
   * @param level The log level.
   */
  @Deprecated
  public static void setLogLevel(final int level) {
    // Changes only the level of L. Logger instances keep their own levels.
    L.setLogLevel(level);
  }

  /**
   * Get the RtccEngine status.
   *
   * @return The status value.
   * @see RtccEngine.Status
   * @see #instance()
   */
  public static RtccEngine.Status getEngineStatus() {
    return RtccImpl.getStatus();
  }

  /**
   * Ensure to load the native libraries.
   */
  public static void ensureNativeLoad() {
    RtccImpl.warmUp();
  }

  /**
   * Get the RTCC library SDK version.
   *
   * @return The string that contains the version.
   */
  public static String getVersionSDK() {
    // Gives "6.3.5" for the current constants.
    return new StringBuilder()
        .append(VERSION_MAJOR)
        .append(".")
        .append(VERSION_MINOR)
        .append(".")
        .append(VERSION_PATCH)
        .toString();
  }

  /**
   * Get the RTCC library version.
   *
   * @return The string that contains the version.
   */
  public static String getVersionFull(Context context) {
    // Gives "6.3.5-881:939"; the context argument is not read.
    return new StringBuilder()
        .append(getVersionSDK())
        .append("-").append(VERSION_REVISION)
        .append(":").append(VERSION_INTERNAL)
        .toString();
  }

}
