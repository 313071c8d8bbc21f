package base

import android.app.Activity
import appcore.AppContainer

/** The Back key goes to [onBackAction]; a resume while not in the foreground is an app start. */
abstract class BaseActivity : Activity() {
    abstract fun onBackAction()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackAction()

    override fun onResume() {
        super.onResume()
        if (!AppState.getInstance().isInForeground) AppContainer.getInstance().onAppStart(this)
    }
}
