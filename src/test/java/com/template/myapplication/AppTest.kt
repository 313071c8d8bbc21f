/*
 * Robolectric tests that drive MainActivity, its dialogs and the services end to end through
 * shared preferences. Helpers launch the activity with chosen flags and overlay access, answer the
 * newest dialog and advance the main looper clock. Lock overlays are found by their zipper view
 * among the window manager's views. Because PrefsHelper writes with apply, stored values are
 * checked by polling.
 */
package com.template.myapplication

import android.app.AlertDialog
import android.app.Service
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.SeekBar
import com.template.myapplication.services.LockService
import com.template.myapplication.services.NotificationPermissionService
import com.template.myapplication.services.OverlayPermissionIntentService
import com.template.myapplication.ui.MainActivity
import com.thalia.diamond.zipper.lock.screen.R
import dialogs.FormDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun awaitPref(key: String, value: Any) {
        // Polls up to 100 times, sleeping 20 ms on each mismatch (about two seconds), then asserts
        // on the last read.
        repeat(100) { if (prefs.all[key] != value) Thread.sleep(20) }
        assertEquals(value, prefs.all[key])
    }

    /**
     * Runs due main-looper tasks while advancing the paused clock, which is what drives
     * PermissionWatchService's one-second checks.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Pops the next started service from the shadow queue, so each call consumes one start.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className

    private fun listeners(value: String) = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", value)

    /**
     * The flags are written with commit, so they are stored before the activity's onCreate reads
     * them; the class comes from the launcher intent.
     */
    private fun launch(overlay: Boolean, vararg flags: String): MainActivity {
        ShadowSettings.setCanDrawOverlays(overlay)
        flags.forEach { prefs.edit().putBoolean(it, true).commit() }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup().get()
    }

    /**
     * Takes the next queued start's intent, consuming it, then runs onCreate and one
     * onStartCommand.
     */
    private fun <T : Service> startService(type: Class<T>) =
        Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun latest() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    /**
     * Clicks the view, fills FormDialog fields by index, presses OK or Cancel and returns whether
     * the dialog still shows; the FormDialog cast happens only when texts are given.
     */
    private fun answer(view: View, yes: Boolean, vararg texts: String): Boolean {
        view.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        texts.forEachIndexed { i, text -> (dialog as FormDialog).fields[i].setText(text) }
        dialog.getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        return dialog.isShowing
    }

    @Test
    fun startsFromLauncherMirroringStoredLock() {
        // A stored lock flag must show as a checked box, and with the PIN flag absent the
        // set-password label keeps its unselected color.
        val binding = launch(true, "PERMISSION_OVERLAY", "PERMISSION_NOTIFICATION", "IS_LOCK_ON").binding
        assertTrue(binding.cbxEnableLockScreen.isChecked)
        assertEquals(app.getColor(R.color.btn_normal_text_color), binding.txtEnablePinLock.currentTextColor)
        assertEquals(app.getColor(R.color.btn_normal_text_color_unselected), binding.txtSetPassword.currentTextColor)
    }

    @Test
    fun tutorialDotFollowsPageThenBackHidesItAndBackArrowLeaves() {
        val activity = launch(false)
        activity.binding.tutorialPager.currentItem = 2
        val filled = activity.tutorialDots!!.map { shadowOf(it.drawable).createdFromResId == R.drawable.tutorial_dot_full }
        // Five dots, and selecting page 2 fills only the third.
        assertEquals(listOf(false, false, true, false, false), filled)
        // Back first, then the arrow: the activity must finish and store TUTORIAL, so a fresh
        // launch has the tutorial hidden.
        activity.onBackPressed()
        activity.binding.imgBack.performClick()
        assertTrue(activity.isFinishing)
        awaitPref("TUTORIAL", true)
        assertEquals(View.GONE, launch(false).binding.tutorialHolder.visibility)
    }

    @Test
    fun tapWalksThroughAccessesThenTogglesLock() {
        val first = launch(false)
        // Refusing overlay access shows one toast; accepting opens the overlay settings screen.
        answer(first.binding.btnEnableLockScreen, false)
        assertEquals(1, ShadowToast.shownToastCount())
        answer(first.binding.btnEnableLockScreen, true)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(first).nextStartedActivity.action)
        startService(OverlayPermissionIntentService::class.java)
        // Three seconds without access keep the watcher polling; once access appears, the next
        // one-second check starts MainActivity.
        idle(3000)
        ShadowSettings.setCanDrawOverlays(true)
        idle(1000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // An empty listener setting means notification access is missing for the next launch.
        listeners("")
        val activity = launch(true, "PERMISSION_OVERLAY", "IS_PIN_ENABLED")
        answer(activity.binding.btnEnableLockScreen, true)
        // With overlay granted and notification access missing, accepting starts the notification
        // watcher and opens the listener settings screen.
        assertEquals(NotificationPermissionService::class.java.name, started())
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        // Declining the notification dialog must still turn the lock on.
        answer(activity.binding.btnEnableLockScreen, false)
        awaitPref("IS_LOCK_ON", true)
        // Lets delayed main-looper tasks run; the rating prompt log is asserted afterwards.
        idle(500)
        val service = startService(LockService::class.java)
        // IS_PIN_ENABLED is set but no PIN is stored, so the full zipper drag unlocks at once and
        // no overlay remains.
        screenOff()
        assertEquals(0, windows().size)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Rating") })
        // A second tap turns the lock off and must stop LockService.
        activity.binding.btnEnableLockScreen.performClick()
        assertEquals(LockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // After destroy the receiver is unregistered, so the next screen-off adds no overlay.
        service.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals(0, windows().size)
        // Turning the lock off must also have cleared the stored PIN flag.
        awaitPref("IS_LOCK_ON", false)
        awaitPref("IS_PIN_ENABLED", false)
        // The first activity instance, now with overlay access, toggles the lock on directly
        // without a dialog.
        first.binding.btnEnableLockScreen.performClick()
        assertTrue(first.binding.cbxEnableLockScreen.isChecked)
    }

    @Test
    fun notificationPermissionRefusalReachesItsAction() {
        // Listing the package makes notification access count as granted; the pending request is
        // then answered with result code 0 and no data, and exactly one toast must follow.
        listeners(app.packageName)
        val activity = launch(true, "PERMISSION_OVERLAY")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 0, null)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /**
     * Only views holding the zipper count, so other windows in the shadow list don't affect the
     * counts.
     */
    private fun windows() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl)
        .views.filter { it.findViewById<View>(R.id.zipper) != null }

    private fun screenOff(): View {
        // Two screen-off broadcasts must yield exactly one overlay. Setting progress to 100 is
        // clamped to the bar's max, so it reaches the end whenever max is 100 or less.
        repeat(2) { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) }
        idle()
        return windows().single().also { it.findViewById<SeekBar>(R.id.zipper).progress = 100 }
    }

    /**
     * Sets the text, fires an editor action and returns what remains in the field: a wrong
     * full-length try comes back empty.
     */
    private fun enter(lock: View, text: String) = lock.findViewById<EditText>(R.id.edtPin).run {
        setText(text)
        onEditorAction(0)
        "${this.text}"
    }

    @Test
    fun lockScreenUsesPinLookAndSecurityAnswerSetOnMainScreen() {
        val activity = launch(true, "PERMISSION_OVERLAY", "PERMISSION_NOTIFICATION")
        activity.binding.btnIntruder.performClick()
        assertEquals(app.getString(R.string.txt_no_intruders), latest().message)
        val question = activity.binding.btnSetSecurityQuestion
        // An empty answer keeps the form open (true); "Rex" saves and closes it (false). The PIN
        // form behaves the same with "" and "1234".
        assertEquals(listOf(true, false), listOf("", "Rex").map { answer(question, true, "Pet?", it) })
        assertEquals(listOf(true, false), listOf("", "1234").map { answer(activity.binding.btnSetPassword, true, it) })
        // Saving a PIN must leave it enabled; the next two taps switch it off and back on.
        awaitPref("IS_PIN_ENABLED", true)
        activity.binding.btnEnablePinLock.performClick()
        awaitPref("IS_PIN_ENABLED", false)
        activity.binding.btnEnablePinLock.performClick()
        activity.binding.btnCustomize.performClick()
        // The third look's color must reach the overlay's background.
        latest().clickOnItem(2)
        activity.binding.btnEnableLockScreen.performClick()
        startService(LockService::class.java)
        val lock = screenOff()
        assertEquals(0xFF212121.toInt(), (lock.background as ColorDrawable).color)
        // With PIN "1234", "111" is shorter and stays; "1111" and "4321" are full-length misses,
        // each logged and cleared, giving the two log lines checked below.
        assertEquals(listOf("111", "", ""), listOf("111", "1111", "4321").map { enter(lock, it) })
        activity.binding.btnIntruder.performClick()
        assertEquals(2, latest().message.lines().size)
        assertEquals(1, windows().size)
        // The right PIN removes the overlay.
        enter(lock, "1234")
        assertEquals(0, windows().size)
        val next = screenOff()
        // Forgot makes the stored answer the expected text, so typing "Rex" unlocks.
        next.findViewById<View>(R.id.btnForgot).performClick()
        enter(next, "Rex")
        assertEquals(0, windows().size)
    }
}
