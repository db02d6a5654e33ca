/*
 * Pager page-change handler that updates the dots, stops or rebuilds the QR page, and sends the
 * pager back from the slip page.
 */
package com.dalnodor.source

// createFull — đổi trang: cập nhật chấm, dừng QR khi rời trang QR, dựng lại khi vào.
	object CreateFullPageChange : (Int) -> Unit {
    override fun invoke(i: Int) {
        Overlay.dots(i)
        // Skips stopQr when no QR amount is set and npVal is empty.
        if (i != Overlay.qrIdx && (Overlay.qrAmount > 0 || Overlay.npVal.isNotEmpty())) {
            Overlay.stopQr()
        }
        if (i == Overlay.qrIdx) {
            Overlay.setupQr()
        }

        // vào trang scan bill → mở SlipScanActivity rồi quay pager về trang chính
        if (i == Overlay.slipIdx && Overlay.slipIdx >= 0) {
            SlipScanActivity.open(Overlay.app)
            // The pager is nullable, so the jump back is skipped if it is null when the 700 ms
            // delay ends.
            Overlay.main.postDelayed({ Overlay.pager?.go(Overlay.mainIdx, false) }, 700)
        }
    }
}
