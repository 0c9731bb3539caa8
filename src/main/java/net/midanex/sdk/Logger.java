/*
 * Hands out one logger per LoggerType, created on first request and cached, each tagging its
 * output with the type's name and filtering by its own threshold. A new logger starts at WARN;
 * setLevel changes one type, and setGlobalLevel walks every type through get, creating loggers not
 * yet requested, so later lookups already carry the new level. An optional listener per logger is
 * told of each level change. The v/d/i/w/e overloads compare the fixed Android value of their
 * level with the cached threshold before calling android.util.Log, and the format variants turn a
 * bad pattern into an error log instead of an exception.
 */
package net.midanex.sdk;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Centralized logger based on Android Log, that allow the configuration of log level.
 */
public final class Logger {

  /**
   * Keys are enum constants, which stay reachable while the enum class is loaded, so cached
   * loggers are not dropped from this weak map in practice.
   */
  private static final Map<LoggerType, Logger> LOGGER_CACHE = new WeakHashMap<>();

  /**
   * Set the global (application wide) log level.
   *
   * @param level The log level.
   */
  public static void setGlobalLevel(final LoggerLevel level) {
    // Passing null changes nothing, because setLevel returns early on null.
    for (LoggerType loggerType : LoggerType.values()) {
      Logger l = Logger.get(loggerType);
      l.setLevel(level);
    }
  }

  /**
   * Get a logger by type.
   *
   * @param type The logger type.
   * @return The logger.
   */
  public static Logger get(final LoggerType type) {
    Logger logger;
    // Try to get cached
    synchronized (LOGGER_CACHE) {
      // Lookup and insert share one lock, so concurrent first calls for the same type receive the
      // same instance.
      logger = LOGGER_CACHE.get(type);
      if (logger == null) {
        logger = new Logger(type);
        // Cache
        LOGGER_CACHE.put(type, logger);
      }
    }
    return logger;
  }

  private final String TAG;

  private LoggerType type;
  private LoggerLevel lvl;
  private int lvlValue;
  private LoggerLevelListener listener;

  public enum LoggerType {
    ENGINE,
    EVENT_BUS,
    DATA_CHANNEL,
    CALL,
    ROSTER,
    PRESENCE,
    ACD,
    CONTACT,
    MEETING_POINT,
    VIEW,
    CAMERA,
    NATIVE,
    EXTRA
    ;
  }

  public enum LoggerLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    /**
     * Android's Log constant for the level, compared numerically by the filtering methods.
     */
    public final int value;

    private LoggerLevel(int level) {
      value = level;
    }
  }

  public interface LoggerLevelListener {

    public void onLoggerLevelChanged(Logger logger, LoggerLevel level);

  }

  private Logger(final LoggerType type) {
    // WARN by default; lvlValue caches the int so each logging call compares plain ints.
    lvl = LoggerLevel.WARN;
    lvlValue = lvl.value;
    this.type = type;
    // The tag is the enum constant's name, for example CALL for LoggerType.CALL.
    TAG = this.type.name();
  }

  /**
   * Set the actual log level.
   *
   * @param level The log level.
   */
  public final void setLevel(final LoggerLevel level) {
    // A null level is ignored and the listener is not notified.
    if (level == null) {
      return;
    }
    this.lvl = level;
    this.lvlValue = lvl.value;
    // Logged through Log directly, so the change is announced even when INFO is below this
    // logger's threshold.
    Log.i(TAG, "Changing log level to " + level);
    // The listener runs synchronously on the caller's thread after the new level is stored.
    if (listener != null) {
      listener.onLoggerLevelChanged(this, level);
    }
  }

  /**
   * Set the a logger level listener.
   *
   * @param listener The listener.
   */
  public final void setLoggerLevelListener(final LoggerLevelListener listener) {
    // Only one listener is kept; a new call replaces it and null removes it.
    this.listener = listener;
  }

  /**
   * Get the actual level.
   *
   * @return The actual level.
   */
  public final int getLevel() {
    // Returns the Android int value, not the LoggerLevel constant.
    return lvlValue;
  }

  /**
   * Returns <code>true</code> if the input level is loggable otherwise <code>false</code>.
   *
   * @param level The level.
   * @return <code>true</code> if it will be logged otherwise <code>false</code>.
   */
  public final boolean isLoggable(final LoggerLevel level) {
    // At the default WARN (5), isLoggable(INFO) is 5 <= 4, so false, and isLoggable(ERROR) is 5 <=
    // 6, so true.
    return (lvlValue <= level.value);
  }

  public final void v(String log) {
    if (LoggerLevel.VERBOSE.value >= lvlValue) {
      Log.v(TAG, log);
    }
  }

  public final void d(String log) {
    if (LoggerLevel.DEBUG.value >= lvlValue) {
      Log.d(TAG, log);
    }
  }

  public final void i(String log) {
    if (LoggerLevel.INFO.value >= lvlValue) {
      Log.i(TAG, log);
    }
  }

  public final void w(String log) {
    if (LoggerLevel.WARN.value >= lvlValue) {
      Log.w(TAG, log);
    }
  }

  public final void e(String log) {
    if (LoggerLevel.ERROR.value >= lvlValue) {
      Log.e(TAG, log);
    }
  }

  public final void v(String log, Throwable tx) {
    if (LoggerLevel.VERBOSE.value >= lvlValue) {
      Log.v(TAG, log, tx);
    }
  }

  public final void d(String log, Throwable tx) {
    if (LoggerLevel.DEBUG.value >= lvlValue) {
      Log.d(TAG, log, tx);
    }
  }

  public final void i(String log, Throwable tx) {
    if (LoggerLevel.INFO.value >= lvlValue) {
      Log.i(TAG, log, tx);
    }
  }

  public final void w(String log, Throwable tx) {
    if (LoggerLevel.WARN.value >= lvlValue) {
      Log.w(TAG, log, tx);
    }
  }

  public final void e(String log, Throwable tx) {
    if (LoggerLevel.ERROR.value >= lvlValue) {
      Log.e(TAG, log, tx);
    }
  }

  public final void v(String log, Object... params) {
    if (LoggerLevel.VERBOSE.value >= lvlValue) {
      try {
        // Formatting runs only after the check passes; an IllegalFormatException is caught and
        // logged at error level under the same tag.
        Log.v(TAG, String.format(log, params));
      } catch (IllegalFormatException iFx) {
        Log.e(TAG, "Internal logger", iFx);
      }
    }
  }

  public final void d(String log, Object... params) {
    if (LoggerLevel.DEBUG.value >= lvlValue) {
      try {
        Log.d(TAG, String.format(log, params));
      } catch (IllegalFormatException iFx) {
        Log.e(TAG, "Internal logger", iFx);
      }
    }
  }

  public final void i(String log, Object... params) {
    if (LoggerLevel.INFO.value >= lvlValue) {
      try {
        Log.i(TAG, String.format(log, params));
      } catch (IllegalFormatException iFx) {
        Log.e(TAG, "Internal logger", iFx);
      }
    }
  }

  public final void w(String log, Object... params) {
    if (LoggerLevel.WARN.value >= lvlValue) {
      try {
        Log.w(TAG, String.format(log, params));
      } catch (IllegalFormatException iFx) {
        Log.e(TAG, "Internal logger", iFx);
      }
    }
  }

  public final void e(String log, Object... params) {
    if (LoggerLevel.ERROR.value >= lvlValue) {
      try {
        Log.e(TAG, String.format(log, params));
      } catch (IllegalFormatException iFx) {
        Log.e(TAG, "Internal logger", iFx);
      }
    }
  }

}
