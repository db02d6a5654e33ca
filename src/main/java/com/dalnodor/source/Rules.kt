/*
 * Holds the bank aliases, per-bank parse rules and paired accounts used to read banking
 * notifications, and rebuilds them from the JSON string in Prefs whenever that string changes.
 * Every query except the colour and name lookups calls load first, so state is refreshed lazily
 * and cheaply when the JSON is unchanged. Parsing and bank detection go to Parser with the current
 * aliases and rules. isMine, accountLabel and displayBank match a notification's account tail
 * against the digits of paired accounts.
 */
package com.dalnodor.source

import android.content.Context
import org.json.JSONObject

/** Loads rules from the JSON stored in Prefs and falls back to bundled defaults. */
object Rules {
    private val DEFAULT_ALIASES = listOf(
        "KBank Live" to "KBANK", "SCB Connect" to "SCB", "Krungthai Connext" to "KTB",
        "GSB NOW" to "GSB", "BAAC Family" to "BAAC", "Krungsri Simple" to "KMA",
        "Krungsri GURU" to "BAY", "Bualuang mBanking" to "BBL", "TMB Touch" to "TTB",
        "Thanachart Connect" to "TTB", "UOB Thailand" to "UOB",
        "Bank of China Thailand" to "BOC",
        "K PLUS" to "KBANK", "KBank" to "KBANK", "กสิกร" to "KBANK",
        "SCB" to "SCB", "ไทยพาณิชย์" to "SCB",
        "Krungthai" to "KTB", "กรุงไทย" to "KTB", "เป๋าตัง" to "KTB",
        "Bangkok Bank" to "BBL", "Bualuang" to "BBL", "กรุงเทพ" to "BBL",
        "Krungsri" to "BAY", "กรุงศรี" to "BAY",
        "ttb" to "TTB", "ทีทีบี" to "TTB",
        "GSB" to "GSB", "MyMo" to "GSB", "ออมสิน" to "GSB",
        "BAAC" to "BAAC", "ธ.ก.ส" to "BAAC",
        "UOB" to "UOB", "CIMB" to "CIMB", "LH Bank" to "LHB", "Kiatnakin" to "KKP",
    ).map { Parser.Alias(it.first, it.second) }

    /**
     * Each rule is built with the code, Thai name and bg passed by name, so every other
     * Parser.Rule parameter keeps its default.
     */
    private val DEFAULT_RULES: Map<String, Parser.Rule> = listOf(
        Triple("KBANK", "กสิกรไทย", "#06b050"),
        Triple("SCB", "ไทยพาณิชย์", "#5f2888"),
        Triple("KTB", "กรุงไทย", "#00b0f0"),
        Triple("BBL", "กรุงเทพ", "#0070c0"),
        Triple("BAY", "กรุงศรี", "#d7dc07"),
        Triple("TTB", "ทีทีบี", "#eb701b"),
        Triple("GSB", "ออมสิน", "#ff33cc"),
        Triple("BAAC", "ธ.ก.ส.", "#00359e"),
        Triple("UOB", "ยูโอบี", "#0b3d91"),
        Triple("CIMB", "ซีไอเอ็มบี", "#7e2a2a"),
        Triple("LHB", "แลนด์ แอนด์ เฮ้าส์", "#6d6e71"),
        Triple("KKP", "เกียรตินาคินภัทร", "#594f74"),
        Triple("KMA", "กรุงศรี", "#EEBB00"),
        Triple("BOC", "แห่งประเทศจีน", "#b5121b"),
        Triple("PAOTANG", "เป๋าตังเปย์", "#0a3fbf"),
        Triple("GWALLET", "G-Wallet", "#1f5fae"),
    ).associate { it.first to Parser.Rule(it.first, it.second, bg = it.third) }

    @Volatile var aliases: List<Parser.Alias> = DEFAULT_ALIASES; private set
    @Volatile var rules: Map<String, Parser.Rule> = DEFAULT_RULES; private set
    @Volatile var accounts: List<Pair<String, String>> = emptyList(); private set  // (bank, digits)
    /**
     * Built only from accounts with non-empty digits; a later duplicate digits entry overrides an
     * earlier one.
     */
    @Volatile private var numbers: Map<String, String> = emptyMap()  // digits -> display number
    /**
     * Last JSON string seen by load, compared before any parsing.
     */
    @Volatile private var cacheKey: String = ""

    fun load(ctx: Context) {
        val p = Prefs(ctx)
        val json = p.rulesJson
        // cacheKey is set before parsing, so a JSON string that fails to parse is not retried
        // until it changes.
        if (json == cacheKey) return
        cacheKey = json
        // Only aliases and rules are reset here; accounts and numbers keep their previous values.
        if (json.isEmpty()) { aliases = DEFAULT_ALIASES; rules = DEFAULT_RULES; return }
        // Any failure, including a missing required key, restores the default aliases and rules;
        // accounts and numbers keep whatever was assigned before the failure.
        try {
            val root = JSONObject(json)
            val aArr = root.getJSONArray("aliases")
            val als = (0 until aArr.length()).map { val o = aArr.getJSONObject(it); Parser.Alias(o.getString("pattern"), o.getString("bank")) }
            val rArr = root.getJSONArray("rules")
            // associate keys by bank, so a duplicated bank keeps its last entry.
            val rl = (0 until rArr.length()).map { rArr.getJSONObject(it) }.associate {
                it.getString("bank") to Parser.Rule(
                    it.getString("bank"),
                    it.optString("name_th", it.getString("bank")),
                    opt(it, "amount_re"),
                    opt(it, "acct_re"),
                    opt(it, "income_words"),
                    opt(it, "skip_words"),
                    opt(it, "bg_color"),
                    opt(it, "bd_color"),
                )
            }
            // With an empty alias list, the previous aliases and rules stay in place, not the
            // defaults, while accounts are still replaced.
            if (als.isNotEmpty()) { aliases = als; rules = rl }
            // "accounts" is optional; without it the list becomes empty, which isMine treats as
            // accepting every slip. For numbers, {"digits":"1234","mask":"","number":""} maps
            // "1234" to "1234".
            val accArr = root.optJSONArray("accounts")
            // an account with empty digits covers any number of its bank
            accounts = accArr?.let { (0 until it.length()).map { i -> it.getJSONObject(i).let { o -> o.getString("bank") to o.optString("digits", "") } } } ?: emptyList()
            // display number: mask, else number, else the digits themselves
            numbers = accArr?.let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .filter { it.optString("digits").isNotEmpty() }
                    .associate { it.optString("digits") to (it.optString("mask").ifEmpty { it.optString("number").ifEmpty { it.optString("digits") } }) }
            } ?: emptyMap()
        } catch (_: Exception) { aliases = DEFAULT_ALIASES; rules = DEFAULT_RULES }
    }

    // Missing, null or blank values count as absent.
    private fun opt(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }

    /** True if this app title is recognised as a banking app. */
    fun isBankChat(ctx: Context, title: String): Boolean {
        load(ctx)
        return Parser.findBank(title, aliases) != null
    }

    /** Parses a notification with the current rules. */
    fun parse(ctx: Context, sender: String, text: String): Parser.Result {
        load(ctx)
        return Parser.parse(sender, text, aliases, rules)
    }

    // KMA and BAY are one family — treat as equal for matching.
    private fun key(b: String) = if (b == "KMA") "BAY" else b

    /** Is this slip for one of the paired accounts? */
    fun isMine(ctx: Context, bank: String, tail: String?): Boolean {
        load(ctx)
        if (accounts.isEmpty()) return true // no paired accounts → accept everything
        // Counts labelled accounts of any bank whose digits contain the tail. With accounts
        // [(SCB,"1234567")], bank BAY and tail "4567", mine is empty and the count is 1, so the
        // slip is accepted.
        val labeledCount = if (tail != null) accounts.count { it.second.isNotEmpty() && it.second.contains(tail) } else 0
        // key lets a KMA slip match a BAY account and the reverse.
        val mine = accounts.filter { key(it.first) == key(bank) }
        if (mine.isEmpty()) return labeledCount == 1   // bank not paired: only if exactly one paired number matches the tail
        // A labelled account that contains the tail is checked before the feeder rule.
        if (tail != null) {
            val exact = mine.filter { it.second.isNotEmpty() }   // an exact match disambiguates a feeder
            if (exact.any { it.second.contains(tail) }) return true
            if (mine.any { it.second.isEmpty() }) return true     // a feeder covers any number
            return labeledCount == 1                               // only if exactly one paired number matches the tail
        }
        return true                              // bank paired, no tail — accept
    }

    /** Display number of the account whose digits contain the tail, "X-<tail>" if none, "-" without a tail. */
    fun accountLabel(ctx: Context, tail: String?): String {
        // Returns before load, so no Prefs read happens without a tail.
        if (tail.isNullOrEmpty()) return "-"
        load(ctx)
        // associate keeps insertion order, so the first account in JSON order whose digits contain
        // the tail wins. Tail "789" with no match gives "X-789".
        return numbers.entries.firstOrNull { it.key.contains(tail) }?.value ?: "X-$tail"
    }

    /** Shows the given bank, unless the tail matches exactly one paired account of other banks;
     *  then that account's bank is shown. */
    fun displayBank(ctx: Context, bank: String, tail: String?): String {
        load(ctx)
        if (tail.isNullOrEmpty()) return bank
        val matches = accounts.filter { it.second.isNotEmpty() && it.second.contains(tail) }
        // For bank SCB, tail "555" and accounts [(KBANK,"1112555")], no match is in SCB's family
        // and there is one match, so KBANK is shown. Two matches from other banks leave SCB.
        if (matches.any { key(it.first) == key(bank) }) return bank
        return if (matches.size == 1) matches[0].first else bank
    }

    /**
     * The colour and name lookups read the current rules without calling load, and an unknown code
     * falls back to the given value.
     */
    fun bankBd(bank: String): String = rules[bank]?.bd ?: "#000000"

    fun bankName(bank: String): String = rules[bank]?.nameTh ?: bank

    fun bankBg(bank: String): String = rules[bank]?.bg ?: "#5f2888"
}
