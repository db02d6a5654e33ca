/*
 * Paid-screen callback that forwards to Overlay.closePaid and takes no arguments.
 */
package com.dalnodor.source

// buildPaid — đóng overlay
	object BuildPaidClose : () -> Unit {
    override fun invoke() {
        Overlay.closePaid()
    }
}
