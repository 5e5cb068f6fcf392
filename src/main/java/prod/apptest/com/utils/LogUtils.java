/*
 * The four level methods pass their priority to log, which detects a trailing Throwable, fills the
 * placeholders through format and writes a single entry under tag.
 */
package prod.apptest.com.utils;

import android.util.Log;

/** Logs with "{}" placeholders filled by the arguments in order; a trailing Throwable is logged with its stack trace. */
public final class LogUtils {

    /**
     * Shared by every call and read at write time, so changing it retags all later entries.
     */
    public static String tag = "LogUtils";

    private LogUtils() {
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // E.g. ("a {} b {}", 1) gives "a 1 b {}"; arguments past the last placeholder are
            // dropped, so in ("failed: {}", url, e) only url is inserted and e appears as the
            // stack trace.
            int at = message.indexOf("{}", from);
            if (at < 0) break;
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }

    private static void log(int priority, String message, Object... args) {
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String text = format(String.valueOf(message), args);
        if (error != null) {
            text += "\n" + Log.getStackTraceString(error);
        }
        Log.println(priority, tag, text);
    }
}
