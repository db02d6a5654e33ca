/*
 * A second paid-screen callback whose body matches BuildPaidClose: one Overlay.closePaid call.
 */
package com.dalnodor.source

// buildPaid — đóng overlay
	object BuildPaidOutsideClose : () -> Unit {
    override fun invoke() {
        Overlay.closePaid()
    }
}
