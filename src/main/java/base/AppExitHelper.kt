/*
 * Marks the app as out of the foreground, so BaseActivity's next onResume reports an app start.
 */
package base

import android.app.Activity

object AppExitHelper {
    fun handleExit(activity: Activity) {
        AppState.getInstance().isInForeground = false
    }
}
