/*
 * Menu callback that delegates to Overlay.openSettings with no arguments or checks.
 */
package com.dalnodor.source

// buildMenu — mở cài đặt
	object BuildMenuOpenSettings : () -> Unit {
    override fun invoke() {
        Overlay.openSettings()
    }
}
