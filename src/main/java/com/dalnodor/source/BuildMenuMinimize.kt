/*
 * Menu callback that forwards to Overlay.minimize and holds no state of its own.
 */
package com.dalnodor.source

// buildMenu — thu nhỏ overlay
	object BuildMenuMinimize : () -> Unit {
    override fun invoke() {
        Overlay.minimize()
    }
}
