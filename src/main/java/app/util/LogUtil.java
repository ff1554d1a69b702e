/*
 * Singleton logger that writes every message under one fixed tag at verbose, debug, info, warn or
 * error level. Each message is prefixed with a padded file-and-line location taken from the
 * current stack. There are also three-line banner helpers. Every output path is guarded by the
 * DEBUG switch.
 */
package app.util;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class LogUtil {

    private static final String TAG = "LogUtil";
    /**
     * This is a constant false, so every method returns without logging and getCallerLocation is
     * never reached. Turning it on enables all output at once.
     */
    private static final boolean DEBUG = false;
    public static final LogUtil instance = new LogUtil();

    private LogUtil() {
    }

    private final String getCallerLocation() {
        String callerLocation;
        // The frame is chosen at a fixed depth of 4 from the top of the stack. Adding or removing
        // a call between the public logging methods and this one changes which frame is reported.
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        int lineNumber = element.getLineNumber();
        String fileName = element.getFileName();
        // A missing file name prints as "null", and getLineNumber is negative when the line is
        // unknown, for example "(Main.java:12)".
        callerLocation = "(" + fileName + ":" + lineNumber + ")";

        String className = element.getClassName();
        Intrinsics.checkNotNullExpressionValue(className, "getClassName(...)");
        
        String callerInfo = TAG + " " + StringsKt.substringAfterLast(className, ".", className) + "." +
                element.getMethodName();

        while (callerInfo.length() < 51) {
            callerInfo = callerInfo + ".";
        }
        // Pads with dots to at least 33 characters so that messages line up. For example,
        // "(Main.java:12)" has 14 characters and gains 19 dots. Longer strings are left unchanged.
        while (callerLocation.length() < 33) {
            callerLocation = callerLocation + ".";
        }

        return callerLocation;
    }

    public final void verbose(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (DEBUG) {
            Log.v(TAG, getCallerLocation() + msg);
        }
    }

    public final void debug(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (DEBUG) {
            Log.d(TAG, getCallerLocation() + msg);
        }

    }

    public final void warn(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (DEBUG) {
            Log.w(TAG, getCallerLocation() + msg);
        }

    }

    public final void info(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + msg);
        }
    }

    public final void error(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (DEBUG) {
            Log.e(TAG, getCallerLocation() + msg);
        }
    }

    /**
     * Writes a framed three-line banner at warn level. The next two methods do the same at info
     * level with their own labels. Each line is a separate log call, so each line gets its own
     * location prefix.
     */
    public final void logWarnBanner() {
        if (DEBUG) {
            Log.w(TAG, getCallerLocation() + ".....\u23a7\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u23ab");
        }
        if (DEBUG) {
            Log.w(TAG, getCallerLocation() + ".....\u23a5 [onCreate()] \u23a5");
        }
        if (DEBUG) {
            Log.w(TAG, getCallerLocation() + ".....\u23a9\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23ad");
        }
    }

    public final void logCreateViewBanner() {
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + ".....\u23a7\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u23ab");
        }
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + ".....\u23a5 [onCreateView()] \u23a5");
        }
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + ".....\u23a9\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23ad");
        }
    }

    public final void logCreateBanner() {
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + ".....\u23a7\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u203e\u23ab");
        }
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + ".....\u23a5 [onCreate()] \u23a5");
        }
        if (DEBUG) {
            Log.i(TAG, getCallerLocation() + ".....\u23a9\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23bd\u23ad");
        }
    }
}
