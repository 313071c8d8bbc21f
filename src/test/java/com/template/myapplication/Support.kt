package com.template.myapplication

import android.app.Application
import android.os.Looper
import android.preference.PreferenceManager
import com.template.myapplication.ui.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

@Suppress("DEPRECATION")
fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

fun store(vararg values: Pair<String, Any>) = prefs().edit().apply {
    values.forEach { (key, value) -> if (value is String) putString(key, value) else putBoolean(key, value as Boolean) }
}.commit()

/** Starts the app as Android does: the manifest's launcher intent, brought to resumed. */
fun launch(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** A user who has given overlay and notification access. */
fun launchReady(): MainActivity {
    ShadowSettings.setCanDrawOverlays(true)
    store("PERMISSION_OVERLAY" to true, "PERMISSION_NOTIFICATION" to true)
    return launch()
}

/** Waits for a preference that the app writes off the main thread. */
fun awaitPref(key: String, value: Any?) {
    repeat(100) { if (prefs().all[key] == value) return else Thread.sleep(20) }
    assertEquals(value, prefs().all[key])
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
