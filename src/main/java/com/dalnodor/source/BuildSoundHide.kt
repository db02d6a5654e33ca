/*
 * Sound-panel callback that calls Overlay.show with the key "sound" and false.
 */
package com.dalnodor.source

// buildSound — ẩn overlay âm thanh
	object BuildSoundHide : () -> Unit {
    override fun invoke() {
        Overlay.show("sound", false)
    }
}
