/*
 * A second paid-screen callback whose body matches BuildPaidClose: one Overlay.closePaid call.
 */
package com.dalnodor.source

// buildPaid — đóng overlay
	object BuildPaidShortcutClose : () -> Unit {
    override fun invoke() {
        Overlay.closePaid()
    }
}
