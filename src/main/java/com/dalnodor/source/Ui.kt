/*
 * Small UI helpers shared by the screens and the overlay: toast posts to the main thread, and
 * visibleScreens counts the app screens now shown, so the overlay stays away while one is up.
 */
package com.dalnodor.source

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object Ui {
    @Volatile var visibleScreens = 0

    fun toast(ctx: Context, text: String) {
        val app = ctx.applicationContext
        Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_LONG).show() }
    }
}
