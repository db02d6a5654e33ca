/*
 * Wraps the private preferences file "letme" and exposes each stored value as a property that
 * reads its key, with a default, on every access, and writes through `apply`, which saves
 * asynchronously. Nothing is cached, so every instance sees the same values. A few setters
 * normalise input: `server` is trimmed, and `loudBoost` and `watchdogSec` are clamped. Some values
 * are derived rather than stored: `paid`, `fullScreen`, `lim`, `historyRows` and `paired`.
 * `unpair` clears only the pairing-related keys and leaves settings and `deviceId` in place.
 */
package com.dalnodor.source

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

// เก็บค่าทั้งหมดของเครื่อง (token, ตั้งค่า) — อันตรธานเมื่อถอนแอป
class Prefs(ctx: Context) {
    /**
     * The string keys used below are the stored names, so renaming one silently drops the value
     * already saved under it.
     */
    private val p = ctx.getSharedPreferences("letme", Context.MODE_PRIVATE)

    var server: String
        get() { var s = p.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
            if (s.isEmpty()) s = DEFAULT_SERVER; return s }
        set(v) = p.edit().putString("server", v.trim().trimEnd('/')).apply()

    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) = p.edit().putString("token", v).apply()

    var shopName: String
        get() = p.getString("shop", "") ?: ""
        set(v) = p.edit().putString("shop", v).apply()

    var username: String
        get() = p.getString("user", "") ?: ""
        set(v) = p.edit().putString("user", v).apply()

    var sourceName: String
        get() = p.getString("source", "") ?: ""
        set(v) = p.edit().putString("source", v).apply()

    // สร้าง deviceId ครั้งเดียวแล้วจำไว้
    val deviceId: String
        get() {
            // Created lazily on the first read and persisted, so later reads return the same id;
            // `unpair` does not remove it.
            var d = p.getString("devId", "") ?: ""
            // The new id is returned at once, while `apply` writes it in the background.
            if (d.isEmpty()) { d = UUID.randomUUID().toString(); p.edit().putString("devId", d).apply() }
            return d
        }

    // กฎ (เก็บเป็น JSON)
    var rulesJson: String
        get() = p.getString("rules", "") ?: ""
        set(v) = p.edit().putString("rules", v).apply()
    var rulesVersion: String
        get() = p.getString("rulesVer", "") ?: ""
        set(v) = p.edit().putString("rulesVer", v).apply()

    var speakOn: Boolean
        get() = p.getBoolean("speak", true)
        set(v) = p.edit().putBoolean("speak", v).apply()

    // โหมดเสียง (ค่าเริ่มต้น 2)
    var soundMode: Int
        get() = p.getInt("sMode", 2)
        set(v) = p.edit().putInt("sMode", v).apply()
    // เปิดเสียงกริ่ง
    var soundBell: Boolean
        get() = p.getBoolean("sBell", true)
        set(v) = p.edit().putBoolean("sBell", v).apply()
    // คำพูด คั่นด้วย | ใช้ {a} แทนจำนวนเงิน
    var soundParts: String
        get() = p.getString("sParts", "ชำระเงิน {a} บาท|{a} บาท") ?: "ชำระเงิน {a} บาท|{a} บาท"
        set(v) = p.edit().putString("sParts", v).apply()

    // เสียงดังเพิ่ม 0-3 — ค่าเริ่มต้น 2
    var loudBoost: Int
        get() = p.getInt("loud", 2)
        set(v) = p.edit().putInt("loud", v.coerceIn(0, 3)).apply()
    // ความเร็วพูด ค่าเริ่มต้น 1.0
    var voiceRate: Float
        get() = p.getFloat("sRate", 1.0f)
        set(v) = p.edit().putFloat("sRate", v).apply()
    // ชื่อเสียงพูด เช่น th-TH-Standard-A
    var voice: String
        get() = p.getString("sVoice", "th-TH-Standard-A") ?: "th-TH-Standard-A"
        set(v) = p.edit().putString("sVoice", v).apply()
    // ใช้เสียงจากเซิร์ฟเวอร์ — ค่าเริ่มต้นปิด
    var serverTts: Boolean
        get() = p.getBoolean("sTts", false)
        set(v) = p.edit().putBoolean("sTts", v).apply()

    // แพ็กเกจ — ค่าเริ่มต้น "paid"; ถือว่าจ่ายแล้วเมื่อไม่ใช่ "free"
    var plan: String
        get() = p.getString("plan", "paid") ?: "paid"
        set(v) = p.edit().putString("plan", v).apply()
    /**
     * Any plan value other than exactly "free" counts as paid, e.g. "basic" or the default "paid".
     */
    val paid: Boolean get() = plan != "free"
    var ppNumber: String get() = p.getString("ppNum", "") ?: ""; set(v) = p.edit().putString("ppNum", v).apply()
    var ppName: String get() = p.getString("ppName", "") ?: ""; set(v) = p.edit().putString("ppName", v).apply()

    // tier: ค่าเริ่มต้น "free"
    // planDays: Int.MIN_VALUE = ยังไม่มีค่า
    // limits JSON: ค่าจำกัดตามแพ็กเกจ
    var tier: String get() = p.getString("tier", "free") ?: "free"
        set(v) = p.edit().putString("tier", v).apply()
    var planDays: Int get() = p.getInt("pDays", Int.MIN_VALUE)
        set(v) = p.edit().putInt("pDays", v).apply()
    var limitsJson: String get() = p.getString("limits", "{}") ?: "{}"
        set(v) = p.edit().putString("limits", v).apply()
    /**
     * Parses `limitsJson` on every call; a missing key, a non-boolean value or unparsable JSON all
     * yield false.
     */
    fun lim(k: String) = try { JSONObject(limitsJson).optBoolean(k) } catch (_: Exception) { false }
    /**
     * Defaults to 10 rows both when "history" is missing and when the JSON cannot be parsed.
     */
    val historyRows get() = try { JSONObject(limitsJson).optInt("history", 10) } catch (_: Exception) { 10 }
    var canTrial: Boolean get() = p.getBoolean("canTrial", false)
        set(v) = p.edit().putBoolean("canTrial", v).apply()
    var mustChange: Boolean get() = p.getBoolean("mustChange", false)
        set(v) = p.edit().putBoolean("mustChange", v).apply()

    // อัปเดตเวอร์ชัน: `updSnoozeUntil` = epoch ms ที่ "เลื่อน" ไว้ (0 = ไม่ได้เลื่อน); `updSnoozeCode` = versionCode ที่เลื่อน
    var updSnoozeUntil: Long get() = p.getLong("updSnooze", 0L)
        set(v) = p.edit().putLong("updSnooze", v).apply()
    var updSnoozeCode: Int get() = p.getInt("updSnoozeCode", 0)
        set(v) = p.edit().putInt("updSnoozeCode", v).apply()

    var checkShown: Boolean get() = p.getBoolean("checkShown", false)
        set(v) = p.edit().putBoolean("checkShown", v).apply()

    // ตำแหน่งการ์ดจิ๋ว (สัดส่วนของจอ)
    var miniX: Float get() = p.getFloat("miniX", 0.8f)
        set(v) = p.edit().putFloat("miniX", v).apply()
    var miniY: Float get() = p.getFloat("miniY", 0.56f)
        set(v) = p.edit().putFloat("miniY", v).apply()

    var slipLeft: Int get() = p.getInt("slipLeft", 0)
        set(v) = p.edit().putInt("slipLeft", v).apply()
    var slipQuota: Int get() = p.getInt("slipQuota", 0)
        set(v) = p.edit().putInt("slipQuota", v).apply()

    // ผู้ใช้ปิดการ์ดเอง
    var userClosed: Boolean get() = p.getBoolean("closed", false)
        set(v) = p.edit().putBoolean("closed", v).apply()

    // ผู้ใช้เปิด/ปิดป้อมลอยเอง
    var overlayOn: Boolean get() = p.getBoolean("overlay", true)
        set(v) = p.edit().putBoolean("overlay", v).apply()

    // การ์ดเต็มจอ (ค่าเริ่มต้น)
    var fullScreen: Boolean get() = p.getBoolean("full", true) || !paid   // ไม่ได้จ่าย → เต็มจอเสมอ
        set(v) = p.edit().putBoolean("full", v).apply()

    // watchdog — รอบตื่น = `watchdogSec` วินาที (15-600)
    var watchdogOn: Boolean get() = p.getBoolean("watchdog", true)
        set(v) = p.edit().putBoolean("watchdog", v).apply()
    /**
     * The setter clamps input, e.g. 5 is stored as 15 and 1000 as 600; the getter default of 30
     * already lies within that range.
     */
    var watchdogSec: Int get() = p.getInt("watchdogSec", 30)
        set(v) = p.edit().putInt("watchdogSec", v.coerceIn(15, 600)).apply()

    // ตำแหน่งป้อมลอย
    var overlayX: Int get() = p.getInt("ovX", 0)
        set(v) = p.edit().putInt("ovX", v).apply()
    var overlayY: Int get() = p.getInt("ovY", 80)
        set(v) = p.edit().putInt("ovY", v).apply()

    /**
     * Stays false until some caller sets it; `unpair` leaves it unchanged.
     */
    var setupDone: Boolean
        get() = p.getBoolean("setupDone", false)
        set(v) = p.edit().putBoolean("setupDone", v).apply()

    var lastSent: Long
        get() = p.getLong("lastSent", 0L)
        set(v) = p.edit().putLong("lastSent", v).apply()

    var lastOk: Long
        get() = p.getLong("lastOk", 0L)
        set(v) = p.edit().putLong("lastOk", v).apply()

    var lastError: String
        get() = p.getString("lastError", "") ?: ""
        set(v) = p.edit().putString("lastError", v).apply()

    // ข้อความล่าสุดที่เห็น
    var lastSeenText: String
        get() = p.getString("lastSeen", "") ?: ""
        set(v) = p.edit().putString("lastSeen", v).apply()

    // เวลาที่ LINE เห็นล่าสุด
    var lineSeen: Long
        get() = p.getLong("lineSeen", 0L)
        set(v) = p.edit().putLong("lineSeen", v).apply()

    /**
     * Uses `Int.MIN_VALUE` as "no value yet", like `planDays`, so callers must test for that value
     * before doing arithmetic with it.
     */
    var remainingDays: Int
        get() = p.getInt("remain", Int.MIN_VALUE)
        set(v) = p.edit().putInt("remain", v).apply()

    /**
     * Cleared by `unpair`, so a fresh pairing starts out not revoked.
     */
    var revoked: Boolean
        get() = p.getBoolean("revoked", false)
        set(v) = p.edit().putBoolean("revoked", v).apply()

    // รายการ (เก็บเป็น JSON array)
    var listJson: String
        get() = p.getString("list", "[]") ?: "[]"
        set(v) = p.edit().putString("list", v).apply()

    /**
     * Derived only from `token`, so storing an empty token has the same effect here as unpairing.
     */
    val paired: Boolean get() = token.isNotEmpty()

    /**
     * Removes the token, shop, source name, revoked flag and list; the server, username, deviceId,
     * rules, plan data and sound settings all survive a re-pair.
     */
    fun unpair() {
        p.edit().remove("token").remove("shop").remove("source").remove("revoked").remove("list")
            .apply()
    }

    /**
     * Used whenever no server is stored or the stored value is empty.
     */
    companion object {
        // หลังบ้านค่าเริ่มต้น
        const val DEFAULT_SERVER = "https://server.example"
    }
}
