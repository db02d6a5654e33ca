/*
 * Checks Rules against notification texts and pairing data. With an empty rules JSON, parse must
 * take the income amount and refuse outgoing or mixed wording, a text with no amount and an
 * unknown sender. With rules JSON listing paired accounts, isMine, displayBank and accountLabel
 * decide by account digits. Broken JSON flips isBankChat's answer for K PLUS.
 */
package com.dalnodor.source

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = Stand.app

    @Test fun parseTakesIncomeAmountAndRefusesTheRest() {
        Prefs(ctx).rulesJson = ""
        // A balance and a time come before the income here, and the amount taken must be the
        // 500.00 after the income word.
        val r = Rules.parse(ctx, "K PLUS", "คงเหลือ 9.00 บาท เวลา 10.30 น. เงินเข้า 500.00 บาท")
        assertEquals("ok", r.status)
        assertEquals(500.0, r.amount, 0.0)
        assertEquals("skip", Rules.parse(ctx, "K PLUS", "รับเงินโอน แล้วโอนออก 200.00 บาท").status)
        assertEquals("skip", Rules.parse(ctx, "K PLUS", "ยอดเงินเข้า-ออก 200.00 บาท").status)
        assertEquals("no_amount", Rules.parse(ctx, "K PLUS", "เงินเข้า บัญชีของคุณ").status)
        assertEquals("unknown_bank", Rules.parse(ctx, "Somchai", "เงินเข้า 50.00 บาท").status)
        assertFalse(Rules.isBankChat(ctx, "Somchai"))
    }

    @Test fun pairedAccountsDecideWhoseMoneyItIs() {
        // SCB is paired with empty digits.
        val acc = JSONArray().put(JSONObject().put("bank", "KBANK").put("digits", "1234567").put("mask", "xxx-x-x4567-x"))
            .put(JSONObject().put("bank", "SCB").put("digits", ""))
        Prefs(ctx).rulesJson = JSONObject().put("aliases", JSONArray().put(JSONObject().put("pattern", "KBank Live").put("bank", "KBANK")))
            .put("rules", JSONArray().put(JSONObject().put("bank", "KBANK").put("name_th", "กสิกรไทย"))).put("accounts", acc).toString()
        assertTrue(Rules.isMine(ctx, "KBANK", "4567"))
        assertFalse(Rules.isMine(ctx, "KBANK", "9999"))
        // SCB, with empty digits, accepts any account. KTB is not paired and refuses 9999, but
        // 4567 matches KBANK's digits, so it counts and displayBank reports KBANK.
        assertTrue(Rules.isMine(ctx, "SCB", "9999"))
        assertFalse(Rules.isMine(ctx, "KTB", "9999"))
        assertTrue(Rules.isMine(ctx, "KTB", "4567"))
        assertEquals("KBANK", Rules.displayBank(ctx, "KTB", "4567"))
        assertEquals("xxx-x-x4567-x", Rules.accountLabel(ctx, "4567"))
        // An account with no paired mask is labelled "X-" plus its digits.
        assertEquals("X-9999", Rules.accountLabel(ctx, "9999"))
        assertFalse(Rules.isBankChat(ctx, "K PLUS"))

        Prefs(ctx).rulesJson = "{broken"
        // With valid rules listing only the KBank Live alias, K PLUS is not a bank chat, but once
        // the JSON is broken it counts as one again.
        assertTrue(Rules.isBankChat(ctx, "K PLUS"))
    }
}
