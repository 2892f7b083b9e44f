/*
 * Thin wrappers over android.util.Log for debug text, warnings, and errors with their stack trace.
 */
package belrano.windowswallpaper.util;

import android.util.Log;

/** The app's log calls, onto android.util.Log. */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * String.valueOf turns a missing message into the text "null".
     */
    public static void logException(Exception e) {
        Log.e("WindowsWallpaper", String.valueOf(e.getMessage()), e);
    }
}
