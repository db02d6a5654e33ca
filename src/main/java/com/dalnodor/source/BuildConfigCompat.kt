/*
 * The installed versionName, read from the package manager, since the build makes no BuildConfig.
 */
package com.dalnodor.source

import android.content.Context

object BuildConfigCompat {
    fun version(ctx: Context): String =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
}
