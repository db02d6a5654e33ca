/*
 * QR-page callback that forwards to Overlay.openSettings, with the same body as
 * BuildMenuOpenSettings.
 */
package com.dalnodor.source

// qrPage — mở cài đặt
	object QrPageOpenSettings : () -> Unit {
    override fun invoke() {
        Overlay.openSettings()
    }
}
