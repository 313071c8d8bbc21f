/*
 * Thin wrapper over the default shared preferences, the single store through which the activity,
 * dialogs and LockService share flags, the PIN, the look color and the intruder log.
 */
package base

import android.content.Context
import android.preference.PreferenceManager

@Suppress("DEPRECATION")
object PrefsHelper {
    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    fun getBoolean(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)

    fun getString(context: Context, key: String, default: String?): String? = prefs(context).getString(key, default)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background without
     * reporting failure.
     */
    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    fun putString(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()
}
