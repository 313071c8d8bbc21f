// Stand-in for an outside permissions library that no registry serves, with the names the app calls.
package com.zipoapps.permissions

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager

class PermissionRequester(val activity: Activity) {
    val permission = Manifest.permission.POST_NOTIFICATIONS
    var onDenied: ((PermissionRequester) -> Unit)? = null
    var onGranted: ((PermissionRequester) -> Unit)? = null

    fun request() {
        activity.fragmentManager.beginTransaction().add(AnswerFragment().also { it.requester = this }, null).commitNow()
    }

    @Suppress("DEPRECATION")
    class AnswerFragment : Fragment() {
        var requester: PermissionRequester? = null

        override fun onStart() {
            super.onStart()
            requestPermissions(arrayOf(requester!!.permission), 1)
        }

        override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
            val requester = requester!!
            val answer = if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) requester.onGranted else requester.onDenied
            answer?.invoke(requester)
            fragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
