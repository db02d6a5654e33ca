/*
 * The floating card drawn over other apps (TYPE_APPLICATION_OVERLAY), every view built in code.
 * Its Pager holds the main page (recent payments and today's total), the PromptPay QR page with a
 * number pad, and the slip page when the plan allows slips. Panels (menu, confirm, sound, upd,
 * paid, sum) lie over the card: a tap on the dim backdrop runs the panel's outside callback.
 * Not paid, or fullScreen on, gives the full card; else a compact one kept at overlayX/overlayY.
 * minimize swaps the card for a mini card at miniX/miniY that brings it back on a tap.
 */
package com.dalnodor.source

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

@SuppressLint("StaticFieldLeak")
object Overlay {
    lateinit var app: Context
    val main = Handler(Looper.getMainLooper())
    var pager: Pager? = null
    var mainIdx = 0
    var qrIdx = 1
    var slipIdx = -1
    var qrAmount = 0.0
    var npVal = ""

    private var root: FrameLayout? = null
    private var rootLp: WindowManager.LayoutParams? = null
    private var mini: View? = null
    private val panels = HashMap<String, View>()
    private var dotRow: LinearLayout? = null
    private var listBox: LinearLayout? = null
    private var totalTxt: TextView? = null
    private var qrBox: LinearLayout? = null
    private var qrImg: ImageView? = null
    private var qrTxt: TextView? = null
    private var sum: JSONObject? = null

    private val wm get() = app.getSystemService(WindowManager::class.java)
    private fun dp(v: Int) = (v * app.resources.displayMetrics.density).roundToInt()
    private fun font(id: Int): Typeface? = app.resources.getFont(id)
    private fun ui(f: () -> Unit) { if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post(f) }
    private fun money(a: Double) = String.format(Locale.US, "%,.2f", a)

    private fun txt(t: String, size: Float = 15f, color: Int = Color.rgb(30, 30, 50), f: Int = R.font.kanit_medium) =
        TextView(app).apply { text = t; textSize = size; setTextColor(color); typeface = font(f) }

    private fun round(fill: Int, stroke: Int = fill, r: Int = 16) =
        GradientDrawable().apply { setColor(fill); cornerRadius = dp(r).toFloat(); setStroke(dp(2), stroke) }

    /** A button: a word, with an icon above it when one is given. */
    private fun btn(t: String, icon: Int = 0, fill: Int = Color.rgb(95, 40, 136), action: () -> Unit) =
        txt(t, 14f, if (fill == Color.WHITE) Color.rgb(60, 30, 100) else Color.WHITE).apply {
            gravity = Gravity.CENTER; setPadding(dp(10), dp(8), dp(10), dp(8)); background = round(fill, Color.rgb(95, 40, 136))
            if (icon != 0) setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
            setOnClickListener { action() }
        }

    private fun col(vararg v: View) = LinearLayout(app).apply {
        orientation = LinearLayout.VERTICAL; v.forEach { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }) }
    }

    private fun row(vararg v: View) = LinearLayout(app).apply {
        gravity = Gravity.CENTER_VERTICAL; v.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(6) }) }
    }

    fun ensure(ctx: Context) {
        app = ctx.applicationContext
        val p = Prefs(app)
        if (!p.overlayOn || !p.paired || Ui.visibleScreens > 0) return
        if (!Perms.ok(app, "overlay")) { if (ctx is Activity && !ctx.isFinishing) Perms.open(ctx, "overlay"); return }
        ui { if (root == null && mini == null) create() }
    }

    fun hide() = ui {
        root?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        mini?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        root = null; mini = null; pager = null; panels.clear()
    }

    fun rebuild(ctx: Context) { app = ctx.applicationContext; hide(); ensure(ctx) }

    private fun params(w: Int, h: Int, x: Int, y: Int) = WindowManager.LayoutParams(w, h,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START; this.x = x; this.y = y }

    private fun create() {
        val p = Prefs(app)
        val full = p.fullScreen
        val header = LinearLayout(app).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(app).apply { setImageResource(R.drawable.letmoney_logo) }, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(col(txt("Letmoney", 18f, f = R.font.kanit_bold), txt(p.shopName, 13f, f = R.font.quicksand_semibold)),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            addView(btn("เสียง", R.drawable.sound, Color.WHITE) { show("sound", true) })
            addView(btn("ย่อ", R.drawable.ic_minimize, Color.WHITE) { minimize() })
            addView(btn("เมนู", R.drawable.ic_user, Color.WHITE) { show("menu", true) })
        }
        slipIdx = if (p.lim("slip")) 2 else -1
        val pages = mutableListOf(mainPage(), qrPage())
        if (slipIdx >= 0) pages.add(col(txt("สแกนสลิป", 20f, f = R.font.kanit_bold).apply { gravity = Gravity.CENTER },
            txt("ตรวจได้อีก ${p.slipLeft} จาก ${p.slipQuota} ครั้ง").apply { gravity = Gravity.CENTER }))
        dotRow = LinearLayout(app).apply { gravity = Gravity.CENTER }
        pages.forEach { _ -> dotRow?.addView(txt("●", 16f).apply { setPadding(dp(4), 0, dp(4), 0) }) }
        val pg = Pager(app, pages, CreateFullPageChange)
        pager = pg
        val card = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(14)); background = round(Color.rgb(238, 240, 255), r = 20)
            addView(header); addView(pg, LinearLayout.LayoutParams(MATCH_PARENT, if (full) 0 else WRAP_CONTENT, 1f)); addView(dotRow)
        }
        val r = FrameLayout(app).apply { addView(card, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        val lp = if (full) params(MATCH_PARENT, MATCH_PARENT, 0, 0) else params(dp(320), WRAP_CONTENT, p.overlayX, p.overlayY)
        if (!full) drag(header, r, lp, { x, y -> p.overlayX = x; p.overlayY = y }, {})
        root = r; rootLp = lp
        wm.addView(r, lp)
        dots(mainIdx)
        refreshNow()
        pendingSum()
    }

    /** Moves the window with the finger; saves the place when moved, else counts it as a tap. */
    @SuppressLint("ClickableViewAccessibility")
    private fun drag(handle: View, win: View, lp: WindowManager.LayoutParams, save: (Int, Int) -> Unit, tap: () -> Unit) {
        var dx = 0f; var dy = 0f; var sx = 0; var sy = 0
        handle.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; sx = lp.x; sy = lp.y }
                MotionEvent.ACTION_MOVE -> { lp.x = sx + (e.rawX - dx).toInt(); lp.y = sy + (e.rawY - dy).toInt(); wm.updateViewLayout(win, lp) }
                MotionEvent.ACTION_UP -> if (abs(e.rawX - dx) + abs(e.rawY - dy) < dp(8)) tap() else save(lp.x, lp.y)
            }
            true
        }
    }

    private fun mainPage(): View {
        listBox = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        totalTxt = txt("", 20f, f = R.font.kanit_bold)
        return col(row(ImageView(app).apply { setImageResource(R.drawable.coin) }, totalTxt!!), txt("รายการล่าสุด", 14f), listBox!!)
    }

    fun refreshNow() = ui {
        val box = listBox ?: return@ui
        val p = Prefs(app)
        val items = try { JSONArray(p.listJson) } catch (_: Exception) { JSONArray() }
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        var total = 0.0
        box.removeAllViews()
        val hm = SimpleDateFormat("HH:mm", Locale.US)
        for (i in 0 until items.length()) {
            val x = items.getJSONObject(i)
            if (x.optLong("at") >= today) total += x.optDouble("amount")
            if (i >= p.historyRows) continue
            val bank = x.optString("bank")
            val bg = x.optString("bg").ifEmpty { Rules.bankBg(bank) }
            box.addView(row(txt(x.optString("bankTh").ifEmpty { Rules.bankName(bank) }, 14f, Color.WHITE).apply {
                    background = round(Color.parseColor(bg), Color.parseColor(x.optString("bd").ifEmpty { Rules.bankBd(bank) }), 8)
                    setPadding(dp(6), dp(2), dp(6), dp(2)) },
                txt(x.optString("acct").ifEmpty { "-" }, 13f), txt(hm.format(Date(x.optLong("at"))), 13f),
                txt("฿" + money(x.optDouble("amount")), 15f, Color.rgb(0, 120, 60), R.font.montserrat_semibold)))
        }
        if (items.length() == 0) box.addView(txt("ยังไม่มีรายการวันนี้", 14f, Color.GRAY))
        totalTxt?.text = "วันนี้ ฿${money(total)}"
    }

    private fun qrPage(): View {
        qrImg = ImageView(app)
        qrTxt = txt("", 18f, f = R.font.montserrat_semibold).apply { gravity = Gravity.CENTER }
        val pad = GridLayout(app).apply { columnCount = 3 }
        for (k in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "⌫")) pad.addView(btn(k, fill = Color.WHITE) { press(k) },
            GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0; setMargins(dp(3), dp(3), dp(3), dp(3)) })
        val box = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        qrBox = box
        return col(row(ImageView(app).apply { setImageResource(R.drawable.thai_qr) }, txt("สแกนจ่าย พร้อมเพย์", 16f, f = R.font.kanit_bold)), box, qrTxt!!, pad)
    }

    private fun press(k: String) {
        npVal = when {
            k == "⌫" -> npVal.dropLast(1)
            k == "." && npVal.contains('.') -> npVal
            npVal.substringAfter('.', "").length >= 2 && npVal.contains('.') -> npVal
            else -> (npVal + k).take(9)
        }
        qrAmount = npVal.toDoubleOrNull() ?: 0.0
        setupQr()
    }

    fun setupQr() = ui {
        val box = qrBox ?: return@ui
        val p = Prefs(app)
        box.removeAllViews()
        if (p.ppNumber.isEmpty()) {
            box.addView(txt("ยังไม่ได้ตั้งเลขพร้อมเพย์", 15f))
            box.addView(btn("ไปตั้งค่า") { QrPageOpenSettings() })
            qrTxt?.text = ""
            return@ui
        }
        qrImg?.setImageBitmap(PromptPay.bitmap(PromptPay.payload(p.ppNumber, qrAmount), dp(200)))
        box.addView(qrImg, LinearLayout.LayoutParams(dp(200), dp(200)).apply { gravity = Gravity.CENTER })
        qrTxt?.text = (if (qrAmount > 0) "฿" + money(qrAmount) else "ไม่ระบุยอด") + "\n" + p.ppName
    }

    fun stopQr() { npVal = ""; qrAmount = 0.0; setupQr() }

    fun dots(i: Int) = ui {
        val row = dotRow ?: return@ui
        for (k in 0 until row.childCount) (row.getChildAt(k) as TextView).setTextColor(if (k == i) Color.rgb(95, 40, 136) else Color.LTGRAY)
    }

    /** A panel over the card: the dim backdrop runs outside, taps on the card itself stay there. */
    private fun panel(card: View, outside: () -> Unit, inside: () -> Unit = {}) = FrameLayout(app).apply {
        setBackgroundColor(0x99000000.toInt()); setOnClickListener { outside() }
        card.setOnClickListener { inside() }
        card.setPadding(dp(16), dp(16), dp(16), dp(16))
        if (card.background == null) card.background = round(Color.WHITE, r = 18)
        addView(card, FrameLayout.LayoutParams(dp(300), WRAP_CONTENT, Gravity.CENTER))
    }

    private fun put(key: String, v: View?) = ui {
        panels.remove(key)?.let { root?.removeView(it) }
        val r = root ?: return@ui
        if (v != null) { panels[key] = v; r.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
    }

    fun show(key: String, visible: Boolean) = ui {
        if (!visible) { put(key, null); return@ui }
        put(key, when (key) {
            "menu" -> buildMenu(); "confirm" -> buildConfirm(); "sound" -> buildSound(); "upd" -> buildUpdate(); else -> null
        })
    }

    private fun buildMenu() = panel(col(txt("เมนู", 18f, f = R.font.kanit_bold),
        btn("ย่อการ์ด", R.drawable.ic_minimize) { BuildMenuMinimize() },
        btn("สแกนสลิป") { BuildMenuOpenSlipScan() },
        btn("ประวัติสลิป") { BuildMenuOpenHistory() },
        btn("ทดสอบเสียง", R.drawable.sound) { BuildMenuSayTest() },
        btn("ตรวจเครื่อง") { BuildMenuOpenDeviceCheck() },
        btn("ตั้งค่า", R.drawable.ic_user) { BuildMenuOpenSettings() },
        btn("ออกจากแอป", R.drawable.close) { BuildMenuShowConfirm() }), BuildMenuOutsideHide, BuildMenuNoop)

    private fun buildConfirm() = panel(col(txt("ปิด Letmoney? จะไม่มีเสียงแจ้งเงินเข้าจนกว่าจะเปิดแอปใหม่", 16f),
        row(btn("ยกเลิก", fill = Color.WHITE) { BuildConfirmHide() }, btn("ออก", R.drawable.close) { BuildConfirmQuit() })),
        BuildConfirmOutsideHide)

    private fun buildSound(): View {
        val p = Prefs(app)
        val rate = txt(rateLabel(p.voiceRate.toDouble()), 15f)
        val bar = SeekBar(app).apply {
            max = 14; progress = ((p.voiceRate - 0.6) * 10).roundToInt().coerceIn(0, 14)
            setOnSeekBarChangeListener(BuildSoundRateListener(rate))
        }
        return panel(col(txt("เสียงอ่านยอด", 18f, f = R.font.kanit_bold), rate, bar,
            btn("ฟังเสียงทดสอบ", R.drawable.sound) { BuildSoundSayTest() },
            btn("ปิด", R.drawable.close, Color.WHITE) { BuildSoundHide() }), BuildSoundHide)
    }

    private fun buildUpdate() = panel(col(txt("มีเวอร์ชันใหม่ ${Updater.newest}", 18f, f = R.font.kanit_bold).apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_update, 0, 0, 0) },
        txt("ติดตั้งตอนนี้เลยไหม"),
        row(btn("ไว้ทีหลัง", fill = Color.WHITE) { BuildUpdateSnooze() }, btn("อัปเดต", R.drawable.ic_update) { BuildUpdateStart() })),
        BuildUpdateOutsideHide)

    private fun buildPaid(bank: String, amount: Double, acct: String) = panel(col(
        txt("เงินเข้า", 18f, Color.WHITE, R.font.kanit_bold).apply { setCompoundDrawablesWithIntrinsicBounds(R.drawable.coin, 0, 0, 0) },
        txt("฿" + money(amount), 34f, Color.WHITE, R.font.montserrat_semibold),
        txt(Rules.bankName(bank) + "  บัญชี " + acct, 15f, Color.WHITE),
        btn("ปิด", R.drawable.close, Color.WHITE) { BuildPaidClose() }).apply {
            background = round(Color.parseColor(Rules.bankBg(bank)), Color.parseColor(Rules.bankBd(bank)), 18) },
        BuildPaidOutsideClose)

    private fun buildSlipSum(j: JSONObject) = panel(col(txt("ตรวจสลิปวันนี้", 18f, f = R.font.kanit_bold),
        txt("${j.optInt("count")} รายการ  รวม ${money(j.optDouble("total", 0.0))}", 16f),
        row(btn("ดูประวัติ", fill = Color.WHITE) { BuildSlipSumCloseAndHistory() }, btn("ปิด", R.drawable.close) { BuildSlipSumClose() })),
        BuildSlipSumOutsideClose)

    /** Brings the full card back from the mini card, or makes it, for a panel to show on. */
    private fun front() { mini?.let { try { wm.removeView(it) } catch (_: Exception) {}; mini = null; root?.let { wm.addView(it, rootLp) } }; if (root == null) create() }

    fun showPaid(ctx: Context, bank: String, amount: Double, acct: String) {
        ensure(ctx)
        ui { if (root != null || mini != null) { front(); put("paid", buildPaid(bank, amount, acct)) } }
    }

    fun closePaid() = put("paid", null)

    /** The sum waits while the slip page is still counted as shown; the card that comes back then shows it. */
    fun showSlipSum(ctx: Context, j: JSONObject) {
        sum = j
        ensure(ctx)
        ui { if (root != null || mini != null) { front(); pendingSum() } }
    }

    private fun pendingSum() { sum?.let { sum = null; put("sum", buildSlipSum(it)) } }

    fun closeSum() = put("sum", null)

    fun minimize() = ui {
        val r = root ?: return@ui
        if (mini != null) return@ui
        try { wm.removeView(r) } catch (_: Exception) {}
        val p = Prefs(app)
        val m = app.resources.displayMetrics
        val v = btn("Letmoney", R.drawable.letmoney_logo, Color.WHITE) {}
        val lp = params(WRAP_CONTENT, WRAP_CONTENT, (p.miniX * m.widthPixels).toInt(), (p.miniY * m.heightPixels).toInt())
        drag(v, v, lp, { x, y -> p.miniX = x.toFloat() / m.widthPixels; p.miniY = y.toFloat() / m.heightPixels }, { ui { front() } })
        mini = v
        wm.addView(v, lp)
    }

    fun openSettings() = WebActivity.open(app, "settings.html")

    fun toast(text: String) = Ui.toast(app, text)

    fun rateLabel(r: Double) = String.format(Locale.US, "ความเร็ว %.1fx", r)

    fun saveSound(j: JSONObject, after: () -> Unit = SaveSoundNoop) = Api.callBg("POST", "/api/my/sound", j, SaveSoundResult(after))

    /** Horizontal pages, one shown at a time; a swipe or go(idx) changes page and calls onChange. */
    class Pager(ctx: Context, private val pages: List<View>, var onChange: (Int) -> Unit = PagerOnChange) : FrameLayout(ctx) {
        var idx = 0
            private set
        private var downX = 0f

        init { pages.forEachIndexed { k, v -> addView(v); v.visibility = if (k == 0) VISIBLE else GONE } }

        fun go(i: Int, anim: Boolean) {
            val to = i.coerceIn(0, pages.size - 1)
            if (to == idx) return
            val from = idx
            idx = to
            pages.forEachIndexed { k, v -> v.visibility = if (k == to) VISIBLE else GONE }
            if (anim) pages[to].apply { translationX = (if (to > from) width else -width).toFloat(); animate().translationX(0f).setDuration(200).start() }
            onChange(to)
        }

        override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN) downX = e.x
            return e.action == MotionEvent.ACTION_MOVE && abs(e.x - downX) > 40
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN) downX = e.x
            if (e.action == MotionEvent.ACTION_UP && abs(e.x - downX) > 80) go(idx + if (e.x < downX) 1 else -1, true)
            return true
        }
    }
}
