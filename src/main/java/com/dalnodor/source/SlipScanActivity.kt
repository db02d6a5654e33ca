/*
 * Asks for a slip image, reads the QR on it with zxing and opens the server's slip page with that
 * text, so the server checks the slip. No image or no QR gives a toast.
 */
package com.dalnodor.source

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class SlipScanActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start opens the picker, so an activity recreated with saved state does not
        // open a second picker while the first result is pending.
        if (savedInstanceState == null) startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE), REQ)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        // Results for any other request code are ignored, and the activity stays open.
        if (code != REQ) return
        val uri = data?.data
        if (result == RESULT_OK && uri != null) {
            val qr = read(uri)
            // The QR text is URL-encoded so characters such as & or # stay inside the qr
            // parameter.
            if (qr != null) WebActivity.open(this, "slip.html?qr=" + Uri.encode(qr))
            else Ui.toast(this, "ไม่พบ QR ในรูปนี้ — เลือกรูปสลิปที่เห็น QR ชัดๆ")
        } else Ui.toast(this, "ยังไม่ได้เลือกรูปสลิป")
        // Every result for this request closes the screen, whether or not a QR was found, because
        // the screen exists only to pick one image.
        finish()
    }

    private fun read(uri: Uri): String? = try {
        // If the stream cannot be opened or the image cannot be decoded, this gives null, and !!
        // turns that into an exception that the catch maps to null, meaning no QR.
        val b = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }!!
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        // TRY_HARDER makes zxing search longer. When no code is found, zxing throws, and the catch
        // returns null.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px))),
            mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: Exception) { null }

    companion object {
        private const val REQ = 51
        /**
         * NEW_TASK lets callers start this screen from a non-activity context, such as the
         * application.
         */
        fun open(ctx: Context) {
            ctx.startActivity(Intent(ctx, SlipScanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
