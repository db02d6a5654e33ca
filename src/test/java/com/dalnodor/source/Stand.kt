/*
 * Test helper: runs the server stand-in stubs/server.py on a free local port (offering version
 * 9.0.0, code 9, so the update panel has something to offer), points Prefs at it and pairs a new
 * shop there. waitFor lets worker threads finish while the main looper runs what they post.
 */
package com.dalnodor.source

import android.os.Looper
import android.view.View
import android.view.WindowManager
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.ServerSocket

object Stand {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", "stubs/server.py", "$port", "9.0.0", "9").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        check(p.inputStream.bufferedReader().readLine().startsWith("listening"))
        "http://127.0.0.1:$port"
    }

    val app get() = RuntimeEnvironment.getApplication()

    fun pair(): Prefs {
        val p = Prefs(app)
        p.server = url
        val r = Sender.http("POST", "/api/my/register", JSONObject().put("username", "u${System.nanoTime()}")
            .put("password", "pw").put("name", "ร้านทดสอบ"), false)
        p.token = r.json!!.getString("token")
        p.shopName = r.json!!.getString("shop")
        return p
    }

    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    fun shown(text: String) = windows().any { w -> ArrayList<View>().also { w.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }

    fun click(text: String) = windows().flatMap { w -> ArrayList<View>().also { w.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) } }.first().performClick()
}
