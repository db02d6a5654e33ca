/*
 * Calls Overlay.show("upd", false) first and then passes Overlay.app to Updater.start.
 */
package com.dalnodor.source

// buildUpdate — ẩn overlay rồi bắt đầu cập nhật
	object BuildUpdateStart : () -> Unit {
    override fun invoke() {
        Overlay.show("upd", false)
        Updater.start(Overlay.app)
    }
}
