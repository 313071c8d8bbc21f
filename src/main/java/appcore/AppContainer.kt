/*
 * Process-wide singleton holding the happy-moment flag that HappyMomentTask consumes, and a
 * one-shot switch that silences the next app-start log.
 */
package appcore

import android.app.Activity
import logging.Logger

/** Stand-in for the app's ad and rating side, which is not rebuilt: it logs what it would show. */
class AppContainer private constructor() {
    class HappyMoment {
        var triggered = false
    }

    val happyMoment = HappyMoment()
    private var ignoreAppStart = false

    fun ignoreNextAppStart() {
        ignoreAppStart = true
    }

    fun onAppStart(activity: Activity) {
        // One call spends a pending ignore: the first onAppStart after ignoreNextAppStart logs
        // nothing, and later ones log again.
        if (ignoreAppStart) ignoreAppStart = false
        else Logger.log("App-start ad in %s", activity.localClassName)
    }

    companion object {
        private val instance = AppContainer()
        fun getInstance() = instance
    }
}
