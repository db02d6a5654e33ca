/*
 * Update callback whose only step is Overlay.show with the key "upd" and false.
 */
package com.dalnodor.source

// buildUpdate — ẩn overlay cập nhật
	object BuildUpdateOutsideHide : () -> Unit {
    override fun invoke() {
        Overlay.show("upd", false)
    }
}
