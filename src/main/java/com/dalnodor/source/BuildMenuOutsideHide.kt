/*
 * Menu callback that calls Overlay.show with the key "menu" and false.
 */
package com.dalnodor.source

// buildMenu — ẩn overlay menu
	object BuildMenuOutsideHide : () -> Unit {
    override fun invoke() {
        Overlay.show("menu", false)
    }
}
