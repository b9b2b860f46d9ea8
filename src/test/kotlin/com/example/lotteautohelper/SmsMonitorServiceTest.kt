/*
 * sentMms writes sent messages into MmsProviderStub, which each test registers under the mms
 * authority. The tests then start SmsMonitorService by hand and advance the main looper one second
 * at a time so its poll runs. Messages are dated relative to the start second the service
 * recorded.
 */
package com.example.lotteautohelper

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import com.example.lotteautohelper.stubs.MmsProviderStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Puts a sent MMS with one text/plain part (inline, or as a file) into the MMS stand-in. */
fun sentMms(dateSeconds: Long, text: String, asFile: Boolean = false): String {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val pdu = ContentValues().apply {
        put(Telephony.Mms.DATE, dateSeconds)
        put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT)
    }
    // The message id is the new row's last path segment, and the part is then filed under that
    // id's part URI so it belongs to the message.
    val id = resolver.insert(Telephony.Mms.CONTENT_URI, pdu)!!.lastPathSegment!!
    val part = ContentValues().apply { put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain") }
    // asFile puts the text in a temporary file referenced by _data instead of the text column, so
    // the other way of storing a part body gets read too.
    if (asFile) {
        val file = File.createTempFile("part", ".txt").apply { writeText(text); deleteOnExit() }
        part.put(Telephony.Mms.Part._DATA, file.path)
    } else {
        part.put(Telephony.Mms.Part.TEXT, text)
    }
    resolver.insert(Uri.parse("content://mms/$id/part"), part)
    return id
}

@RunWith(RobolectricTestRunner::class)
class SmsMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun registerMmsStore() {
        Robolectric.setupContentProvider(MmsProviderStub::class.java, "mms")
    }

    private fun startMonitor(armed: Boolean): Long {
        val intent = Intent(app, SmsMonitorService::class.java).setAction("ACTION_START_MONITOR")
        // create and startCommand run the start action, which records the start time that the
        // caller gets back in seconds.
        val service = Robolectric.buildService(SmsMonitorService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
        // Starting leaves the armed flag alone, so each test sets it after the start.
        AutomationStore.setMmsMonitorArmed(app, armed)
        return AutomationStore.getMonitorStartTime(app) / 1000L
    }


    @Test
    fun armedWatchCachesTheNewestSentWaybill() {
        val start = startMonitor(armed = true)
        assertTrue(AutomationStore.isMonitoring(app))
        sentMms(start - 60, "운송장번호: 9999-8888-77")
        sentMms(start, "롯데택배 배송이 완료되었습니다.\n운송장번호: 1234-5678-90")
        advance(1_000)
        assertEquals("1234567890", AutomationStore.getAutomationWaybill(app))
        assertTrue(DebugLogStore.getLog(app).endsWith("최신 MMS 운송장 감지: 1234567890"))
    }

    @Test
    fun messagesOlderThanTheStartOrAlreadySeenAreIgnored() {
        val start = startMonitor(armed = true)
        // A message one second before the start second fails the cutoff, leaving the cache empty.
        sentMms(start - 1, "운송장번호: 1111-2222-33")
        advance(1_000)
        assertEquals("", AutomationStore.getAutomationWaybill(app))

        sentMms(start + 1, "운송장번호: 4444555566", asFile = true)
        advance(1_000)
        assertEquals("4444555566", AutomationStore.getAutomationWaybill(app))
        // With the cache cleared, the same message is not cached again because its id and date
        // were recorded.
        AutomationStore.clearAutomationWaybill(app)
        advance(1_000)
        assertEquals("", AutomationStore.getAutomationWaybill(app))
    }

    @Test
    fun unarmedWatchReadsNothing() {
        val start = startMonitor(armed = false)
        sentMms(start + 1, "운송장번호: 1234-5678-90")
        advance(1_000)
        assertEquals("", AutomationStore.getAutomationWaybill(app))
        // Unarmed, the poll does not even record a last-seen id.
        assertEquals("", AutomationStore.getLastMmsId(app))
    }
}
