/*
 * Reads LINE's notifications. A chat whose name is a bank's is parsed by Rules; an income to one
 * of the shop's accounts is spoken, shown on the overlay's paid card and reported to the server,
 * after which the recent list is pulled again. Each notification is handled once.
 */
package com.dalnodor.source

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

class LineListener : NotificationListenerService() {

    override fun onListenerConnected() { connected = true }
    override fun onListenerDisconnected() { connected = false }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != LINE) return
        val n = sbn.notification
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val text = (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: n.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: return
        val once = "${sbn.key}|${n.`when`}|$text"
        synchronized(seen) { if (!seen.add(once)) return; if (seen.size > 50) seen.remove(seen.first()) }
        val p = Prefs(this)
        p.lineSeen = System.currentTimeMillis()
        p.lastSeenText = "$title: $text"
        if (!Rules.isBankChat(this, title)) return
        val r = Rules.parse(this, title, text)
        val bank0 = r.bank ?: return
        if (r.status != "ok" || !Rules.isMine(this, bank0, r.acctTail)) return
        val bank = Rules.displayBank(this, bank0, r.acctTail)
        val bankTh = Rules.bankName(bank)
        Speaker.say(r.amount, bankTh)
        Overlay.showPaid(this, bank, r.amount, Rules.accountLabel(this, r.acctTail))
        val ctx = applicationContext
        Thread {
            val body = JSONObject().put("bank", bank).put("bankTh", bankTh).put("amount", r.amount)
                .put("acctTail", r.acctTail ?: "").put("text", text).put("at", System.currentTimeMillis())
            p.lastSent = System.currentTimeMillis()
            val res = Sender.http("POST", "/api/my/payment", body)
            if (res.code == 200) { p.lastOk = System.currentTimeMillis(); p.lastError = "" } else p.lastError = Api.err(res)
            Api.refreshList(ctx)
            Overlay.main.post { Overlay.refreshNow() }
        }.start()
    }

    companion object {
        const val LINE = "jp.naver.line.android"
        @Volatile var connected = false
        private val seen = LinkedHashSet<String>()
    }
}
