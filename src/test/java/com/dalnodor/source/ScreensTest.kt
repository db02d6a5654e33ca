/*
 * Covers the smaller screens. DeviceCheckActivity must list each Perms step and set setupDone once
 * overlay and notification access are granted. SlipScanActivity is driven through a simulated
 * image pick, once with a QR and once without. WebActivity's loaded URL, link handling, close
 * bridge and image save and share are checked. tearDown also resets Ui.visibleScreens, so the
 * overlay can appear in later tests.
 */
package com.dalnodor.source

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @After fun tearDown() { Overlay.hide(); Ui.visibleScreens = 0; Stand.waitFor { true } }

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun deviceCheckListsStepsAndSetsSetupDoneWhenRequiredPass() {
        val c = Robolectric.buildActivity(DeviceCheckActivity::class.java).setup()
        val a = c.get()
        // Each step is labelled "เปิด: " plus its title, and "พร้อมใช้งาน" must be absent before
        // anything is granted.
        for (s in Perms.STEPS) assertTrue(a.texts().contains("เปิด: ${s.title}"))
        assertFalse(a.texts().contains("พร้อมใช้งาน"))
        // Tapping the overlay step must open the system overlay-permission screen.
        a.window.decorView.all().first { it is TextView && it.text == "เปิด: แสดงทับแอปอื่น" }.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Writes the secure setting that lists enabled notification listeners, naming this app's
        // LineListener, which grants notification access as the system records it.
        Settings.Secure.putString(a.contentResolver, "enabled_notification_listeners",
            "com.dalnodor.source/com.dalnodor.source.LineListener")
        // Pause and resume make the screen check the permissions again, as on return from the
        // settings app.
        c.pause().resume()
        assertTrue(a.texts().contains("พร้อมใช้งาน"))
        assertTrue(Prefs(a).setupDone)
    }

    /**
     * pick saves the bitmap as a PNG in the cache and answers the picker with that file's uri. It
     * returns the "page" extra of the next started activity, or null when none started.
     */
    private fun pick(b: Bitmap): String? {
        val f = File(Stand.app.cacheDir, "slip.png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = Robolectric.buildActivity(SlipScanActivity::class.java).setup().get()
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.action)
        // The result goes back with the intent that was asked for, so onActivityResult passes its
        // request-code check.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Stand.waitFor { true }
        assertTrue(a.isFinishing)
        return shadowOf(a).nextStartedActivity?.getStringExtra("page")
    }

    @Test fun slipImageQrOpensSlipPageAndNoQrToasts() {
        // This text is drawn as a 400 px QR and must come back unchanged, URL-encoded after
        // slip.html?qr=.
        val qr = "0041000600000101030040220014242082547BPM049885102TH9104C2E1"
        assertEquals("slip.html?qr=" + Uri.encode(qr), pick(PromptPay.bitmap(qr, 400)!!))
        // A plain white 200×200 bitmap holds no QR, so no page opens and the latest toast must be
        // the no-QR message.
        assertNull(pick(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ไม่พบ QR"))
    }

    @Test fun webPageCloseWithSlipTodayShowsSlipSum() {
        val p = Stand.pair()
        ShadowSettings.setCanDrawOverlays(true)
        val c = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("page", "slip.html?qr=abc")).setup()
        val web = c.get().window.decorView.all().filterIsInstance<WebView>().single()
        // The page is expected at server plus "/app/" plus the page path, with the pairing token
        // after "#src=".
        assertEquals("${Stand.url}/app/slip.html?qr=abc#src=${p.token}", shadowOf(web).lastLoadedUrl)
        // Links on the same server stay in the WebView (false). Appending 0 to the URL changes the
        // port, making a different server, and that link must be taken away (true).
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "${Stand.url}/app/plans.html"))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "${Stand.url}0/app/plans.html"))
        (shadowOf(web).getJavascriptInterface("LM") as WebActivity.Bridge).close("""{"ok":true,"slipToday":{"count":2,"total":850.5}}""")
        Stand.waitFor { c.get().isFinishing }
        // Pausing takes the web screen off, after which the overlay must show today's slips as 2
        // items totalling 850.50.
        c.pause()
        Stand.waitFor { Stand.shown("ตรวจสลิปวันนี้") }
        assertTrue(Stand.shown("2 รายการ  รวม 850.50"))
    }

    @Test fun webBridgeSavesAndSharesImage() {
        Stand.pair()
        val a = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("page", "slip.html?qr=abc")).setup().get()
        val lm = shadowOf(a.window.decorView.all().filterIsInstance<WebView>().single()).getJavascriptInterface("LM") as WebActivity.Bridge
        // A 4×4 PNG is turned into a base64 data URL, the form the page's bridge calls use.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val url = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        assertTrue(lm.saveImage(url, "slip"))
        lm.shareImage(url, "slip", "สลิป")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://media/"))
    }
}
