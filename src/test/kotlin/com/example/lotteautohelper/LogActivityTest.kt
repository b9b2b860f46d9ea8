/*
 * Checks LogActivity against DebugLogStore, using the shared advance helper to move the
 * main-looper clock that drives the screen's repeated re-reading of the log.
 */
package com.example.lotteautohelper

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {

    private val app = RuntimeEnvironment.getApplication()


    @Test
    fun logIsReReadEachSecondOnlyWhileInFront() {
        val controller = Robolectric.buildActivity(LogActivity::class.java).setup()
        val tvLog = controller.get().findViewById<TextView>(R.id.tvLog)
        assertEquals("(로그 없음)", tvLog.text.toString())

        DebugLogStore.addLog(app, "첫 줄")
        // Stored lines carry a bracketed prefix, so the check matches only the text after the
        // closing bracket.
        advance(1_000)
        assertTrue(tvLog.text.toString().endsWith("] 첫 줄"))

        // Once the activity is paused, two refresh periods pass and the second line must still be
        // absent.
        controller.pause()
        DebugLogStore.addLog(app, "둘째 줄")
        advance(2_000)
        assertTrue(tvLog.text.toString().endsWith("] 첫 줄"))
    }

    @Test
    fun refreshLeavesAReaderWhoScrolledUpInPlace() {
        // Two hundred lines make the text taller than the scroll view, so there is room to scroll.
        repeat(200) { DebugLogStore.addLog(app, "줄 $it") }
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val svLog = activity.findViewById<ScrollView>(R.id.svLog)
        val decor = activity.window.decorView
        // A drawn frame lands the smooth scrolls that the refreshes begin.
        val frame = { decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))) }
        advance(500)
        frame()
        val bottom = svLog.scrollY
        assertTrue(bottom > 0)

        // Example: if the end sits at 3000, the view is moved to 1500 and must still be at 1500
        // after two more seconds of refreshes.
        svLog.scrollTo(0, bottom / 2)
        advance(2_000)
        frame()
        assertEquals(bottom / 2, svLog.scrollY)
    }

    @Test
    fun copyPutsTheLogOnTheClipboard() {
        DebugLogStore.addLog(app, "복사할 줄")
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnCopyLog).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's first item must equal the full stored log.
        assertEquals(DebugLogStore.getLog(app), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("로그를 복사했습니다.", ShadowToast.getTextOfLatestToast())
    }
}
