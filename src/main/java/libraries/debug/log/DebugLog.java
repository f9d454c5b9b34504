/*
 * Formats args with String.format, then logs at debug level.
 */
package libraries.debug.log;

import android.util.Log;

public class DebugLog {
	public static void log(String tag, String format, Object... args) {
		Log.d(tag, String.format(format, args));
	}
}
