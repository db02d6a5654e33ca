/*
 * A second confirm callback with the same body as BuildConfirmHide: Overlay.show("confirm",
 * false).
 */
package com.dalnodor.source

// buildConfirm — ẩn overlay confirm
	object BuildConfirmOutsideHide : () -> Unit {
    override fun invoke() {
        Overlay.show("confirm", false)
    }
}
