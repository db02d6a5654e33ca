/*
 * Builds a payment QR payload string from a digit identifier and an optional amount, and renders
 * any text as a QR bitmap. payload picks the account field through target, joins tag-length-value
 * fields made by tlv, then appends a checksum field from crc16. bitmap is independent of payload
 * and returns null if encoding fails.
 */
package com.dalnodor.source

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

object PromptPay {
    // Tag + two-digit length + value
    private fun tlv(id: String, v: String) = id + v.length.toString().padStart(2, '0') + v

    // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, as four uppercase hex digits
    private fun crc16(s: String): String {
        var c = 0xFFFF
        for (ch in s) { c = c xor (ch.code shl 8)
            // Masking after each shift keeps c within 16 bits.
            repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x1021 else c shl 1; c = c and 0xFFFF } }
        return c.toString(16).uppercase().padStart(4, '0')
    }

    // 15+ digits: e-wallet id, 13+ digits: tax id, otherwise a phone number with its leading 0 replaced by 66
    private fun target(id: String): String {
        val d = id.filter { it.isDigit() }
        // Example: "081-234-5678" gives digits 0812345678, the leading 0 becomes 66, and
        // zero-padding to 13 yields "01130066812345678".
        return when {
            d.length >= 15 -> tlv("03", d.take(15))
            d.length >= 13 -> tlv("02", d.take(13))
            else -> tlv("01", ("0000000000000" + d.replaceFirst(Regex("^0"), "66")).takeLast(13))
        }
    }

    fun payload(id: String, amount: Double): String {
        val acc = tlv("00", "A000000677010111") + target(id)
        var p = tlv("00", "01") + tlv("01", if (amount > 0) "12" else "11") + tlv("29", acc) +
            tlv("58", "TH") + tlv("53", "764")
        // Locale.US keeps a dot separator, so 50.0 becomes "50.00" and the field is "540550.00".
        if (amount > 0) p += tlv("54", String.format(Locale.US, "%.2f", amount))
        // Tag 63 and length 04 are appended before crc16 runs, so the checksum covers them too.
        p += "6304"
        return p + crc16(p)
    }

    fun bitmap(text: String, size: Int): Bitmap? {
        // Any exception from encoding yields null instead of a bitmap.
        return try {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1))
            val px = IntArray(m.width * m.height)
            // Set modules become black pixels, stored row by row.
            for (y in 0 until m.height) for (x in 0 until m.width) px[y * m.width + x] = if (m[x, y]) Color.BLACK else Color.WHITE
            Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.RGB_565)
        } catch (e: Exception) { null }
    }
}
