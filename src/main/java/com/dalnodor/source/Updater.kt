/*
 * Asks the server for the newest version; when it is newer than the installed one and not
 * snoozed for that code, the overlay shows its update panel. start downloads the APK and hands it
 * to the package installer; snooze puts the offer off for a day.
 */
package com.dalnodor.source

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object Updater {
    @Volatile var newest = ""
    @Volatile var code = 0
    @Volatile private var url = ""

    /** Off the UI thread. */
    fun check(ctx: Context) {
        val r = Sender.http("GET", "/api/my/version", null)
        val j = r.json?.takeIf { r.code == 200 } ?: return
        newest = j.optString("version"); code = j.optInt("code"); url = j.optString("url")
        val p = Prefs(ctx)
        val snoozed = p.updSnoozeCode == code && p.updSnoozeUntil > System.currentTimeMillis()
        if (newer(newest, BuildConfigCompat.version(ctx)) && !snoozed) Overlay.main.post { Overlay.show("upd", true) }
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    fun snooze(ctx: Context) {
        val p = Prefs(ctx)
        p.updSnoozeCode = code
        p.updSnoozeUntil = System.currentTimeMillis() + 24 * 3600_000L
    }

    fun start(ctx: Context) {
        val app = ctx.applicationContext
        Overlay.toast("กำลังดาวน์โหลดเวอร์ชันใหม่…")
        Thread {
            try {
                val p = Prefs(app)
                val c = URL(if (url.startsWith("http")) url else p.server + url).openConnection() as HttpURLConnection
                c.setRequestProperty("Authorization", "Bearer ${p.token}")
                val f = File(app.cacheDir, "update.apk")
                c.inputStream.use { i -> f.outputStream().use { i.copyTo(it) } }
                val pi = app.packageManager.packageInstaller
                val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                pi.openSession(id).use { s ->
                    s.openWrite("update.apk", 0, f.length()).use { o -> f.inputStream().use { it.copyTo(o) }; s.fsync(o) }
                    // The installer answers through MainActivity, which starts its confirm screen.
                    val back = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    s.commit(PendingIntent.getActivity(app, 7, back,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
                }
            } catch (e: Exception) { Overlay.toast("อัปเดตไม่สำเร็จ: ${e.message}") }
        }.start()
    }
}
