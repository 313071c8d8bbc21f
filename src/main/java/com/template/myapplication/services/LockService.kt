/*
 * Foreground service that covers the screen with a full-screen overlay whenever the screen turns
 * off. lock colors the overlay from the stored look and wires the zipper seek bar: a full drag
 * unlocks at once, or shows the PIN field when a PIN is enabled. A wrong full-length PIN is added
 * to the intruder log, and the forgot button makes the stored security answer the expected text.
 * lockView tracks whether an overlay is showing, so repeated screen-off events add only one.
 */
package com.template.myapplication.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import base.PrefsHelper
import com.thalia.diamond.zipper.lock.screen.R
import java.text.DateFormat
import java.util.Date

class LockService : Service() {
    /**
     * Non-null exactly while an overlay is attached to the window manager.
     */
    private var lockView: View? = null
    private val windowManager get() = getSystemService(WindowManager::class.java)
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = lock()
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // From API 33 a runtime receiver needs an export flag; system broadcasts such as
        // screen-off still reach a not-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenOff, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(screenOff, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android O a service started with startForegroundService must call startForeground
        // soon, and its notification needs a channel; creating an existing channel id again does
        // not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel("lock", name, NotificationManager.IMPORTANCE_LOW))
            startForeground(1, Notification.Builder(this, "lock").setSmallIcon(R.drawable.tutorial_dot_full)
                .setContentTitle(name).build())
        }
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again in onCreate.
        return START_STICKY
    }

    private fun lock() {
        // A second screen-off while the overlay is already up does nothing, so overlays never
        // stack.
        if (lockView != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.lock, null)
        // The default look is the first entry of look_colors; Color.parseColor throws on a string
        // it cannot parse.
        val look = PrefsHelper.getString(this, "LOCK_LOOK", resources.getStringArray(R.array.look_colors)[0])
        view.setBackgroundColor(Color.parseColor(look))
        val field = view.findViewById<EditText>(R.id.edtPin)
        val forgot = view.findViewById<View>(R.id.btnForgot)
        val pin = PrefsHelper.getString(this, "LOCK_SCREEN_PASSWORD", "")!!
        // A missing PIN reads as empty, so with IS_PIN_ENABLED true but no PIN stored, pinOn is
        // false and the zipper alone unlocks.
        val pinOn = PrefsHelper.getBoolean(this, "IS_PIN_ENABLED", false) && pin.isNotEmpty()
        val question = PrefsHelper.getString(this, "SECURITY_QUESTION", null)
        // While null the PIN is expected; after forgot is tapped it holds the stored answer, which
        // then replaces the PIN as the expected text.
        var answer: String? = null
        view.findViewById<SeekBar>(R.id.zipper).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only a drag to bar.max counts, e.g. with max 100, progress 99 does nothing;
                // fromUser isn't checked, so a programmatic set to max acts the same.
                if (progress < bar.max) return
                if (!pinOn) return unlock()
                field.visibility = View.VISIBLE
                // The forgot button is offered only when a question has been stored.
                if (question != null) forgot.visibility = View.VISIBLE
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        forgot.setOnClickListener {
            // The title shows the question and input switches to plain text; if no answer is
            // stored, answer stays null and the PIN remains expected.
            view.findViewById<TextView>(R.id.txtLockTitle).text = question
            answer = PrefsHelper.getString(this, "SECURITY_ANSWER", null)
            field.inputType = InputType.TYPE_CLASS_TEXT
        }
        // Any editor action checks the text. A wrong entry is logged only in PIN mode and only
        // once it is as long as the PIN. With PIN "1234", "111" stays for more typing, while
        // "4321" is logged and cleared.
        field.setOnEditorActionListener { _, _, _ ->
            if ("${field.text}" == (answer ?: pin)) unlock()
            else if (answer == null && field.length() >= pin.length) {
                // The new timestamp goes first, above the older log after a newline; listOfNotNull
                // drops the old log when none is stored.
                val intruders = listOfNotNull(DateFormat.getDateTimeInstance().format(Date()),
                    PrefsHelper.getString(this, "INTRUDERS", null))
                PrefsHelper.putString(this, "INTRUDERS", intruders.joinToString("\n"))
                field.text = null
            }
            true
        }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
        val match = LayoutParams.MATCH_PARENT
        windowManager.addView(view, LayoutParams(match, match, type, 0, PixelFormat.OPAQUE))
        lockView = view
    }

    private fun unlock() {
        // Clearing lockView after removal lets the next screen-off lock again.
        lockView?.let(windowManager::removeView)
        lockView = null
    }

    override fun onDestroy() {
        // Both the receiver and the overlay are removed here, so neither outlives the service.
        unregisterReceiver(screenOff)
        unlock()
        super.onDestroy()
    }
}
