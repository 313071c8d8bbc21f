/*
 * Suspending task that waits delayMs and then acts only if the shared happy-moment flag is set and
 * the activity isn't finishing. In that case it clears the flag, logs the prompt and calls
 * onShown.
 */
package appcore

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import logging.Logger

/** Stand-in for the rating prompt, which it logs. */
class HappyMomentTask(
    private val delayMs: Long,
    private val container: AppContainer,
    private val activity: Activity,
    requestCode: Int,
    private val onShown: (() -> Unit)?,
    onSkipped: (() -> Unit)?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        if (container.happyMoment.triggered && !activity.isFinishing) {
            // Clearing the flag before logging means one trigger gives at most one prompt.
            container.happyMoment.triggered = false
            Logger.log("Rating prompt in %s", activity.localClassName)
            onShown?.invoke()
        }
    }
}
