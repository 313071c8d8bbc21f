/*
 * Returns a new MainScope on every call, so each caller owns its scope and must cancel it.
 */
package scopes

import android.app.Activity
import kotlinx.coroutines.MainScope

object ScopeProvider {
    fun scopeOf(activity: Activity) = MainScope()
}
