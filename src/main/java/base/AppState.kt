/*
 * Process-wide singleton holding whether the app counts as in the foreground; it starts false.
 */
package base

class AppState private constructor() {
    var isInForeground = false

    companion object {
        private val instance = AppState()
        fun getInstance() = instance
    }
}
