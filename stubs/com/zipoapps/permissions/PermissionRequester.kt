// Stand-in for an outside permissions library that no registry serves, with the names the app calls.
package com.zipoapps.permissions

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager

class PermissionRequester(val c: Activity) {
    val e = Manifest.permission.POST_NOTIFICATIONS
    var f: ((PermissionRequester) -> Unit)? = null
    var g: ((PermissionRequester) -> Unit)? = null

    fun d() {
        c.fragmentManager.beginTransaction().add(AnswerFragment().also { it.requester = this }, null).commitNow()
    }

    @Suppress("DEPRECATION")
    class AnswerFragment : Fragment() {
        var requester: PermissionRequester? = null

        override fun onStart() {
            super.onStart()
            requestPermissions(arrayOf(requester!!.e), 1)
        }

        override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
            val requester = requester!!
            val answer = if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) requester.g else requester.f
            answer?.invoke(requester)
            fragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
