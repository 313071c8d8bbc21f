/*
 * Click handlers for MainActivity's settings rows. Back and close-tutorial both call onBackAction.
 * The other handlers open dialogs that store the look color, security question and answer, or show
 * the stored intruder log. Enabling the lock first asks for overlay access when it is missing.
 */
package clicks

import android.app.AlertDialog
import android.provider.Settings
import android.text.InputType
import android.view.View
import base.PrefsHelper
import com.template.myapplication.ui.MainActivity
import com.thalia.diamond.zipper.lock.screen.R
import dialogs.FormDialog
import dialogs.YesNoDialog

open class BackClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) = activity.onBackAction()
}

class CloseTutorialClickListener(activity: MainActivity) : BackClickListener(activity)

class EnableLockClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // With overlay access the lock toggles at once; otherwise a yes/no dialog reports the
        // universal button ids to the activity as its DialogButtonListener.
        if (Settings.canDrawOverlays(activity)) activity.changeCbxEnableLockValue()
        else YesNoDialog(activity, R.string.txt_overlay, R.id.btnDialogUniversalYes, R.id.btnDialogUniversalNo)
            .apply { listener = activity }.show()
    }
}

class CustomizeClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // look_names and look_colors are read as parallel arrays: picking the name at index which
        // stores the color string at the same index, which LockService parses as its background.
        val colors = activity.resources.getStringArray(R.array.look_colors)
        AlertDialog.Builder(activity).setItems(R.array.look_names) { _, which ->
            PrefsHelper.putString(activity, "LOCK_LOOK", colors[which])
        }.show()
    }
}

class IntruderClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val none = activity.getString(R.string.txt_no_intruders)
        // With no stored log the dialog shows the no-intruders text; otherwise it shows the
        // newline-joined entries LockService wrote.
        AlertDialog.Builder(activity).setMessage(PrefsHelper.getString(activity, "INTRUDERS", none)).show()
    }
}

class SecurityQuestionClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        object : FormDialog(activity, InputType.TYPE_CLASS_TEXT, R.string.txt_security_question, R.string.txt_answer) {
            /**
             * FormDialog calls this only when both fields have text, so values holds the question
             * at 0 and the answer at 1.
             */
            override fun onOk(values: List<String>) {
                PrefsHelper.putString(activity, "SECURITY_QUESTION", values[0])
                PrefsHelper.putString(activity, "SECURITY_ANSWER", values[1])
            }
        }.show()
    }
}
