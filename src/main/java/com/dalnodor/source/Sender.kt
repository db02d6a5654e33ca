/*
 * Sends JSON requests to the saved server with the pairing token and reads the JSON answer. Code 0
 * means no connection; error holds the server's "error" field. A 401 marks the pairing revoked.
 * loadRulesNow pulls the bank rules into Prefs and reloads Rules from them.
 */
package com.dalnodor.source

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

@SuppressLint("StaticFieldLeak")
object Sender {
    data class Res(val code: Int, val json: JSONObject?, val error: String)

    private lateinit var app: Context

    fun init(ctx: Context) { app = ctx.applicationContext }

    fun http(method: String, path: String, body: JSONObject?, auth: Boolean = true): Res {
        val p = Prefs(app)
        return try {
            val c = URL(p.server + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10000; c.readTimeout = 20000
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (auth) c.setRequestProperty("Authorization", "Bearer ${p.token}")
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            if (code == 401 && auth) p.revoked = true
            Res(code, json, json?.optString("error") ?: "")
        } catch (e: Exception) { Res(0, null, e.message ?: "") }
    }

    fun loadRulesNow() {
        val r = http("GET", "/api/my/rules", null)
        val j = r.json?.takeIf { r.code == 200 } ?: return
        val p = Prefs(app)
        p.rulesVersion = j.optString("version")
        p.rulesJson = j.toString()
        Rules.load(app)
    }
}
