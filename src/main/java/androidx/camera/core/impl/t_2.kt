package androidx.camera.core.impl

import android.content.Context
import android.content.pm.PackageManager

object t_2 {
    fun f(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
