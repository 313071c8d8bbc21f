/*
 * Polling services that each wait for one kind of access: a subclass supplies granted(). The base
 * runs check on the main looper until the check passes or 120 attempts fail. The notification
 * variant looks for the package name in the secure setting that lists enabled notification
 * listeners.
 */
package com.template.myapplication.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import com.template.myapplication.ui.MainActivity

/** Checks for the access each second for two minutes; once granted, brings MainActivity back. */
abstract class PermissionWatchService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var checks = 0

    abstract fun granted(): Boolean

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        checks = 0
        // A repeated start resets the count and drops pending checks, so two polling loops never
        // run side by side.
        handler.removeCallbacksAndMessages(null)
        handler.post(::check)
        return START_NOT_STICKY
    }

    private fun check() {
        if (granted()) {
            // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
            // brings an existing MainActivity forward instead of stacking another.
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(Intent(this, MainActivity::class.java).addFlags(flags))
            stopSelf()
        } else if (++checks < 120) handler.postDelayed(::check, 1000)
        else stopSelf()
    }
}

class OverlayPermissionIntentService : PermissionWatchService() {
    override fun granted() = Settings.canDrawOverlays(this)
}

class NotificationPermissionService : PermissionWatchService() {
    override fun granted() =
        Settings.Secure.getString(contentResolver, "enabled_notification_listeners")?.contains(packageName) == true
}

class NotificationListener : NotificationListenerService()
