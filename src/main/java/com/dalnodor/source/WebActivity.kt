/*
 * Hosts the app's web pages in a WebView that loads a page from the saved server, with the token
 * URL-encoded into the fragment, and keeps links to that server inside while handing other links
 * to other apps. The chrome client passes camera and file-picker requests on to Android: the
 * pending request or callback is parked in camReq or fileCb and completed later in
 * onRequestPermissionsResult or onActivityResult. Pages call back through the Bridge object
 * exposed as "LM" to close, save or share data URLs through MediaStore, rescan, or refresh after a
 * plan change. The lifecycle hooks keep Ui.visibleScreens counted and hide the Overlay while this
 * screen is shown.
 */
package com.dalnodor.source

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

// หน้า Letmoney ในแอป (WebView): โหลด <server>/app/<page> พร้อม #src=<token>
class WebActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Camera request from the page that is waiting on the system permission dialog;
     * onRequestPermissionsResult answers it once and clears it.
     */
    private var camReq: PermissionRequest? = null
    /**
     * WebView expects exactly one onReceiveValue per chooser, so any earlier callback is cancelled
     * with null before a new one is stored.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sender.init(this)
        val p = Prefs(this)

        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#eef0ff"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                    // อนุญาตเฉพาะ server Letmoney เอง — ลิงก์ภายนอกเปิดแอป/เบราว์เซอร์แทน
                    // (the server string must end at a path, query or fragment, not run on into another host or port)
                    if (url.startsWith(p.server) && url.getOrNull(p.server.length).let { it == null || it in "/?#" }) return false
                    // If no app can handle the link, the error is ignored; returning true stops
                    // the WebView from loading the link either way.
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                // กล้อง — ขอสิทธิ์ CAMERA จริงก่อนให้หน้าเว็บใช้
                override fun onPermissionRequest(r: PermissionRequest) {
                    runOnUiThread {
                        // Only video capture is handled: a microphone-only request is denied, and
                        // a request for both gets just video granted.
                        if (r.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                r.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            } else { camReq = r; requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAM) }
                        } else r.deny()
                    }
                }
                // เลือกรูป
                override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                    fileCb?.onReceiveValue(null); fileCb = cb
                    // Returning true promises the callback will be answered in onActivityResult;
                    // if the picker cannot start, fileCb is cleared and false is returned.
                    return try {
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), REQ_FILE); true
                    } catch (e: Exception) { fileCb = null; false }
                }
            }
            addJavascriptInterface(Bridge(), "LM")
        }
        setContentView(web)

        // With no "page" extra this loads "<server>/app/plans.html#src=<encoded token>".
        val page = intent.getStringExtra("page") ?: "plans.html"
        web.loadUrl("${p.server}/app/$page#src=${Uri.encode(p.token)}")
    }

    override fun onResume() { super.onResume(); Ui.visibleScreens++; Overlay.hide() }
    /**
     * The counter is floored at 0 so an unbalanced pause cannot drive it negative; the Overlay
     * comes back only when finishing, not when another screen merely covers this one.
     */
    override fun onPause() { super.onPause(); Ui.visibleScreens = maxOf(0, Ui.visibleScreens - 1); if (isFinishing) Overlay.ensure(this) }
    override fun onDestroy() { try { web.destroy() } catch (e: Exception) {}; super.onDestroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else finish() }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (code == REQ_CAM) {
            // An empty result array, such as from an interrupted dialog, counts as denied.
            val ok = res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED
            camReq?.let { if (ok) it.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else it.deny() }
            camReq = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        if (code == REQ_FILE) {
            val cb = fileCb
            if (cb != null) {
                // Only the single data URI is passed; a cancelled pick or missing data sends null,
                // meaning nothing was chosen.
                val uris: Array<Uri>? = if (result == RESULT_OK && data?.data != null) arrayOf(data.data!!) else null
                cb.onReceiveValue(uris)
            }
            fileCb = null
        }
    }

    // บันทึก data-URL เข้า MediaStore (รูป → Pictures, อื่นๆ → Download บน Android 10+)
    private fun saveToGallery(dataUrl: String, name: String): Uri? = try {
        // For "data:image/jpeg;base64,..." mime is "image/jpeg"; an empty type falls back to
        // image/png, and the bytes are everything after the first comma.
        val mime = dataUrl.substringAfter("data:").substringBefore(";").ifEmpty { "image/png" }
        val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
        val ext = when { mime.contains("jpeg") -> "jpg"; mime.contains("csv") -> "csv"; else -> "png" }
        // A name with any dot is kept as is; "summary" with image/jpeg becomes "summary.jpg", and
        // unknown types get ".png".
        val fname = if (name.contains('.')) name else "$name.$ext"
        val isImg = mime.startsWith("image/")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fname)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= 29)
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (isImg) "Pictures/Letmoney" else "Download/Letmoney")
        }
        // Below Android 10 there is no Downloads collection, so non-images such as CSV also go
        // into the images collection.
        val coll = if (isImg) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null insert, or any exception while decoding or writing, makes the function return
        // null, which callers treat as failure.
        val uri = contentResolver.insert(coll, values)
        uri?.let { contentResolver.openOutputStream(it)?.use { o -> o.write(bytes) } }
        uri
    } catch (e: Exception) { null }

    // สะพาน JS: หน้าเว็บ (/app) เรียก LM.*
    inner class Bridge {
        @JavascriptInterface fun close(data: String?) {
            runOnUiThread {
                // Missing or malformed JSON just gives null, and the activity still finishes.
                val obj = try { if (!data.isNullOrEmpty()) JSONObject(data) else null } catch (e: Exception) { null }
                // The Overlay is given the application context because this activity is already
                // finishing.
                finish()
                // มี slipToday → ให้ Overlay แสดงยอดสลิปวันนี้
                obj?.optJSONObject("slipToday")?.let { Overlay.showSlipSum(applicationContext, it) }
            }
        }
        // บันทึกรูป (PNG/CSV data-URL) เข้าแกลเลอรี่
        @JavascriptInterface fun saveImage(dataUrl: String, name: String): Boolean {
            // Returns true only when a MediaStore entry was created.
            return saveToGallery(dataUrl, name) != null
        }
        // ส่งรูปสรุปไปแอปอื่น (Share sheet)
        @JavascriptInterface fun shareImage(dataUrl: String, name: String, text: String) {
            runOnUiThread {
                val uri = saveToGallery(dataUrl, name) ?: run {
                    Ui.toast(this@WebActivity, "ส่งรูปไม่ได้ ลองกดบันทึกรูปแทน"); return@runOnUiThread
                }
                // The read-grant flag lets the receiving app open the MediaStore URI.
                val i = Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try { startActivity(Intent.createChooser(i, "ส่งไปที่…")) } catch (e: Exception) {}
            }
        }
        // สแกนใหม่ = กลับหน้าสแกนสลิป
        @JavascriptInterface fun rescan() {
            // Opens the slip scan screen first, then closes this one.
            runOnUiThread { SlipScanActivity.open(this@WebActivity); finish() }
        }
        // แผนเปลี่ยน → โหลดข้อมูลผู้ใช้ใหม่ แล้วสร้างวงลอยใหม่
        @JavascriptInterface fun planChanged() {
            // Runs on a worker thread; the refresh finishes before the rebuild because both run in
            // order on that thread.
            Thread {
                Api.refreshMe(applicationContext)
                Overlay.rebuild(applicationContext)
            }.start()
        }
    }

    companion object {
        /**
         * Request codes matched in onRequestPermissionsResult and onActivityResult.
         */
        private const val REQ_CAM = 41
        private const val REQ_FILE = 42
        fun open(ctx: Context, page: String) {
            try {
                // NEW_TASK lets non-activity contexts start this screen; failures to start are
                // ignored.
                ctx.startActivity(Intent(ctx, WebActivity::class.java)
                    .putExtra("page", page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {}
        }
    }
}
