/*
 * Wraps Android Log with a fixed tag. Each message is built with String.format from a format
 * string and arguments, then logged at debug or error level.
 */
package sam.sdcardtester.common;

import android.util.Log;

public class TaggedLogger {
    private final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void logDebug(String format, Object... args) {
        String log = String.format(format, args);
        Log.d(tag, log);
    }

    public void logError(String format, Object... args) {
        String log = String.format(format, args);
        Log.e(tag, log);
    }
}
