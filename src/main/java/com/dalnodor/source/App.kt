/*
 * Initialises Sender, Rules and Speaker when the process starts, then starts the keep-alive
 * service.
 */
package com.dalnodor.source

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Sender.init(this)
        Rules.load(this)
        Speaker.init(this)
        // Start the keep-alive service.
        KeepAliveService.start(this)
    }
}
