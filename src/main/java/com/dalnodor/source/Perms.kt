/*
 * Describes the app's setup steps and, for each step key, checks whether the system has granted it
 * and opens the settings screen where the user can grant it. The string key in each `Step` is what
 * links `STEPS`, `ok` and `open`, so a new step needs a matching branch in both `when` blocks. An
 * unknown key counts as granted in `ok`, and in `open` it finds no screen and shows the toast.
 * `allRequiredOk` checks only the steps marked required, so optional steps never hold back
 * readiness.
 */
package com.dalnodor.source

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.provider.Settings

object Perms {

    /**
     * `key` selects the branch in `ok` and `open`, `how` is the instruction text shown to the
     * user, and `required` decides whether `allRequiredOk` checks this step.
     */
    data class Step(val key: String, val title: String, val how: String, val required: Boolean)

    // ขั้นตอนทั้งหมด — required = ต้องเปิดก่อนถึง "พร้อมใช้งาน"
    val STEPS = listOf(
        Step("overlay", "แสดงทับแอปอื่น",
            "กดปุ่มด้านล่าง → หา \"Letmoney\" → เปิดสวิตช์ \"อนุญาต\" → กดย้อนกลับ", true),
        Step("listener", "อ่านการแจ้งเตือน",
            "กดปุ่มด้านล่าง → หา \"Letmoney\" → เปิดสวิตช์ → กด \"อนุญาต\" → กดย้อนกลับ", true),
        Step("battery", "ไม่ประหยัดแบตเตอรี่",
            "กดปุ่มด้านล่าง → กด \"อนุญาต\" (ถ้ามีให้เลือก \"ไม่จำกัด\" ให้เลือกอันนั้น)", false),
        Step("usage", "เข้าถึงข้อมูลการใช้งาน",
            "กดปุ่มด้านล่าง → หา \"Letmoney\" → เปิดสวิตช์ → กดย้อนกลับ", false),
        Step("install", "อนุญาตติดตั้งแอป",
            "กดปุ่มด้านล่าง → เปิดสวิตช์ \"อนุญาตจากแหล่งนี้\" → กดย้อนกลับ (ไว้อัปเดตแอปเอง)", false)
    )

    fun ok(ctx: Context, key: String): Boolean {
        return when (key) {
            "overlay" -> Settings.canDrawOverlays(ctx)
            "listener" -> {
                // The secure setting is a colon-separated list of flattened component names; a
                // missing value becomes an empty string, so the membership test below fails.
                val flat = Settings.Secure.getString(ctx.contentResolver,
                    "enabled_notification_listeners") ?: ""
                val comp = ComponentName(ctx, LineListener::class.java).flattenToString()
                // Only an exact whole-entry match counts, so the listener must be enabled under
                // this package and `LineListener` class; a prefix match is not enough.
                flat.split(":").contains(comp)
            }
            "battery" -> ctx.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(ctx.packageName)
            "usage" -> ctx.getSystemService(AppOpsManager::class.java)
                .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
                AppOpsManager.MODE_ALLOWED
            "install" -> ctx.packageManager.canRequestPackageInstalls()
            else -> true
        }
    }

    fun open(a: Activity, key: String) {
        val pkg = Uri.parse("package:${a.packageName}")
        // Where two intents are listed, the first targets this package's own page and the second
        // opens the general list as a fallback for devices that reject the first.
        val intents = when (key) {
            "overlay" -> listOf(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg),
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            "listener" -> listOf(
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            "battery" -> listOf(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            "usage" -> listOf(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            "install" -> listOf(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg))
            else -> emptyList()
        }
        // `startActivity` throws when no activity can handle an intent, so the next one is tried;
        // the first success returns at once.
        for (it in intents) {
            try { a.startActivity(it); return } catch (_: Exception) {}
        }
        // Reached only when every intent failed or the key had no intents.
        Ui.toast(a, "เครื่องนี้เปิดหน้าตั้งค่านี้ไม่ได้ — กด \"ข้าม\" ได้เลย")
    }

    // พร้อมใช้งานหรือยัง (เฉพาะขั้นที่จำเป็น)
    fun allRequiredOk(ctx: Context) = STEPS.filter { it.required }.all { ok(ctx, it.key) }
}
