package com.dalnodor.source

import android.content.Intent
import android.os.Process
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun tearDown() { Overlay.hide(); Stand.waitFor { true } }

    @Test fun appStartsKeepAliveServiceWithItsNotification() {
        val started = shadowOf(Stand.app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        val s = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(s).lastForegroundNotification
        assertEquals(R.drawable.ic_stat, n.smallIcon.resId)
        assertTrue(shadowOf(n).isOngoing)
    }

    @Test fun watchdogRebindsListenerAndBringsBackTheCard() {
        Stand.pair()
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(Stand.app.contentResolver, "enabled_notification_listeners",
            "com.dalnodor.source/com.dalnodor.source.LineListener")
        LineListener.connected = false
        val s = Robolectric.buildService(KeepAliveService::class.java).get()
        val before = ShadowNotificationListenerService.getRebindRequestCount()
        s.watch()
        Stand.waitFor { Stand.shown("Letmoney") }
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test fun quitRemovesCardStopsServiceAndEndsProcess() {
        Stand.pair()
        ShadowSettings.setCanDrawOverlays(true)
        Overlay.ensure(Stand.app)
        Stand.waitFor { Stand.shown("Letmoney") }
        KeepAliveService.quit(Stand.app)
        Stand.waitFor { Stand.windows().isEmpty() }
        assertEquals(KeepAliveService::class.java.name, shadowOf(Stand.app).nextStoppedService.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test fun newerVersionShowsUpdatePanelUntilSnoozed() {
        Stand.pair()
        ShadowSettings.setCanDrawOverlays(true)
        Overlay.ensure(Stand.app)
        Thread { Updater.check(Stand.app) }.start()
        Stand.waitFor { Stand.shown("มีเวอร์ชันใหม่ 9.0.0") }
        Stand.click("ไว้ทีหลัง")
        Stand.waitFor { !Stand.shown("มีเวอร์ชันใหม่") }
        val t = Thread { Updater.check(Stand.app) }.apply { start() }
        Stand.waitFor { !t.isAlive }
        assertFalse(Stand.shown("มีเวอร์ชันใหม่"))
        Prefs(Stand.app).updSnoozeCode = 8
        Thread { Updater.check(Stand.app) }.start()
        Stand.waitFor { Stand.shown("มีเวอร์ชันใหม่") }
    }
}
