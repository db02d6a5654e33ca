/*
 * Runs server requests through Sender.http on a new thread and copies fields of the login, /me and
 * list responses into Prefs. call and callBg return the result on the main thread, and call drops
 * it if the screen has finished. login saves the token and then runs Sender.loadRulesNow and
 * refreshMe on that same worker thread before its callback fires. refreshMe, applyPlan, applySound
 * and refreshList call Sender.http directly and wait for its result, so they belong on a worker
 * thread, as login uses refreshMe.
 */
package com.dalnodor.source

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

object Api {

    /** Call the server off the UI thread, deliver the result back on the UI thread
     *  — but ONLY if the screen is still alive, so a finished Activity never gets
     *  the callback. */
    fun call(
        a: Activity,
        method: String,
        path: String,
        body: JSONObject? = null,
        done: (Sender.Res) -> Unit
    ) {
        Thread {
            val r = Sender.http(method, path, body)
            // isFinishing is read on the UI thread when the result arrives, so a screen that
            // finished during the request silently gets no callback.
            a.runOnUiThread { if (!a.isFinishing) done(r) }
        }.start()
    }

    /** Like [call], but the callback needs no dead-screen guard and takes no
     *  Activity. The result is posted to the main looper. */
    fun callBg(
        method: String,
        path: String,
        body: JSONObject? = null,
        done: (Sender.Res) -> Unit
    ) {
        // The Handler is bound to the main looper rather than the caller's thread, so callBg can
        // be started from any thread.
        val h = Handler(Looper.getMainLooper())
        Thread {
            val r = Sender.http(method, path, body)
            h.post { done(r) }
        }.start()
    }

    /** Thai message for a failed call. */
    fun err(r: Sender.Res): String = when {
        // Code 0 is read as no connection; otherwise server error text wins over the generic
        // message with the code.
        r.code == 0 -> "ต่ออินเทอร์เน็ตไม่ได้ ตรวจสอบ Wi-Fi แล้วลองใหม่"
        r.error.isNotEmpty() -> r.error
        else -> "เกิดข้อผิดพลาด (รหัส ${r.code})"
    }

    /**
     * trim drops the stray space when a field is empty; take(60) caps the length.
     */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)

    /** Login / register and store the token. */
    fun login(
        a: Activity,
        register: Boolean,
        username: String,
        password: String,
        name: String,
        done: (Sender.Res) -> Unit
    ) {
        val p = Prefs(a)
        val body = JSONObject()
            .put("username", username).put("password", password).put("name", name)
            .put("deviceId", p.deviceId).put("deviceName", deviceName())
            .put("version", BuildConfigCompat.version(a))
        Thread {
            val r = Sender.http("POST", if (register) "/api/my/register" else "/api/my/login", body, false)
            // Only a 200 with parsed JSON writes prefs; on any failure the prefs stay unchanged
            // and done still gets r.
            r.json?.takeIf { r.code == 200 }?.let {
                p.token = it.optString("token")
                p.shopName = it.optString("shop")
                p.username = it.optString("username")
                p.revoked = false
                p.lastError = ""
                // These run after the token is saved and on this worker thread, so done waits for
                // both.
                Sender.loadRulesNow()
                refreshMe(a)
            }
            // Unlike call, done runs even if the Activity is finishing.
            a.runOnUiThread { done(r) }
        }.start()
    }

    /** Refresh /me (entitlement, sound, trial eligibility, shop). Off-thread call. */
    fun refreshMe(ctx: Context): JSONObject? {
        val r = Sender.http("GET", "/api/my/me", null)
        // Returns null when the body is not JSON or the status is not 200, and nothing is saved.
        val j = r.json ?: return null
        if (r.code != 200) return null
        applySound(ctx, j.optJSONObject("sound"), j.optBoolean("tts"))
        val p = Prefs(ctx)
        applyPlan(ctx, j)
        // Whether the user must change the password.
        p.mustChange = j.optBoolean("mustChange")
        // Cache the pp number and name.
        j.optJSONObject("pp")?.let { pp ->
            p.ppNumber = pp.optString("number"); p.ppName = pp.optString("name")
        }
        // Slip checks left and the total quota.
        j.optJSONObject("slip")?.let { s -> p.slipLeft = s.optInt("left"); p.slipQuota = s.optInt("quota") }
        // Keep the shop name current.
        j.optJSONObject("shop")?.let {
            p.shopName = it.optString("name")
            // Remaining subscription days, only when the server sends them.
            if (!it.isNull("remainingDays")) p.remainingDays = it.optInt("remainingDays")
        }
        return j
    }

    /** Apply plan features for the phone to enforce. Returns true when the plan
     *  tier/state changed. */
    fun applyPlan(ctx: Context, j: JSONObject): Boolean {
        val p = Prefs(ctx)
        // Tier and plan are joined before and after, so "free|basic" becoming "pro|basic" returns
        // true.
        val before = p.tier + "|" + p.plan
        // Missing keys keep the current values.
        p.plan = j.optString("plan", p.plan)
        p.tier = j.optString("tier", p.tier)
        // Int.MIN_VALUE marks that the server sent no day count.
        p.planDays = if (j.isNull("days") || !j.has("days")) Int.MIN_VALUE else j.optInt("days")
        j.optJSONObject("limits")?.let { p.limitsJson = it.toString() }
        // Absent canTrial is stored as false.
        p.canTrial = j.optBoolean("canTrial")
        return before != (p.tier + "|" + p.plan)
    }

    /** Persist sound settings into prefs. */
    fun applySound(ctx: Context, s: JSONObject?, tts: Boolean? = null) {
        s ?: return
        val p = Prefs(ctx)
        // Defaults are mode 2, bell on and rate 1.0; parts ["a","b"] are stored as "a|b", and
        // missing parts as an empty string.
        p.soundMode = s.optInt("mode", 2)
        p.soundBell = s.optBoolean("bell", true)
        val arr = s.optJSONArray("parts") ?: JSONArray()
        p.soundParts = (0 until arr.length()).joinToString("|") { arr.getString(it) }
        p.voiceRate = s.optDouble("rate", 1.0).toFloat()
        p.voice = s.optString("voice", p.voice)
        // serverTts changes only when a value is passed.
        if (tts != null) p.serverTts = tts
    }

    /** Pull the recent list the server keeps. */
    fun refreshList(ctx: Context) {
        val r = Sender.http("GET", "/api/my/list", null)
        // With no JSON or no list the stored list is kept.
        val arr = r.json?.optJSONArray("list") ?: return
        val items = JSONArray()
        // At most 60 items are kept, with acctTail saved under "acct".
        for (i in 0 until minOf(arr.length(), 60)) {
            val x = arr.getJSONObject(i)
            items.put(
                JSONObject()
                    .put("bank", x.optString("bank"))
                    .put("bankTh", x.optString("bankTh"))
                    .put("amount", x.optDouble("amount"))
                    .put("acct", x.optString("acctTail"))
                    .put("at", x.optLong("at"))
                    .put("bg", x.optString("bg"))
                    .put("bd", x.optString("bd"))
            )
        }
        Prefs(ctx).listJson = items.toString()
    }
}
