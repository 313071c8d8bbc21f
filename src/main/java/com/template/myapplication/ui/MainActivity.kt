/*
 * Runs the lock screen settings screen. It loads the lock, PIN and password flags from PrefsHelper
 * into fields and into two display-only checkboxes, hands each button to a listener class, and
 * shows a five-page tutorial the first time it resumes without overlay access. In this file,
 * LockService is started and stopped only by changeCbxEnableLockValue, which is reached from
 * onResume, from the dialog answers in onDialogButtonClick and from onActivityResult. Before
 * toggling, it needs ready to be true and the notification listener to be either enabled or
 * declined; otherwise it opens the overlay settings or the notification dialog instead. Flag
 * writes run in coroutines on Dispatchers.Default, while flag reads happen on the calling thread.
 */
package com.template.myapplication.ui

import actions.EnablePinClickListener
import actions.OverlayAction
import actions.PageChangeListener
import actions.PermissionAction
import actions.SetPasswordClickListener
import adapters.TutorialPagerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import appcore.AppContainer
import appcore.HappyMomentTask
import base.AppExitHelper
import base.AppState
import base.BaseActivity
import base.PrefsHelper
import clicks.BackClickListener
import clicks.CloseTutorialClickListener
import clicks.CustomizeClickListener
import clicks.EnableLockClickListener
import clicks.IntruderClickListener
import clicks.SecurityQuestionClickListener
import com.template.myapplication.services.LockService
import com.template.myapplication.services.NotificationPermissionService
import com.template.myapplication.services.OverlayPermissionIntentService
import com.thalia.diamond.zipper.lock.screen.R
import com.zipoapps.permissions.PermissionRequester
import databinding.MainBinding
import dialogs.NotificationPermissionDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.DialogButtonListener
import listeners.PasswordDialogListener
import logging.Logger
import scopes.ScopeProvider
import java.util.ArrayList

class MainActivity : BaseActivity(), PasswordDialogListener, DialogButtonListener {
    companion object {
        const val REQUEST_OVERLAY = 0
    }

    var lockOn = false
    var pinEnabled = false
    var password = ""
    /**
     * False while overlay access is missing. changeCbxEnableLockValue checks it first and, while
     * it is false, goes to overlay settings instead of toggling.
     */
    var ready = true
    /**
     * This flag and notificationDeclined together gate the toggle: while both are false,
     * changeCbxEnableLockValue shows NotificationPermissionDialog instead of toggling.
     */
    var notificationEnabled = false
    var notificationDeclined = false

    lateinit var binding: MainBinding
    /**
     * Five ImageViews filled in onCreate and indexed by tutorial page. onBackAction and onResume
     * index it with pager positions, so it must be filled before either runs.
     */
    var tutorialDots: ArrayList<ImageView>? = null
    /**
     * Assigned only on API 33 and later in onCreate. onResume reads it only under the same version
     * check, since reading an unassigned lateinit throws.
     */
    lateinit var notificationPermissionRequester: PermissionRequester
    /**
     * When non-null, the universal Yes button launches this intent for a result instead of
     * toggling directly.
     */
    var overlayIntent: Intent? = null

    override fun onBackAction() {
        // Back first closes an open tutorial and resets the current page's dot to empty. Only when
        // the tutorial is hidden does it run the exit helper and finish.
        if (binding.tutorialHolder.visibility == View.VISIBLE) {
            tutorialDots!![binding.tutorialPager.currentItem].setImageResource(R.drawable.tutorial_dot_empty)
            binding.tutorialHolder.visibility = View.GONE
        } else {
            AppExitHelper.handleExit(this)
            finish()
        }
    }

    /**
     * Storing a password also turns the PIN on. The field, the checkbox and the label colour
     * update at once, and both values are then written to prefs off the main thread.
     */
    override fun onDialogSetPasswordFinish(password: String) {
        this.password = password
        pinEnabled = true
        binding.cbxEnablePinLock.isChecked = true
        binding.txtSetPassword.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.btn_normal_text_color
            )
        )
        // The writes run on a new scope that is not tied to the activity, so a read made right
        // afterwards may still see the old values.
        CoroutineScope(Dispatchers.Default).launch {
            PrefsHelper.putString(this@MainActivity, "LOCK_SCREEN_PASSWORD", this@MainActivity.password)
            PrefsHelper.putBoolean(this@MainActivity, "IS_PIN_ENABLED", pinEnabled)
        }
    }

    override fun onDialogButtonClick(id: Int) {
        // Handles the universal dialog and NotificationPermissionDialog; an id not listed here has
        // no effect.
        when (id) {
            R.id.btnDialogUniversalNo -> Toast.makeText(
                this,
                getString(R.string.txt_dialog_permission_tittle),
                Toast.LENGTH_SHORT
            ).show()

            // Yes starts OverlayPermissionIntentService. It then either launches overlayIntent
            // with request code 9317, whose result onActivityResult turns into a toggle, or
            // toggles at once when there is no intent. Any exception is printed and dropped, so
            // nothing toggles.
            R.id.btnDialogUniversalYes -> try {
                startService(Intent(this, OverlayPermissionIntentService::class.java))
                if (overlayIntent != null) {
                    AppContainer.getInstance().ignoreNextAppStart()
                    startActivityForResult(overlayIntent!!, 9317)
                } else {
                    changeCbxEnableLockValue()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Opens the system notification listener settings. The service is started only when
            // the enabled_notification_listeners setting reads non-null. ignoreNextAppStart is
            // called before each jump to a system screen in this class.
            R.id.btnDialogNotificationYes -> try {
                if (Settings.Secure.getString(
                        contentResolver,
                        "enabled_notification_listeners"
                    ) != null
                ) {
                    startService(Intent(this, NotificationPermissionService::class.java))
                }
                AppContainer.getInstance().ignoreNextAppStart()
                startActivity(
                    Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // If the settings screen can't be opened, the listener is treated as enabled, so
                // the next toggle skips the dialog instead of showing it again.
                notificationEnabled = true
            }

            R.id.btnDialogNotificationNo -> {
                // Declining while the lock is off records the choice and continues the toggle, so
                // the lock turns on without the listener. When the lock is already on, only the
                // toast is shown.
                if (!binding.cbxEnableLockScreen.isChecked) {
                    notificationDeclined = true
                    changeCbxEnableLockValue()
                }
                Toast.makeText(
                    this,
                    getString(R.string.txt_dialog_permission_tittle),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    @SuppressLint("LongLogTag")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // PermissionRequester is built only on API 33 and later. Its denied and granted callbacks
        // are PermissionAction and OverlayAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val requester = PermissionRequester(this)
            requester.onDenied = PermissionAction
            requester.onGranted = OverlayAction
            notificationPermissionRequester = requester
        }

        tutorialDots = ArrayList()
        // The dot ids pager_item_0 to pager_item_4 are looked up by name. If one is missing,
        // findViewById returns null and the as ImageView cast throws.
        for (i in 0..4) {
            val id = resources.getIdentifier("pager_item_$i", "id", packageName)
            tutorialDots!!.add(findViewById<View>(id) as ImageView)
        }
        binding.tutorialPager.adapter = TutorialPagerAdapter(this@MainActivity)
        binding.tutorialPager.addOnPageChangeListener(PageChangeListener(this))

        // State comes from prefs with defaults of false, false and an empty string. The !! on the
        // password relies on PrefsHelper returning that default rather than null.
        notificationEnabled = isNotificationListenerEnabled
        lockOn = PrefsHelper.getBoolean(this, "IS_LOCK_ON", false)
        pinEnabled = PrefsHelper.getBoolean(this, "IS_PIN_ENABLED", false)
        password = PrefsHelper.getString(this, "LOCK_SCREEN_PASSWORD", "")!!

        // Label colours mirror the state: the PIN label is highlighted only when the lock is on,
        // and the password label only when both lock and PIN are on. For example, lockOn true with
        // pinEnabled false gives a normal PIN label and an unselected password label.
        if (lockOn) {
            binding.txtEnablePinLock.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.btn_normal_text_color
                )
            )

            if (pinEnabled) {
                binding.txtSetPassword.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.btn_normal_text_color
                    )
                )
            } else {
                binding.txtSetPassword.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.btn_normal_text_color_unselected
                    )
                )
            }
        } else {
            binding.txtEnablePinLock.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.btn_normal_text_color_unselected
                )
            )
            binding.txtSetPassword.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.btn_normal_text_color_unselected
                )
            )
        }

        // Both checkboxes are display-only. Their state is set here, in changeCbxEnableLockValue
        // and in onDialogSetPasswordFinish, while taps go to the surrounding buttons.
        binding.cbxEnableLockScreen.isClickable = false
        binding.cbxEnableLockScreen.isChecked = lockOn

        binding.cbxEnablePinLock.isClickable = false
        binding.cbxEnablePinLock.isChecked = pinEnabled

        // One asset font, named by the font_name string resource, is shared by all six labels.
        val tf = Typeface.createFromAsset(assets, getString(R.string.font_name))
        binding.txtEnableLockScreen.typeface = tf
        binding.txtEnablePinLock.typeface = tf
        binding.txtSetPassword.typeface = tf
        binding.txtCustomize.typeface = tf
        binding.txtIntruder.typeface = tf
        binding.txtSetSecurityQuestion.typeface = tf

        binding.imgBack.setOnClickListener(BackClickListener(this))
        binding.btnEnableLockScreen.setOnClickListener(EnableLockClickListener(this))
        binding.btnEnablePinLock.setOnClickListener(EnablePinClickListener(this))
        binding.btnSetPassword.setOnClickListener(SetPasswordClickListener(this))
        binding.btnCustomize.setOnClickListener(CustomizeClickListener(this))
        binding.btnIntruder.setOnClickListener(IntruderClickListener(this))
        binding.btnSetSecurityQuestion.setOnClickListener(SecurityQuestionClickListener(this))
        binding.btnCloseTutorial.setOnClickListener(CloseTutorialClickListener(this))
    }

    public override fun onResume() {
        super.onResume()
        // Marks the app as in the foreground on every resume; onUserLeaveHint clears the flag.
        AppState.getInstance().isInForeground = true
        // Without overlay access, all four stored lock and permission flags are reset to false, so
        // setup starts over. ready is cleared so that the next toggle opens overlay settings
        // first.
        if (!Settings.canDrawOverlays(this)) {
            CoroutineScope(Dispatchers.Default).launch {
                PrefsHelper.putBoolean(this@MainActivity, "IS_LOCK_ON", false)
                PrefsHelper.putBoolean(this@MainActivity, "IS_PIN_ENABLED", false)
                PrefsHelper.putBoolean(this@MainActivity, "PERMISSION_OVERLAY", false)
                PrefsHelper.putBoolean(this@MainActivity, "PERMISSION_NOTIFICATION", false)
            }
            // The tutorial opens at page 0 only once, because the TUTORIAL flag is written after
            // it is shown.
            if (!PrefsHelper.getBoolean(this, "TUTORIAL", false)) {
                tutorialDots!![0].setImageResource(R.drawable.tutorial_dot_full)
                binding.tutorialPager.currentItem = 0
                binding.tutorialHolder.visibility = View.VISIBLE
                CoroutineScope(Dispatchers.Default).launch {
                    PrefsHelper.putBoolean(this@MainActivity, "TUTORIAL", true)
                }
            }
            ready = false
        } else {
            // With overlay access, the prefs flags select a step. If neither flag is set, overlay
            // was just granted, so that flag is recorded and the call at the end toggles. If
            // overlay is set, notification is unset and the listener is enabled, the notification
            // step has finished. Any other combination returns without toggling.
            if (Settings.canDrawOverlays(this) &&
                !PrefsHelper.getBoolean(this, "PERMISSION_OVERLAY", false) &&
                !PrefsHelper.getBoolean(this, "PERMISSION_NOTIFICATION", false)
            ) {
                CoroutineScope(Dispatchers.Default).launch {
                    PrefsHelper.putBoolean(this@MainActivity, "PERMISSION_OVERLAY", true)
                }
                ready = true
            } else if (Settings.canDrawOverlays(this) &&
                PrefsHelper.getBoolean(this, "PERMISSION_OVERLAY", false) &&
                !PrefsHelper.getBoolean(this, "PERMISSION_NOTIFICATION", false) &&
                isNotificationListenerEnabled
            ) {
                CoroutineScope(Dispatchers.Default).launch {
                    PrefsHelper.putBoolean(this@MainActivity, "PERMISSION_NOTIFICATION", true)
                }

                // The toggle runs only when the listener is enabled or was declined. On API 33 and
                // later, the notification permission is also requested if it is not yet granted,
                // and changeCbxEnableLockValue is called as soon as request() returns.
                if (Settings.Secure.getString(
                        contentResolver,
                        "enabled_notification_listeners"
                    ) != null
                ) {
                    notificationEnabled = isNotificationListenerEnabled
                    if (notificationEnabled || notificationDeclined) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(
                                    notificationPermissionRequester.activity,
                                    notificationPermissionRequester.permission
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                notificationPermissionRequester.request()
                            }
                        }
                    } else {
                        return
                    }
                } else {
                    return
                }
                changeCbxEnableLockValue()
                return
            } else {
                return
            }
            changeCbxEnableLockValue()
        }
    }

    /**
     * The platform calls this when the user sends the activity to the background, for example by
     * pressing Home. It clears the foreground flag set in onResume.
     */
    public override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        AppState.getInstance().isInForeground = false
    }

    /**
     * Reads the enabled_notification_listeners secure setting. If the string is non-null, the
     * result is whether it contains this package name. If it is null, the getter returns true, and
     * any exception gives false.
     */
    val isNotificationListenerEnabled: Boolean
        get() {
            try {
                if (Settings.Secure.getString(
                        contentResolver,
                        "enabled_notification_listeners"
                    ) != null
                ) {
                    return Settings.Secure.getString(
                        contentResolver,
                        "enabled_notification_listeners"
                    ).contains(packageName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        }

    /**
     * Toggles the lock service and its stored flags. While ready is false and overlay access is
     * missing, it opens the overlay permission screen instead; once access is granted, it sets
     * ready and toggles.
     */
    fun changeCbxEnableLockValue() {
        if (ready) {
            // While the listener is neither enabled nor declined, the toggle is replaced by
            // NotificationPermissionDialog. Its buttons report back through onDialogButtonClick,
            // since this activity is the listener.
            if (!notificationEnabled && !notificationDeclined) {
                NotificationPermissionDialog(this).apply {
                    listener = this@MainActivity
                }.show()
            } else {
                // Turning the lock off also clears pinEnabled, in the field and in prefs, and
                // greys both labels; the stored password is left unchanged.
                if (lockOn) {
                    stopService(Intent(this, LockService::class.java))
                    lockOn = false
                    pinEnabled = false
                    CoroutineScope(Dispatchers.Default).launch {
                        PrefsHelper.putBoolean(this@MainActivity, "IS_LOCK_ON", false)
                        PrefsHelper.putBoolean(this@MainActivity, "IS_PIN_ENABLED", false)
                    }
                    binding.txtEnablePinLock.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.btn_normal_text_color_unselected
                        )
                    )
                    binding.txtSetPassword.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.btn_normal_text_color_unselected
                        )
                    )
                } else {
                    // From API 26 the service is started through
                    // ContextCompat.startForegroundService; older versions use a plain
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this, Intent(this, LockService::class.java))
                    } else {
                        startService(Intent(this, LockService::class.java))
                    }
                    lockOn = true
                    CoroutineScope(Dispatchers.Default).launch {
                        PrefsHelper.putBoolean(this@MainActivity, "IS_LOCK_ON", true)
                    }
                    binding.txtEnablePinLock.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.btn_normal_text_color
                        )
                    )
                    // Turning the lock on reads IS_PIN_ENABLED back synchronously. An earlier
                    // turn-off wrote false to it, so the PIN stays off until
                    // onDialogSetPasswordFinish sets it again, unless that write is still pending.
                    pinEnabled = PrefsHelper.getBoolean(this, "IS_PIN_ENABLED", false)
                    if (pinEnabled) {
                        binding.txtSetPassword.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.btn_normal_text_color
                            )
                        )
                    }
                    Logger.log("onHappyMoment: Activity=%s", "MainActivity")
                    // After a successful enable, the happyMoment flag is set and HappyMomentTask
                    // is launched in the scope that ScopeProvider returns for this activity.
                    val appContainer = AppContainer.getInstance()
                    appContainer.happyMoment.triggered = true
                    ScopeProvider.scopeOf(this).launch(
                        block = HappyMomentTask(500, appContainer, this, -1, null, null)
                    )
                }

                // Both checkboxes are re-synced from the fields after either direction of the
                // toggle.
                binding.cbxEnableLockScreen.isChecked = lockOn
                binding.cbxEnablePinLock.isChecked = pinEnabled
            }
        } else if (!Settings.canDrawOverlays(applicationContext)) {
            // The overlay settings screen is opened for this package only. If opening it fails,
            // the error is swallowed and ready stays false, so the next call tries again.
            try {
                AppContainer.getInstance().ignoreNextAppStart()
                startActivity(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) {
            }
        } else {
            // Setting ready before recursing makes the second call take the ready branch, so the
            // recursion is only one level deep.
            ready = true
            changeCbxEnableLockValue()
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the 9317 request started in onDialogButtonClick triggers the toggle. The result
        // code is not checked; changeCbxEnableLockValue decides from ready and the notification
        // flags.
        if (requestCode == 9317) {
            changeCbxEnableLockValue()
        }
    }
}
