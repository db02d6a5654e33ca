/*
 * Menu callback that calls SlipScanActivity.open with Overlay.app, the same call
 * CreateFullPageChange makes.
 */
package com.dalnodor.source

// buildMenu — mở trang scan bill
	object BuildMenuOpenSlipScan : () -> Unit {
    override fun invoke() {
        SlipScanActivity.open(Overlay.app)
    }
}
