/*
 * Callback that passes Overlay.app to KeepAliveService.quit and does nothing else.
 */
package com.dalnodor.source

// buildConfirm — thoát app qua KeepAliveService
	object BuildConfirmQuit : () -> Unit {
    override fun invoke() {
        KeepAliveService.quit(Overlay.app)
    }
}
