/*
 * Menu callback that calls DeviceCheckActivity.open and passes Overlay.app as its only argument.
 */
package com.dalnodor.source

// buildMenu — mở trang kiểm tra máy
	object BuildMenuOpenDeviceCheck : () -> Unit {
    override fun invoke() {
        DeviceCheckActivity.open(Overlay.app)
    }
}
