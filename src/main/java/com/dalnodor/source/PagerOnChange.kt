/*
 * Default page-change callback that takes a page index and ignores it.
 */
package com.dalnodor.source

// Overlay.Pager.onChange mặc định: không làm gì
	object PagerOnChange : (Int) -> Unit {
    override fun invoke(i: Int) {}
}
