/*
 * Thin static wrappers that send debug, info, warning and error messages to the Android log, all
 * under one fixed tag.
 */
package app.util;

import android.util.Log;

public class AppLog {

    public static void debug(String message) {
        Log.d("FP_YLP", message);
    }

    public static void error(String message, Exception e) {
        Log.e("FP_YLP", message, e);
    }

    public static void info(String message) {
        Log.i("FP_YLP", message);
    }

    public static void warn(String message, Exception e) {
        Log.w("FP_YLP", message, e);
    }

}
