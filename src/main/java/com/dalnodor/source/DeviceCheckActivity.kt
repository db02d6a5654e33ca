/*
 * Lists the setup steps of Perms with their state and a button that opens each one's settings
 * screen. When every required step passes, setup is marked done and the screen says it is ready.
 * Like WebActivity it counts in Ui.visibleScreens and keeps the Overlay away while shown.
 */
package com.dalnodor.source

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class DeviceCheckActivity : Activity() {
    private val states = HashMap<String, TextView>()
    private lateinit var ready: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        box.addView(TextView(this).apply { text = "ตรวจเครื่อง"; textSize = 22f; setTypeface(null, Typeface.BOLD) })
        for (s in Perms.STEPS) {
            box.addView(TextView(this).apply { text = s.title + if (s.required) " *" else ""; textSize = 18f; setPadding(0, 32, 0, 0) })
            box.addView(TextView(this).also { states[s.key] = it })
            box.addView(TextView(this).apply { text = s.how })
            box.addView(Button(this).apply { text = "เปิด: ${s.title}"; setOnClickListener { Perms.open(this@DeviceCheckActivity, s.key) } })
        }
        ready = TextView(this).apply { textSize = 20f; setPadding(0, 40, 0, 0) }
        box.addView(ready)
        box.addView(Button(this).apply { text = "ข้าม"; setOnClickListener { finish() } })
        setContentView(ScrollView(this).apply { addView(box) })
    }

    override fun onResume() {
        super.onResume(); Ui.visibleScreens++; Overlay.hide()
        for (s in Perms.STEPS) states[s.key]?.apply {
            val ok = Perms.ok(this@DeviceCheckActivity, s.key)
            text = if (ok) "✓ เปิดแล้ว" else "✗ ยังไม่ได้เปิด"
            setTextColor(if (ok) Color.rgb(0, 140, 60) else Color.rgb(200, 30, 30))
        }
        val all = Perms.allRequiredOk(this)
        if (all) Prefs(this).setupDone = true
        ready.text = if (all) "พร้อมใช้งาน" else "ยังไม่พร้อม: เปิดขั้นที่มี * ให้ครบ"
    }

    override fun onPause() { super.onPause(); Ui.visibleScreens = maxOf(0, Ui.visibleScreens - 1); if (isFinishing) Overlay.ensure(this) }

    companion object {
        fun open(ctx: Context) {
            val i = Intent(ctx, DeviceCheckActivity::class.java)
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }
}
