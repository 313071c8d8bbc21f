/*
 * Formats with String.format and logs at debug level under the tag Logger; a format that doesn't
 * match its arguments throws.
 */
package logging

import android.util.Log

object Logger {
    fun log(format: String, vararg args: Any?) {
        Log.d("Logger", format.format(*args))
    }
}
