/*
 * Feeds bank notifications to LineListener as if LINE had posted them and checks the results. An
 * incoming payment must be listed once, spoken, shown on the overlay and recorded as last seen.
 * Outgoing money must change nothing, and Speaker must follow soundMode and speakOn. spoken reads
 * the last sentence given to Robolectric's TextToSpeech shadow.
 */
package com.dalnodor.source

import android.app.Notification
import android.service.notification.StatusBarNotification
import android.os.Process
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @After fun tearDown() { Overlay.hide(); Stand.waitFor { true } }

    /**
     * By default a notification is built from the title and text; post returns it so the same
     * object can be posted again.
     */
    private fun post(l: LineListener, title: String, text: String, n: Notification =
        Notification.Builder(l, "c").setContentTitle(title).setContentText(text).build()): Notification {
        // LINE's package is used as both package and op package, so the listener sees the
        // notification as LINE's.
        l.onNotificationPosted(StatusBarNotification(LineListener.LINE, LineListener.LINE, 1, null,
            Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()))
        return n
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test fun incomeIsSpokenShownAndReported() {
        val p = Stand.pair()
        Sender.loadRulesNow()
        ShadowSettings.setCanDrawOverlays(true)
        val l = Robolectric.buildService(LineListener::class.java).create().get()
        val text = "เงินเข้า 1,500.00 บาท เข้าบัญชี xxx-x-x1234-x คงเหลือ 9,000.00 บาท"
        // The same notification is posted twice; the title and text arguments are unused because n
        // is given. The list must still hold one entry.
        post(l, "", "", post(l, "KBank Live", text))
        Stand.waitFor { JSONArray(p.listJson).length() > 0 }
        val list = JSONArray(p.listJson)
        assertEquals(1, list.length())
        assertEquals(1500.0, list.getJSONObject(0).getDouble("amount"), 0.0)
        assertEquals("1234", list.getJSONObject(0).getString("acct"))
        // The amount is expected to be spoken without its .00.
        assertEquals("1500 บาท", spoken())
        assertTrue(Stand.shown("เงินเข้า"))
        assertTrue(Stand.shown("฿1,500.00"))
        // lastSeenText is the title and text joined by ": ".
        assertEquals("KBank Live: $text", p.lastSeenText)
        assertTrue(p.lastOk > 0)
    }

    @Test fun outgoingMoneyIsNotSpoken() {
        val p = Stand.pair()
        val l = Robolectric.buildService(LineListener::class.java).create().get()
        post(l, "KBank Live", "เงินออก 300.00 บาท จากบัญชี xxx-x-x1234-x")
        Stand.waitFor { true }
        assertNull(spoken())
        assertEquals("[]", p.listJson)
    }

    @Test fun speakerFollowsSoundModeAndSpeakOn() {
        val p = Prefs(Stand.app)
        p.soundBell = false
        // With the bell off, say speaks at once instead of after the bell finishes. soundMode 1
        // picks the first part of soundParts.
        p.soundMode = 1
        Speaker.sayTest()
        assertEquals("ชำระเงิน 1250 บาท", spoken())
        p.speakOn = false
        Speaker.say(20.5, "กสิกรไทย")
        // With speakOn false, say returns before speaking, so the last spoken text is still the
        // test sentence.
        assertEquals("ชำระเงิน 1250 บาท", spoken())
    }
}
