/*
 * Callback interfaces through which the dialogs report back: the id of a pressed button, and the
 * PIN entered.
 */
package listeners

interface DialogButtonListener {
    fun onDialogButtonClick(id: Int)
}

interface PasswordDialogListener {
    fun onDialogSetPasswordFinish(password: String)
}
