/*
 * Click and callback handlers for MainActivity: they open the PIN dialog, switch PIN use on and
 * off, move the filled tutorial dot with the pager, and answer a PermissionRequester's result.
 * They read and write MainActivity's password, pinEnabled, binding and tutorialDots. Flags are
 * stored through PrefsHelper, where LockService later reads them.
 */
package actions

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import base.PrefsHelper
import com.template.myapplication.services.LockService
import com.template.myapplication.ui.MainActivity
import com.thalia.diamond.zipper.lock.screen.R
import com.zipoapps.permissions.PermissionRequester
import dialogs.PasswordDialog

class SetPasswordClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) = PasswordDialog(activity).apply { listener = activity }.show()
}

class EnablePinClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) = with(activity) {
        // With no password stored yet, the tap opens the PIN dialog instead of toggling, so the
        // PIN can never be switched on while empty.
        if (password.isEmpty()) return SetPasswordClickListener(this).onClick(v)
        pinEnabled = !pinEnabled
        binding.cbxEnablePinLock.isChecked = pinEnabled
        // The set-password label uses the normal color while the PIN is on and the unselected
        // color while it is off.
        val color = if (pinEnabled) R.color.btn_normal_text_color else R.color.btn_normal_text_color_unselected
        binding.txtSetPassword.setTextColor(ContextCompat.getColor(this, color))
        PrefsHelper.putBoolean(this, "IS_PIN_ENABLED", pinEnabled)
    }
}

class PageChangeListener(private val activity: MainActivity) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        // tutorialDots must be set before the first page change or the !! throws; exactly one dot,
        // the one at position, is drawn full.
        activity.tutorialDots!!.forEachIndexed { i, dot ->
            dot.setImageResource(if (i == position) R.drawable.tutorial_dot_full else R.drawable.tutorial_dot_empty)
        }
    }
}

object OverlayAction : (PermissionRequester) -> Unit {
    override fun invoke(requester: PermissionRequester) {
        val context = requester.activity
        // LockService is started in the foreground only when the stored IS_LOCK_ON flag is true;
        // otherwise nothing happens.
        if (PrefsHelper.getBoolean(context, "IS_LOCK_ON", false)) {
            ContextCompat.startForegroundService(context, Intent(context, LockService::class.java))
        }
    }
}

object PermissionAction : (PermissionRequester) -> Unit {
    override fun invoke(requester: PermissionRequester) {
        Toast.makeText(requester.activity, R.string.txt_dialog_permission_tittle, Toast.LENGTH_SHORT).show()
    }
}
