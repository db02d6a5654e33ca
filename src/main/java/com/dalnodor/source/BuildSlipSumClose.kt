/*
 * Slip-summary callback that forwards to Overlay.closeSum and takes no arguments.
 */
package com.dalnodor.source

// buildSlipSum — đóng overlay
	object BuildSlipSumClose : () -> Unit {
    override fun invoke() {
        Overlay.closeSum()
    }
}
