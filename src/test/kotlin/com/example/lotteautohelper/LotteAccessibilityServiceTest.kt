/*
 * Drives LotteAccessibilityService with windows and events built by the Screens.kt helpers. It
 * reads the results from AutomationStore, DebugLogStore, and the activities and global actions the
 * service leaves behind. setUp gives every test a fresh service with monitoring on, a resolvable
 * camera and courier launcher, and 2 s of uptime. Most tests then show a screen and send an event.
 * step waits 900 ms first, so a chain of step calls walks the automation one state per call, while
 * runAtStep jumps straight to a state.
 */
package com.example.lotteautohelper

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.provider.MediaStore
import android.view.accessibility.AccessibilityNodeInfo
import com.example.lotteautohelper.stubs.MmsProviderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The app's classes are instrumented so that their System.currentTimeMillis follows the looper.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.lotteautohelper"])
class LotteAccessibilityServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: LotteAccessibilityService

    /**
     * The sent bubble sits on the right (x 600 to 1040) and the received one on the left. The
     * waybill 1234-5678-90 is expected back as 1234567890, without hyphens.
     */
    private val sentBubble = node("롯데택배 배송이 완료되었습니다.\n운송장번호: 1234-5678-90", Rect(600, 1500, 1040, 1800))
    private val receivedBubble = node("안녕하세요", Rect(40, 1000, 500, 1100))

    @Before
    fun setUp() {
        service = Robolectric.setupService(LotteAccessibilityService::class.java)
        AutomationStore.setMonitoring(app, true)
        // Without these filters, neither the camera intent nor the courier launch intent would
        // resolve in Robolectric's package manager.
        register(ComponentName("com.example.camera", "Camera"), MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, Intent.CATEGORY_DEFAULT)
        register(ComponentName(COURIER, "Main"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        // The service's rate limits count from uptime zero, as after a phone's boot.
        advance(2_000)
    }

    private fun register(component: ComponentName, action: String, category: String) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(category) })
    }

    private fun log() = DebugLogStore.getLog(app)

    /**
     * Each call removes the intent it returns, so a second call sees only later starts, or null.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Waits out the 900 ms gap, shows [nodes] of [pkg] and hands the service an event; the step after it. */
    private fun step(vararg nodes: AccessibilityNodeInfo, pkg: String = COURIER): String {
        advance(900)
        service.show(pkg, *nodes)
        service.event(pkg)
        return AutomationStore.getStep(app)
    }

    /** The dashboard after a return home starts the automation at OPEN_MENU. */
    private fun startAutomationFromDashboard() {
        // With this flag set, the dashboard counts as the end of a return home and starts the run.
        AutomationStore.setReturningToHome(app, true)
        service.show(COURIER, *dashboard())
        service.event(COURIER)
        assertTrue(AutomationStore.isAutomationActive(app))
        assertEquals("OPEN_MENU", AutomationStore.getStep(app))
    }

    /** A run that has just reached [step]. */
    private fun runAtStep(step: String) {
        AutomationStore.setAutomationActive(app, true)
        // A start time of now keeps the run from counting as timed out.
        AutomationStore.setAutomationStartTime(app, System.currentTimeMillis())
        AutomationStore.setStep(app, step)
    }

    @Test
    fun deliveryConfirmationArmsTheMmsWatchAndOpensTheCameraOncePerBucket() {
        service.show(COURIER, node("배달완료"), node("구역 A-12"), node("인수자 본인"))
        service.event(COURIER, "배달완료를 확정하였습니다.")
        assertTrue(AutomationStore.isMmsMonitorArmed(app))
        assertTrue(AutomationStore.isAwaitingCameraCapture(app))
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted()!!.action)
        assertTrue(log().endsWith("배달완료 확정 문구 감지 -> 기본 카메라 실행"))

        // With the pending capture cleared, a repeat of the same event at the same clock time
        // still opens no camera.
        AutomationStore.clearPendingCameraCapture(app)
        service.event(COURIER, "배달완료를 확정하였습니다.")
        assertNull(nextStarted())
    }

    @Test
    fun deliveryConfirmationOnAnotherScreenIsHeldBack() {
        // The phrase is on screen, but the zone and recipient nodes of the test above are absent.
        service.show(COURIER, node("배달완료를 확정하였습니다."), node("배달완료"))
        service.event(COURIER)
        assertFalse(AutomationStore.isMmsMonitorArmed(app))
        assertNull(nextStarted())
        assertTrue(log().endsWith("배달완료 확정 문구 감지 -> 배달완료 화면 아님, 실행 보류"))
    }

    @Test
    fun sentDeliveryMessageOpensTheCameraWithItsWaybill() {
        service.show(MESSAGES, receivedBubble, sentBubble)
        service.event(MESSAGES)
        assertEquals("1234567890", AutomationStore.getPendingWaybill(app))
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted()!!.action)
    }

    @Test
    fun processedWaybillIsSkipped() {
        // The waybill is stored in hyphen-free form, which matches the waybill read from the
        // bubble.
        AutomationStore.addProcessedWaybill(app, "1234567890")
        service.show(MESSAGES, sentBubble)
        service.event(MESSAGES)
        assertFalse(AutomationStore.isAwaitingCameraCapture(app))
        assertNull(nextStarted())
        assertTrue(log().endsWith("중복 운송장 감지 -> 카메라 실행 건너뜀: 1234567890"))
    }

    @Test
    fun rescanFindsABubbleThatArrivesAfterTheEvent() {
        service.show(MESSAGES, receivedBubble)
        // The event text names only the received bubble; the sent one appears afterwards and is
        // found by a rescan within 250 ms.
        service.event(MESSAGES, "안녕하세요")
        assertFalse(AutomationStore.isAwaitingCameraCapture(app))
        service.show(MESSAGES, receivedBubble, sentBubble)
        advance(250)
        assertEquals("1234567890", AutomationStore.getPendingWaybill(app))
        assertTrue(log().endsWith("메시지 재스캔 후 카메라 실행, 음량다운 촬영 대기"))
    }

    @Test
    fun nothingIsDetectedWhileNotMonitoring() {
        AutomationStore.setMonitoring(app, false)
        service.show(MESSAGES, sentBubble)
        service.event(MESSAGES)
        // 1.5 s is longer than the 250 ms rescan seen in the test above.
        advance(1_500)
        assertFalse(AutomationStore.isAwaitingCameraCapture(app))
        assertNull(nextStarted())
    }

    @Test
    fun volumeDownAfterTheShotReturnsToTheDashboardAndStartsTheAutomation() {
        service.show(MESSAGES, sentBubble)
        service.event(MESSAGES)
        // This takes the camera intent off the queue, so later checks see only the return to the
        // courier app.
        nextStarted()
        // False means the key is not consumed, so the release still reaches the foreground app.
        assertFalse(service.volumeDownReleased())
        // The courier app is brought up exactly 1000 ms after the release: nothing at 999 ms, the
        // launch at 1000 ms.
        advance(999)
        assertNull(nextStarted())
        advance(1)
        assertEquals(COURIER, nextStarted()!!.component!!.packageName)
        assertTrue(AutomationStore.isReturningToHome(app))
        assertFalse(AutomationStore.isAwaitingCameraCapture(app))

        // A photo transfer screen in place of the dashboard makes the service press Back once.
        service.show(COURIER, node("사진전송"), node("운송장번호"))
        service.event(COURIER)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals("OPEN_MENU", step(*dashboard()))
        assertFalse(AutomationStore.isReturningToHome(app))
        assertTrue(AutomationStore.isAutomationActive(app))
    }

    @Test
    fun volumeDownWithoutAPendingCaptureDoesNothing() {
        assertFalse(service.volumeDownReleased())
        advance(2_000)
        assertNull(nextStarted())
        assertFalse(AutomationStore.isReturningToHome(app))
    }

    @Test
    fun automationWalksThePhotoTransferScreensAndResets() {
        Robolectric.setupContentProvider(MmsProviderStub::class.java, "mms")
        // Dates go in as whole seconds, as the provider keeps them.
        sentMms(System.currentTimeMillis() / 1000L, "운송장번호: 1234-5678-90")
        // The watch is armed here so the end of the run can be seen to disarm it.
        AutomationStore.setMmsMonitorArmed(app, true)
        startAutomationFromDashboard()

        val menu = node(desc = "메뉴", at = Rect(0, 60, 150, 210), click = true)
        // This is the same dashboard, with its top-left menu node swapped for one whose click can
        // be checked.
        service.show(COURIER, menu, *dashboard().drop(1).toTypedArray())
        service.event(COURIER)
        assertTrue(menu.clicked())
        assertEquals("OPEN_DELIVERY", AutomationStore.getStep(app))

        val delivery = node("집배달", Rect(0, 400, 700, 500), click = true)
        assertEquals("OPEN_PHOTO_TRANSFER", step(delivery, node("배달완료", Rect(0, 500, 700, 600), click = true)))
        assertTrue(delivery.clicked())
        val photoTransfer = node("사진전송", Rect(0, 600, 700, 700), click = true)
        // After photo transfer is clicked the step stays the same; the next screen decides what
        // follows.
        assertEquals("OPEN_PHOTO_TRANSFER", step(delivery, photoTransfer))
        assertTrue(photoTransfer.clicked())

        val input = node(at = Rect(40, 300, 1040, 420), edit = true)
        val gallery = node(desc = "갤러리", at = Rect(900, 1200, 1040, 1340), click = true)
        val screen = arrayOf(node("사진전송", Rect(0, 60, 1080, 200)), input, gallery, node("전송", Rect(40, 2200, 1040, 2350), click = true))
        // The same screen is shown three times: the first event moves to INPUT_WAYBILL, the second
        // types the waybill, and the third clicks the gallery button.
        assertEquals("INPUT_WAYBILL", step(*screen))
        assertEquals("OPEN_GALLERY", step(*screen))
        // Exactly one action reached the input field: a set-text carrying the hyphen-free waybill
        // from the MMS.
        val typed = shadowOf(input).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, typed.first)
        assertEquals("1234567890", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals("PICK_BOTTOM_PHOTO", step(*screen))
        assertTrue(gallery.clicked())

        val photoTab = node("사진", Rect(0, 2250, 360, 2400), click = true)
        val firstPhoto = node(at = Rect(0, 300, 360, 660), click = true)
        val grid = arrayOf(firstPhoto, node(at = Rect(360, 300, 720, 660), click = true), photoTab)
        // In the gallery app the bottom tab is clicked first, then the top-left photo of the grid.
        assertEquals("PICK_FIRST_GALLERY_PHOTO", step(*grid, pkg = "com.sec.android.gallery3d"))
        assertTrue(photoTab.clicked())
        assertEquals("WAIT_SEND_CONFIRMATION", step(*grid, pkg = "com.sec.android.gallery3d"))
        assertTrue(firstPhoto.clicked())

        // The upload takes a few seconds before the app confirms it.
        advance(3_000)
        assertEquals("OPEN_POST_SEND_MENU", step(node("사진을 전송했습니다")))
        assertFalse(AutomationStore.isMmsMonitorArmed(app))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        // After sending, the menu sits on the top right, unlike the dashboard's top-left one.
        val topRightMenu = node(desc = "메뉴", at = Rect(930, 60, 1080, 210), click = true)
        assertEquals("OPEN_POST_SEND_DELIVERY", step(node("사진전송", Rect(150, 60, 900, 210)), topRightMenu))
        assertTrue(topRightMenu.clicked())
        val postDelivery = node("집배달", Rect(0, 400, 700, 500), click = true)
        assertEquals("OPEN_POST_SEND_COMPLETE", step(postDelivery))
        val complete = node("배달완료", Rect(0, 500, 700, 600), click = true)
        // Clicking the completion item ends the run and returns the step to IDLE.
        assertEquals("IDLE", step(postDelivery, complete))
        assertTrue(complete.clicked())
        assertFalse(AutomationStore.isAutomationActive(app))
    }

    @Test
    fun cachedWaybillWinsOverTheNewestMms() {
        Robolectric.setupContentProvider(MmsProviderStub::class.java, "mms")
        sentMms(System.currentTimeMillis() / 1000L, "운송장번호: 9999-8888-77")
        // The cached value, given with hyphens, is typed hyphen-free and wins over the
        // 9999-8888-77 message in the provider.
        AutomationStore.setAutomationWaybill(app, "1234-5678-90")
        runAtStep("INPUT_WAYBILL")
        val input = node(at = Rect(40, 300, 1040, 420), edit = true)
        assertEquals("OPEN_GALLERY", step(node("사진전송"), input, node("전송", click = true)))
        val typed = shadowOf(input).performedActionsWithArgs.single().second
        assertEquals("1234567890", typed.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
    }

    @Test
    fun missingWaybillResetsTheRun() {
        // With no cache and no registered provider there is no waybill, so the run resets.
        runAtStep("INPUT_WAYBILL")
        assertEquals("IDLE", step(node("사진전송"), node(edit = true), node("전송", click = true)))
        assertTrue(log().endsWith("INPUT_WAYBILL: 최근 보낸 MMS에서 운송장번호를 찾지 못함"))
    }

    @Test
    fun stepStalledForTenSecondsResetsOnTheNextEvent() {
        startAutomationFromDashboard()
        // 10,001 ms is just past ten seconds; the test then sends one more event and checks that
        // the run was ended.
        advance(10_001)
        service.event(COURIER)
        assertFalse(AutomationStore.isAutomationActive(app))
        assertEquals("IDLE", AutomationStore.getStep(app))
        assertTrue(log().endsWith("자동화 시간 초과"))
    }
}
