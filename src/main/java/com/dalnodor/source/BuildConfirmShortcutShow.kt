/*
 * A second confirm callback with the same body as BuildConfirmShow: Overlay.show("confirm",
 * false).
 */
package com.dalnodor.source

// buildConfirm — ẩn overlay confirm
	object BuildConfirmShortcutShow : () -> Unit {
    override fun invoke() {
        Overlay.show("confirm", false)
    }
}
