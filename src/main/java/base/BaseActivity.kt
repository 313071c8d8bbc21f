/*
 * Activity base that routes Back to onBackAction. It reports an app start to AppContainer on each
 * resume while AppState says the app is not in the foreground.
 */
package base

import android.app.Activity
import appcore.AppContainer

abstract class BaseActivity : Activity() {
    abstract fun onBackAction()

    override fun onBackPressed() = onBackAction()

    override fun onResume() {
        super.onResume()
        if (!AppState.getInstance().isInForeground) AppContainer.getInstance().onAppStart(this)
    }
}
