/*
 * Tests MainActivity's update check under Robolectric. checkWith writes version.json into a
 * temporary folder and serves it through UpdateServerStub. It then clicks the check button and
 * pumps the main looper until the button is enabled again. Each test then reads the dialog, toast,
 * started intent or DebugLogStore log that this produced. pressGo needs the dialog that checkWith
 * left behind. The server is stopped before checkWith returns, so later assertions see only
 * results already delivered.
 */
package com.example.lotteautohelper

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.lotteautohelper.stubs.UpdateServerStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    /** Presses "업데이트 확인" against the stand-in server and waits for the answer on the main looper. */
    private fun checkWith(versionJson: String?, closeFirst: Boolean = false): MainActivity {
        val file = File(folder.root, "version.json")
        // A null argument writes nothing, so the server answers 404 for the missing file, which
        // the failure test relies on.
        versionJson?.let { file.writeText(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val button = controller.get().findViewById<Button>(R.id.btnCheckUpdate)
        UpdateServerStub(file).use {
            button.performClick()
            // Destroying the activity right after the click leaves the check in flight, so its
            // result arrives with no live screen.
            if (closeFirst) controller.pause().stop().destroy()
            val deadline = System.currentTimeMillis() + 10_000L
            // The loop stops once the button is enabled again, or after ten seconds, whichever
            // comes first. Each pass idles the main looper so that callbacks posted from the check
            // can run.
            while (!button.isEnabled && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        return controller.get()
    }

    private fun pressGo() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionOffersItsApk() {
        checkWith("""{"versionCode": 2, "versionName": "1.1", "apkUrl": "https://app-updates.example/app-1.1.apk"}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message pairs the installed version (name 1.0, code 1) with the served one (name
        // 1.1, code 2).
        assertTrue(message, message.startsWith("현재 버전: 1.0 (1)\n최신 버전: 1.1 (2)"))
        pressGo()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://app-updates.example/app-1.1.apk", started.dataString)
    }

    @Test
    fun screenClosedDuringTheCheckShowsNoDialog() {
        checkWith("""{"versionCode": 2, "versionName": "1.1"}""", closeFirst = true)
        assertTrue(DebugLogStore.getLog(app).endsWith("업데이트 발견: 현재 1.0(1) -> 최신 1.1(2)"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun blankApkUrlFallsBackToTheBuiltInOne() {
        checkWith("""{"versionCode": 2, "versionName": "1.1", "apkUrl": ""}""")
        pressGo()
        // An empty apkUrl is treated like a missing one, so the built-in release.apk address is
        // opened instead.
        assertEquals("https://app-updates.example/release.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun sameVersionIsLatest() {
        checkWith("""{"versionCode": 1, "versionName": "1.0"}""")
        assertEquals("이미 최신 버전입니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingFileFailsAndReEnablesTheButton() {
        val button = checkWith(null).findViewById<Button>(R.id.btnCheckUpdate)
        assertEquals("업데이트 확인에 실패했습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        // The log entry carries the HTTP status, here 404 from the server's missing-file branch.
        assertTrue(DebugLogStore.getLog(app).endsWith("업데이트 확인 실패: HTTP 404"))
    }
}
