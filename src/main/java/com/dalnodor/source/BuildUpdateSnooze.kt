/*
 * Calls Overlay.show("upd", false) and then passes Overlay.app to Updater.snooze.
 */
package com.dalnodor.source

// buildUpdate — ẩn overlay, nhắc lại sau
	object BuildUpdateSnooze : () -> Unit {
    override fun invoke() {
        Overlay.show("upd", false)
        Updater.snooze(Overlay.app)
    }
}
