/*
 * Menu callback that delegates to Speaker.sayTest and keeps no state of its own.
 */
package com.dalnodor.source

// buildMenu — nghe thử giọng đọc
	object BuildMenuSayTest : () -> Unit {
    override fun invoke() {
        Speaker.sayTest()
    }
}
