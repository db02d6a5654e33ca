/*
 * Drives MainActivity under Robolectric against Stand's local server, finding fields by hint and
 * buttons by label. One test checks that registering without a password is refused with a toast
 * and nothing is paired. It then checks that a full registration pairs the shop, stores its name
 * and rules version, opens the device check and shows the settings. The other test checks that a
 * refused login shows the server's message.
 */
package com.dalnodor.source

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Walks the view tree depth-first, starting with the view itself, so lookups can reach nested
     * children.
     */
    private fun View.all(): List<View> = listOf(this) + if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun MainActivity.views() = window.decorView.all()
    /**
     * first throws when nothing matches, so a changed hint or label fails the test at this point.
     */
    private fun MainActivity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
    private fun MainActivity.button(t: String) = views().filterIsInstance<Button>().first { it.text == t }

    @Test fun emptyFieldIsRefusedThenRegisterShowsSettings() {
        Prefs(Stand.app).server = Stand.url
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Stand.url, a.field("เซิร์ฟเวอร์").text.toString())
        a.field("ชื่อผู้ใช้").setText("somchai")
        a.button("สมัครใช้งาน").performClick()
        // waitFor { true } only idles the main looper once, so anything posted, such as the toast,
        // has run before it is read.
        Stand.waitFor { true }
        assertEquals("กรอกรหัสผ่านก่อน", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs(a).paired)

        a.field("รหัสผ่าน").setText("pw")
        a.field("ชื่อร้าน (ตอนสมัคร)").setText("ร้านสมชาย")
        a.button("สมัครใช้งาน").performClick()
        // The settings screen is taken to be up as soon as any CheckBox exists in the tree.
        Stand.waitFor { a.views().any { it is CheckBox } }
        val p = Prefs(a)
        assertTrue(p.paired)
        assertEquals("ร้านสมชาย", p.shopName)
        assertEquals("1", p.rulesVersion)
        assertEquals(DeviceCheckActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(p.checkShown)

        // The click is expected to switch speakOn off, so the setting was on after registering.
        a.views().filterIsInstance<CheckBox>().first { it.text == "พูดยอดเงินเข้า" }.performClick()
        assertFalse(p.speakOn)
    }

    @Test fun refusedLoginShowsServerError() {
        Prefs(Stand.app).server = Stand.url
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.field("ชื่อผู้ใช้").setText("nobody")
        a.field("รหัสผ่าน").setText("bad")
        a.button("เข้าสู่ระบบ").performClick()
        Stand.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs(a).paired)
    }
}
