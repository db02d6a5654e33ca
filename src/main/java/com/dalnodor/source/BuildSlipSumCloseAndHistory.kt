/*
 * Slip-summary callback that runs Overlay.closeSum first and then opens WebActivity on the history
 * view.
 */
package com.dalnodor.source

// buildSlipSum — đóng overlay rồi mở trang lịch sử bill
	object BuildSlipSumCloseAndHistory : () -> Unit {
    override fun invoke() {
        Overlay.closeSum()
        WebActivity.open(Overlay.app, "slip.html?view=history")
    }
}
