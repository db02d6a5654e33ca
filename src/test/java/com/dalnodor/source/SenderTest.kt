/*
 * Checks Sender.http against the local server. A stale token must get 401 with the "unauthorized"
 * error and mark the pairing revoked. A port with no listener must give code 0, which Api.err
 * turns into the no-internet message.
 */
package com.dalnodor.source

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SenderTest {
    @Test fun refusedTokenRevokesAndNoServerGivesCodeZero() {
        val p = Stand.pair()
        p.token = "stale"
        val r = Sender.http("GET", "/api/my/me", null)
        assertEquals(401, r.code)
        assertEquals("unauthorized", r.error)
        assertTrue(p.revoked)

        // Binding port 0 and closing the socket yields a port with no listener, so the connection
        // is refused.
        p.server = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val down = Sender.http("GET", "/api/my/me", null)
        assertEquals(0, down.code)
        assertEquals("ต่ออินเทอร์เน็ตไม่ได้ ตรวจสอบ Wi-Fi แล้วลองใหม่", Api.err(down))
    }
}
