/*
 * Sound-panel callback that delegates to Speaker.sayTest, with the same body as BuildMenuSayTest.
 */
package com.dalnodor.source

// buildSound — nghe thử giọng đọc
	object BuildSoundSayTest : () -> Unit {
    override fun invoke() {
        Speaker.sayTest()
    }
}
