/*
 * Placeholder menu action with an empty invoke body, so calling it changes nothing.
 */
package com.dalnodor.source

// buildMenu — không làm gì
	object BuildMenuNoop : () -> Unit {
    override fun invoke() {}
}
