/*
 * No-argument callback that passes the key "confirm" and false to Overlay.show.
 */
package com.dalnodor.source

// buildConfirm — ẩn overlay confirm
	object BuildConfirmHide : () -> Unit {
    override fun invoke() {
        Overlay.show("confirm", false)
    }
}
