/*
 * Wraps android.util.Log with a fixed tag and printf-style messages. The debug flag is decided
 * once in the constructor, from the verbose argument or the application's debuggable flag, and
 * only d() consults it.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Locale;

/**
 * The app's log. Messages are format strings with their arguments. Debug messages are written only
 * in verbose mode or in a debuggable build.
 */
public class Log {
    private final String tag;
    private final boolean debug;

    public Log(Context context, String tag, boolean verbose) {
        this.tag = tag;
        // FLAG_DEBUGGABLE is set in debug builds, so those builds write d() messages even when
        // verbose is false.
        this.debug = verbose || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void d(String format, Object... args) {
        if (debug) android.util.Log.d(tag, format(format, args));
    }

    public void i(String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public void w(String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // A message without arguments is written as it is, so a '%' in it needs no escaping.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps formatted numbers the same on every device, e.g. never a comma as
            // the decimal separator.
            return String.format(Locale.US, format, args);
        } catch (Exception e) {
            // A format string that does not fit its arguments is logged as it is, instead of the
            // logger throwing.
            return format;
        }
    }
}
