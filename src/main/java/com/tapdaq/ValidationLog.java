/*
 * Validation helpers that log a formatted error under the "TAPDAQ" tag when a check fails. They
 * return the check's result, so a caller can bail out in one line.
 */
package com.tapdaq;

import android.util.Log;

class ValidationLog {

    /**
     * message is a String.format pattern, and it is formatted with arguments only when the check
     * fails.
     */
    public static boolean notNull(Object object, String message, Object... arguments) {
        if (object == null) {
            Log.e("TAPDAQ", String.format(message, arguments));
            return false;
        }
        return true;
    }

    public static boolean isTrue(boolean isTrue, String message, Object... arguments) {
        if (!isTrue) {
            Log.e("TAPDAQ", String.format(message, arguments));
            return false;
        }
        return true;
    }
}
