/*
 * Classifies one bank notification from its sender and text, and returns a status, a bank key, an
 * amount and a four-digit account tail. parse collapses whitespace and then maps the sender to a
 * bank through the longest alias. It rejects texts that contain a skip word or lack an income
 * word. The earliest income word then anchors the amount search. Optional per-bank regexes in Rule
 * are tried before the generic findAmount and findAcct heuristics. speakText formats a parsed
 * amount into a spoken sentence. The object holds no mutable state, and its regexes are compiled
 * once.
 */
package com.dalnodor.source

import java.util.Locale

/**
 * ตรรกะแยกข้อความแจ้งเตือน: ธนาคาร, ยอดเงิน, เลขบัญชีแบบปิดบัง
 */
object Parser {

    /** sender pattern → bank key */
    data class Alias(val pattern: String, val bank: String)

    /** per-bank rule */
    data class Rule(
        val bank: String, val nameTh: String,
        val amountRe: String? = null, val acctRe: String? = null,
        val incomeWords: String? = null, val skipWords: String? = null,
        val bg: String? = null, val bd: String? = null
    )

    /** parse result */
    data class Result(
        val status: String,          // ok | skip | unknown_bank | no_amount
        val bank: String? = null,    // bank key
        val amount: Double = 0.0,
        val acctTail: String? = null,// 4 ท้ายบัญชี
        val reason: String = ""
    )

    /**
     * Default word lists, used only when a Rule's pipe-separated list is missing or holds no
     * non-blank entry.
     */
    private val INCOME = listOf("เงินเข้า","รับเงิน","รับโอน","รับเงินโอน","ได้รับเงิน","โอนเข้า","เงินโอนเข้า","received","incoming","money in")
    private val SKIP = listOf("เงินออก","โอนออก","ถอนเงิน","การถอน","รายการโอน/ถอน","ชำระ","จ่ายบิล","ขอบคุณที่ใช้บัตร","ใช้จ่าย","หักบัญชี","otp","withdraw","payment to","transfer out","หักเงิน","ค่าธรรมเนียม","เงินคืน","cashback","สูงสุด","สมัคร","ดอกเบี้ย","คลิก","สินเชื่อ","โปรโมชั่น","ส่วนลด","ฟีเจอร์","%","ปิดปรับปรุง","ปรับปรุงระบบ","งดให้บริการ","ระงับการให้บริการ","ขออภัยในความไม่สะดวก","ขอแจ้ง","ประกาศ")
    private val CI = setOf(RegexOption.IGNORE_CASE)
    /**
     * parse blanks these matches with the same number of spaces, so an in/out phrase never counts
     * as income and the positions of the remaining text do not shift.
     */
    private val NOT_INCOME = Regex("""เงินเข้า\s*[-–/]?\s*ออก""")
    private val TIME_AFTER = Regex("""^\s*(น\.|น\s|น$|นาฬิกา|hrs?\b|am\b|pm\b)""", CI)
    private val TIME_BEFORE = Regex("""(เวลา|ตั้งแต่|ถึง|จนถึง|ถึงเวลา)\s*$""", CI)
    private val BALANCE = Regex("""(คงเหลือ|ยอดเงินคงเหลือ|ใช้ได้|available|balance|bal\.?)\s*[:：]?\s*$""", CI)
    /**
     * Group 1 is the integer part, either comma-grouped or plain, and group 2 holds one or two
     * decimals. For "1,500.00 บาท", group 1 is "1,500" and group 2 is "00".
     */
    private val NUM = Regex("""(\d{1,3}(?:,\d{3})+|\d+)(?:\.(\d{1,2}))?(?=\s*(บาท|บ\.|thb|฿|\.|\s|$|[^\d.,/:-]))""", CI)
    private val UNIT = Regex("""^\s*(บาท|บ\.|thb|฿)""", CI)
    /**
     * Matches a token of four or more characters made of digits, x, *, • and -. It must contain at
     * least one mask character and at least three digits, so "xxx-x-x1234-x" matches and "12-34"
     * does not.
     */
    private val MASKED = Regex("""(?=[\dxX*•-]*[xX*•])(?=(?:[^\d\s]*\d){3})[xX*•\d][\dxX*•-]{3,}""")
    private val ACCT_ANCHORS = listOf("เข้าบัญชี","เข้า บช","เข้าบช","มีเงินเข้า","บช.","บช","บ/ช","to acc","account")
    private val ACCT_CUT = Regex("""คงเหลือ|ใช้ได้|วันที่|เมื่อ|จำนวน|balance""", CI)

    /**
     * For "a| |b" this returns [a, b]; for null, "" or "|" it returns base.
     */
    private fun words(custom: String?, base: List<String>): List<String> {
        val w = (custom ?: "").split("|").map { it.trim() }.filter { it.isNotEmpty() }
        return if (w.isNotEmpty()) w else base
    }

    /**
     * Matching is a case-insensitive substring test. The longest pattern wins, and on equal length
     * the earlier alias is kept.
     */
    fun findBank(sender: String, aliases: List<Alias>): String? {
        val s = sender.lowercase()
        var best: Alias? = null
        for (a in aliases) {
            val p = a.pattern.lowercase()
            if (p.isNotEmpty() && s.contains(p) && (best == null || p.length > best.pattern.length)) best = a
        }
        return best?.bank
    }

    /**
     * Unparsable text gives 0.0, which callers treat as no amount.
     */
    private fun toNum(s: String): Double = s.replace(",", "").toDoubleOrNull() ?: 0.0

    /** คัดยอดทำรายการ ไม่กินหมายเลขบัตร/เวลา/คงเหลือ */
    fun findAmount(text: String, incomeAt: Int): Double? {
        // A candidate amount, with its start index in text.
        data class C(val at: Int, val v: Double)

        val cand = ArrayList<C>()
        for (m in NUM.findAll(text)) {
            val at = m.range.first
            val end = m.range.last + 1
            /**
             * A balance label within the 25 characters before the number means it is a balance,
             * not the transaction amount.
             */
            val before = text.substring(maxOf(0, at - 25), at)
            if (BALANCE.containsMatchIn(before)) continue
            val prev = if (at > 0) text[at - 1] else ' '
            val nxt = if (end < text.length) text[end] else ' '
            /**
             * A neighbouring slash, colon, x, * or - marks a date, time, masked card or range.
             */
            if (prev in "/:xX*-") continue
            if (nxt in "/:") continue
            val dec = m.groups[2] != null
            val hasUnit = UNIT.containsMatchIn(text.substring(end, minOf(text.length, end + 6)))
            /**
             * A bare integer with no unit is never taken.
             */
            if (!dec && !hasUnit) continue
            if (!hasUnit) {
                val after = text.substring(end, minOf(text.length, end + 10))
                if (TIME_AFTER.containsMatchIn(after)) continue
                val beforeS = text.substring(maxOf(0, at - 12), at)
                if (TIME_BEFORE.containsMatchIn(beforeS)) continue
            }
            /**
             * A number with no unit counts only at or after the income word.
             */
            if (!hasUnit && at < incomeAt) continue
            val value = toNum(m.groupValues[1] + if (dec) "." + m.groupValues[2] else "")
            if (value > 0 && value < 1e8) cand.add(C(at, value))
        }
        if (cand.isEmpty()) return null
        // Prefers the first candidate at or after incomeAt. In "คงเหลือ 9.00 ... เงินเข้า 500.00",
        // the first number is dropped as a balance, so 500.0 is returned.
        val pick = cand.firstOrNull { it.at >= incomeAt } ?: cand[0]
        return pick.v
    }

    private fun tail4(tok: String): String? {
        val d = tok.filter { it.isDigit() }
        // "xx123" gives "123", "x123456" gives "3456", and "xx12" gives null.
        return if (d.length >= 3) d.takeLast(4) else null
    }

    /** 4 ท้ายเลขบัญชี */
    fun findAcct(text: String): String? {
        val low = text.lowercase()
        // Anchors are tried in list order. Each anchor is scanned over at most 90 characters, cut
        // at a balance or date label. If no anchor yields a masked token, the first one in the
        // whole text is used.
        for (a in ACCT_ANCHORS) {
            var idx = 0
            while (true) {
                val i = low.indexOf(a, idx)
                if (i < 0) break
                idx = i + a.length
                var seg = text.substring(idx, minOf(text.length, idx + 90))
                val cut = ACCT_CUT.find(seg)
                if (cut != null) seg = seg.substring(0, cut.range.first)
                val m = MASKED.find(seg)
                if (m != null) return tail4(m.value)
            }
        }
        val m = MASKED.find(text)
        return if (m != null) tail4(m.value) else null
    }

    /** main */
    fun parse(sender: String, text: String, aliases: List<Alias>, rules: Map<String, Rule>): Result {
        // Runs of spaces, non-breaking spaces and zero-width spaces become one space, so the
        // window offsets in findAmount see single spaces.
        val t = text.replace(Regex("[\\s\\u00A0\\u2000-\\u200B\\u3000\\uFEFF]+"), " ").trim()

        val bank = findBank(sender, aliases)
            ?: return Result("unknown_bank", reason = "ชื่อผู้ส่งไม่ตรงกับธนาคารที่ตั้งไว้")

        val r = rules[bank]
        val low = t.lowercase().replace(NOT_INCOME) { " ".repeat(it.value.length) }
        // Skip words are checked first, so a skip word rejects the text even if an income word is
        // present.
        for (w in words(r?.skipWords, SKIP)) {
            if (low.contains(w.lowercase()))
                return Result("skip", bank, reason = "ไม่ใช่เงินเข้า (มีคำว่า \"$w\")")
        }
        var incomeAt = -1
        for (w in words(r?.incomeWords, INCOME)) {
            val i = low.indexOf(w.lowercase())
            if (i >= 0 && (incomeAt < 0 || i < incomeAt)) incomeAt = i
        }
        if (incomeAt < 0) return Result("skip", bank, reason = "ไม่มีคำที่บอกว่าเงินเข้า")

        var amount: Double? = null
        // The amount is taken from the rule's capture group 1. An invalid pattern, a missing group
        // or a non-positive value falls back to findAmount.
        if (!r?.amountRe.isNullOrBlank()) {
            amount = try {
                Regex(r!!.amountRe!!, CI).find(t)?.groups?.get(1)?.value?.let { toNum(it) }
            } catch (_: Exception) { null }
        }
        if (amount == null || amount <= 0) amount = findAmount(t, incomeAt)
        if (amount == null) return Result("no_amount", bank, reason = "หายอดเงินในข้อความไม่เจอ")

        var acctTail: String? = null
        if (!r?.acctRe.isNullOrBlank()) {
            acctTail = try {
                // Keeps the last four digits of group 1. A group with no digits falls back to
                // findAcct.
                Regex(r!!.acctRe!!, CI).find(t)?.groups?.get(1)?.value?.let { tk ->
                    tk.filter { it.isDigit() }.takeLast(4).ifEmpty { null }
                }
            } catch (_: Exception) { null }
        }
        if (acctTail == null) acctTail = findAcct(t)

        // Rounds to two decimals, so 1234.567 becomes 1234.57.
        return Result("ok", bank, Math.round(amount * 100) / 100.0, acctTail)
    }

    /** ยอดเป็นข้อความตัวเลข (ไม่มีทศนิยมถ้าเป็นจำนวนเต็ม) */
    fun amountWords(a: Double): String =
        if (a == Math.floor(a)) a.toLong().toString() else String.format(Locale.US, "%.2f", a)

    /** ประกอบข้อความพูดจาก template ({amount}, {bank}) ยาวไม่เกิน 120 ตัวอักษร */
    fun speakText(tpl: String, amount: Double, bankTh: String): String {
        // amountWords renders 1500.0 as "1500" and 1500.5 as "1500.50". A blank template uses the
        // built-in one.
        val x = tpl.ifBlank { "ชำระเงิน จำนวน {amount} บาท" }
            .replace("{amount}", amountWords(amount))
            .replace("{bank}", bankTh)
        // The limit applies after substitution, so a long bank name can cut off the end of the
        // text.
        return x.take(120)
    }
}
