/*
 * Menu callback that opens WebActivity on slip.html with the view query set to history.
 */
package com.dalnodor.source

// buildMenu — mở trang lịch sử bill
	object BuildMenuOpenHistory : () -> Unit {
    override fun invoke() {
        WebActivity.open(Overlay.app, "slip.html?view=history")
    }
}
