/*
 * Another slip-summary callback with the same single Overlay.closeSum call as BuildSlipSumClose.
 */
package com.dalnodor.source

// buildSlipSum — đóng overlay
	object BuildSlipSumOutsideClose : () -> Unit {
    override fun invoke() {
        Overlay.closeSum()
    }
}
