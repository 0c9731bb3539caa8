/*
 * Static logger that forwards to android.util.Log only when a message's level reaches one shared
 * threshold, LOG_LVL, held by the whole process. The threshold starts at ERROR, so only e() calls
 * print until a setLogLevel overload lowers it. Each level has three overloads: a plain message, a
 * message with a throwable, and a format string with arguments. In the format variants a bad
 * pattern is caught and reported at error level rather than thrown to the caller.
 */
package net.midanex.sdk;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Centralized logger.
 */
@Deprecated
public class L {

  private static final String TAG = "LOG";

  public static final int VERBOSE = Log.VERBOSE;
  public static final int DEBUG = Log.DEBUG;
  public static final int INFO = Log.INFO;
  public static final int WARN = Log.WARN;
  public static final int ERROR = Log.ERROR;

  /**
   * Android's level constants rise from VERBOSE to ERROR, so a message passes when its level is
   * numerically greater than or equal to this value.
   */
  private static int LOG_LVL = ERROR;

  /**
   * Set the actual log level. Unknown level names are ignored.
   *
   * @param level The log level.
   */
  public static void setLogLevel(String level) {
    // Matching is exact and case-sensitive; "debug" or null reaches the else branch and returns
    // without changing the level or logging.
    if ("VERBOSE".equals(level)) {
      LOG_LVL = VERBOSE;
    } else if ("DEBUG".equals(level)) {
      LOG_LVL = DEBUG;
    } else if ("INFO".equals(level)) {
      LOG_LVL = INFO;
    } else if ("WARN".equals(level)) {
      LOG_LVL = WARN;
    } else if ("ERROR".equals(level)) {
      LOG_LVL = ERROR;
    } else {
      return;
    }
    // Logged through Log directly, so the change is announced whatever the current threshold is.
    Log.i(TAG, "Changing log level to " + level + "(" + LOG_LVL + ")");
  }

  /**
   * Set the actual log level. Out of range levels are ignored.
   *
   * @param level The log level.
   */
  public static void setLogLevel(int level) {
    // Values outside VERBOSE..ERROR, such as Log.ASSERT, are ignored, yet the line below still
    // prints and reports the unchanged level.
    if (level >= VERBOSE && level <= ERROR) {
      LOG_LVL = level;
    }
    Log.i(TAG, "Changing log level to " + LOG_LVL);
  }

  /**
   * Get the actual level.
   *
   * @param level The level.
   * @return <code>true</code> if it will be logged otherwise <code>false</code>.
   */
  public static boolean isLoggable(int level) {
    // Uses the same comparison as the logging methods; with the default ERROR threshold,
    // isLoggable(WARN) is false.
    return (level >= LOG_LVL);
  }

  public static void v(String tag, String msg) {
    if (VERBOSE >= LOG_LVL) {
      Log.v(tag, msg);
    }
  }

  public static void d(String tag, String msg) {
    if (DEBUG >= LOG_LVL) {
      Log.d(tag, msg);
    }
  }

  public static void i(String tag, String msg) {
    if (INFO >= LOG_LVL) {
      Log.i(tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    if (WARN >= LOG_LVL) {
      Log.w(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    if (ERROR >= LOG_LVL) {
      Log.e(tag, msg);
    }
  }

  public static void v(String tag, String msg, Throwable tx) {
    if (VERBOSE >= LOG_LVL) {
      Log.v(tag, msg, tx);
    }
  }

  public static void d(String tag, String msg, Throwable tx) {
    if (DEBUG >= LOG_LVL) {
      Log.d(tag, msg, tx);
    }
  }

  public static void i(String tag, String msg, Throwable tx) {
    if (INFO >= LOG_LVL) {
      Log.i(tag, msg, tx);
    }
  }

  public static void w(String tag, String msg, Throwable tx) {
    if (WARN >= LOG_LVL) {
      Log.w(tag, msg, tx);
    }
  }

  public static void e(String tag, String msg, Throwable tx) {
    if (ERROR >= LOG_LVL) {
      Log.e(tag, msg, tx);
    }
  }

  public static void v(String tag, String msg, Object... params) {
    if (VERBOSE >= LOG_LVL) {
      try {
        // Formatting happens only after the level check, so disabled levels skip its cost; a
        // mismatch such as "%d" given a String raises IllegalFormatException, which is logged here
        // at error level.
        Log.v(tag, String.format(msg, params));
      } catch (IllegalFormatException iFx) {
        Log.e(tag, "Internal logger", iFx);
      }
    }
  }

  public static void d(String tag, String msg, Object... params) {
    if (DEBUG >= LOG_LVL) {
      try {
        Log.d(tag, String.format(msg, params));
      } catch (IllegalFormatException iFx) {
        Log.e(tag, "Internal logger", iFx);
      }
    }
  }

  public static void i(String tag, String msg, Object... params) {
    if (INFO >= LOG_LVL) {
      try {
        Log.i(tag, String.format(msg, params));
      } catch (IllegalFormatException iFx) {
        Log.e(tag, "Internal logger", iFx);
      }
    }
  }

  public static void w(String tag, String msg, Object... params) {
    if (WARN >= LOG_LVL) {
      try {
        Log.w(tag, String.format(msg, params));
      } catch (IllegalFormatException iFx) {
        Log.e(tag, "Internal logger", iFx);
      }
    }
  }

  public static void e(String tag, String msg, Object... params) {
    if (ERROR >= LOG_LVL) {
      try {
        Log.e(tag, String.format(msg, params));
      } catch (IllegalFormatException iFx) {
        Log.e(tag, "Internal logger", iFx);
      }
    }
  }

}
