/*
 * Menu callback that calls Overlay.show with "confirm" and true, the opposite of BuildConfirmHide.
 */
package com.dalnodor.source

// buildMenu — hiện overlay confirm
	object BuildMenuShowConfirm : () -> Unit {
    override fun invoke() {
        Overlay.show("confirm", true)
    }
}
