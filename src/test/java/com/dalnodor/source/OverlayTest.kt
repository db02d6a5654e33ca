/*
 * Checks the floating overlay in Robolectric windows, with a paired shop and overlay permission
 * granted. The tests cover the recent list and today's total on the main card, the keypad on the
 * QR page feeding the PromptPay code, and the sound rate bar saving its value. tearDown hides the
 * overlay and flushes the main looper, so one test's windows do not carry into the next.
 */
package com.dalnodor.source

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private lateinit var p: Prefs

    @Before fun setUp() {
        p = Stand.pair()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun tearDown() { Overlay.hide(); Stand.waitFor { true } }

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun views() = Stand.windows().flatMap { it.all() }
    /**
     * Only shown views count, so keys on pages that are off screen are never clicked.
     */
    private fun key(t: String) = views().filterIsInstance<TextView>().first { it.text == t && it.isShown }

    @Test fun cardShowsRecentListAndTodayTotal() {
        // Only the first entry is stamped now; the second is at 1000 ms after the epoch. Both
        // appear in the list, but today's total is only 1,500.00.
        p.listJson = JSONArray().put(JSONObject().put("bank", "KBANK").put("amount", 1500.0).put("acct", "1234").put("at", System.currentTimeMillis()))
            .put(JSONObject().put("bank", "SCB").put("bankTh", "ไทยพาณิชย์").put("amount", 20.5).put("at", 1000L)).toString()
        Overlay.ensure(Stand.app)
        Stand.waitFor { Stand.shown("Letmoney") }
        assertTrue(Stand.shown("กสิกรไทย"))
        assertTrue(Stand.shown("ไทยพาณิชย์"))
        assertTrue(Stand.shown("฿20.50"))
        assertTrue(Stand.shown("วันนี้ ฿1,500.00"))
    }

    @Test fun amountTypedOnQrPageGoesIntoPromptPayCode() {
        p.ppNumber = "0812345678"
        Overlay.ensure(Stand.app)
        Stand.waitFor { Overlay.pager != null }
        Overlay.pager!!.go(Overlay.qrIdx, false)
        // These seven keys, the last a backspace, must leave exactly 12.5 in qrAmount.
        for (k in listOf("1", "2", ".", "5", "0", "7", "⌫")) key(k).performClick()
        assertEquals(12.5, Overlay.qrAmount, 0.0)
        assertTrue(Stand.shown("฿12.50"))
        // 200 dp is converted to pixels to match the overlay's QR size, because sameAs compares
        // bitmaps pixel by pixel.
        val size = (200 * Stand.app.resources.displayMetrics.density).toInt()
        val want = PromptPay.bitmap(PromptPay.payload("0812345678", 12.5), size)!!
        assertTrue(views().any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.sameAs(want) == true })
        // A code for 12.0 must not be shown, so dropping the decimal part of the amount would fail
        // here.
        val other = PromptPay.bitmap(PromptPay.payload("0812345678", 12.0), size)!!
        assertTrue(views().none { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.sameAs(other) == true })
        Overlay.pager!!.go(Overlay.mainIdx, false)
        // Leaving the QR page must reset the typed amount to 0.
        assertEquals(0.0, Overlay.qrAmount, 0.0)
    }

    @Test fun soundRateBarSavesThroughServerAndLabelFollows() {
        Overlay.ensure(Stand.app)
        Stand.waitFor { Overlay.pager != null }
        Stand.click("เสียง")
        val bar = views().filterIsInstance<SeekBar>().single()
        // Setting progress in code does not call onStopTrackingTouch, so the test calls it by hand
        // to trigger the save. Progress 9 must read as 1.5x.
        bar.progress = 9
        assertTrue(Stand.shown("ความเร็ว 1.5x"))
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // The rate is written asynchronously, so the test polls for up to ten seconds instead of
        // asserting at once.
        Stand.waitFor { p.voiceRate == 1.5f }
    }
}
