/*
 * Default after-callback for saveSound; its empty body means a successful save ends at the
 * refresh.
 */
package com.dalnodor.source

// saveSound — after mặc định: không làm gì
	object SaveSoundNoop : () -> Unit {
    override fun invoke() {}
}
