/*
 * Dialog types used by the settings screen. YesNoDialog maps OK and Cancel to caller-chosen ids
 * sent to a DialogButtonListener. FormDialog builds one EditText per hint and stays open until
 * every field has text. PasswordDialog is a one-field numeric form that passes the PIN to a
 * PasswordDialogListener.
 */
package dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.thalia.diamond.zipper.lock.screen.R
import listeners.DialogButtonListener
import listeners.PasswordDialogListener

open class YesNoDialog(context: Context, message: Int, yesId: Int, noId: Int) : AlertDialog(context) {
    var listener: DialogButtonListener? = null

    init {
        setMessage(context.getString(message))
        // The ids pass through unchanged, so one listener can tell the overlay dialog's yes from
        // the notification dialog's yes.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> listener?.onDialogButtonClick(yesId) }
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> listener?.onDialogButtonClick(noId) }
    }
}

class NotificationPermissionDialog(context: Context) : YesNoDialog(
    context, R.string.txt_notification, R.id.btnDialogNotificationYes, R.id.btnDialogNotificationNo
)

/** OK hands the fields' texts to [onOk], unless one is empty. */
abstract class FormDialog(context: Context, inputType: Int, vararg hints: Int) : AlertDialog(context) {
    /**
     * One field per hint, in hint order, so the values passed to onOk line up with the hints.
     */
    val fields = hints.map { hint -> EditText(context).also { it.setHint(hint); it.inputType = inputType } }

    init {
        setView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; fields.forEach(::addView) })
        // The button is created here with no handler; show installs the real one, because
        // AlertDialog's own button handling dismisses the dialog on any click.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), null as DialogInterface.OnClickListener?)
    }

    abstract fun onOk(values: List<String>)

    override fun show() {
        super.show()
        // getButton gives null before the dialog is shown, so this must follow super.show(). With
        // hints question and answer, "Pet?" and "" show the toast and leave the dialog open.
        getButton(BUTTON_POSITIVE).setOnClickListener {
            val values = fields.map { "${it.text}" }
            if ("" in values) Toast.makeText(context, R.string.txt_empty, Toast.LENGTH_SHORT).show()
            else {
                onOk(values)
                dismiss()
            }
        }
    }
}

class PasswordDialog(context: Context) :
    FormDialog(context, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, R.string.txt_pin) {
    var listener: PasswordDialogListener? = null

    override fun onOk(values: List<String>) {
        listener?.onDialogSetPasswordFinish(values[0])
    }
}
