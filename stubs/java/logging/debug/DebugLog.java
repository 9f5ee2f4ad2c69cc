// Stand-in for the outside debug logger that the code imports (one class for the four names it was
// imported under: logging.debug, debug.log, external.logging, debug.logging). Each line goes to
// android.util.Log.
package logging.debug;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
