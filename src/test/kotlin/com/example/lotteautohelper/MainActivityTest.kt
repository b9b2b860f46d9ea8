/*
 * Exercises MainActivity against the real AutomationStore and DebugLogStore, with permissions
 * granted through Robolectric's shadow application and accessibility turned on by writing
 * Settings.Secure. Buttons are numbered by their place among the visible ones, so hiding a granted
 * row renumbers the buttons after it. State changed outside the screen shows up after advance,
 * since the screen re-reads its state on the main looper. The monitor toggle only sends intents,
 * so the test drives SmsMonitorService itself.
 */
package com.example.lotteautohelper

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through create, start and resume, so the status texts are already
     * filled.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()


    /**
     * The list holds two colon-separated entries with the app's service second, so the check must
     * find it anywhere in the list.
     */
    private fun enableAccessibility() = Settings.Secure.putString(
        app.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "com.other/.Reader:com.example.lotteautohelper/.LotteAccessibilityService"
    )

    /** Answers the permission dialog that the button opened. */
    private fun MainActivity.answerPermission(buttonId: Int, permission: String, granted: Boolean) {
        // The shadow records the request the click made, which must ask for exactly the one
        // permission.
        click(buttonId)
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // The grant is made before the result arrives, so any permission check the callback runs
        // sees the new state.
        if (granted) shadowOf(app).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result reuses the request's own code, as the system would answer.
        onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(result))
    }

    @Test
    fun statusScreenShowsStateAndNumbersVisibleButtons() {
        val activity = launch()
        // With nothing stored, the status reads stopped, with no pending capture and zero
        // processed waybills.
        assertEquals(
            "앱 버전: 1.0\n감시 상태: 중지\n카메라 촬영 대기: 없음\n" +
                "현재 자동화 흐름: 카메라 실행 -> 볼륨다운 감지 -> 최근 사진 확인 -> 롯데 사진전송 이동\n처리된 운송장 수: 0건",
            activity.text(R.id.tvStatus)
        )
        assertEquals("SMS 권한 상태\n현재: 허용 안 됨", activity.text(R.id.tvSmsPermissionState))
        assertEquals("사진 권한 상태\n현재: 허용 안 됨", activity.text(R.id.tvImagePermissionState))
        assertEquals("접근성 서비스 상태\n현재: 꺼짐", activity.text(R.id.tvAccessibilityState))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvDesc).visibility)
        // With nothing granted, all eight buttons show, numbered 1 to 8 in layout order.
        val buttons = listOf(
            R.id.btnGrantSms, R.id.btnGrantImage, R.id.btnOpenAccessibility, R.id.btnToggleMonitor,
            R.id.btnCheckUpdate, R.id.btnClearWaybills, R.id.btnClearLog, R.id.btnViewLog
        ).map { activity.text(it) }
        assertEquals(
            listOf(
                "1. SMS 읽기 권한 허용", "2. 사진 읽기 권한 허용", "3. 접근성 설정 확인", "4. 감시 시작",
                "5. 업데이트 확인", "6. 중복 운송장 초기화", "7. 로그 지우기", "8. 로그 보기"
            ),
            buttons
        )
    }

    @Test
    fun grantingSmsHidesItsRowAndRenumbers() {
        val activity = launch()
        activity.answerPermission(R.id.btnGrantSms, Manifest.permission.READ_SMS, granted = true)
        assertEquals("SMS 읽기 권한을 허용했습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(DebugLogStore.getLog(app).endsWith("SMS 읽기 권한 허용"))
        // Granting hides both the SMS state row and its button, so the image button becomes number
        // 1.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvSmsPermissionState).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnGrantSms).visibility)
        assertEquals("1. 사진 읽기 권한 허용", activity.text(R.id.btnGrantImage))
    }

    @Test
    fun deniedSmsPermissionToasts() {
        launch().answerPermission(R.id.btnGrantSms, Manifest.permission.READ_SMS, granted = false)
        assertEquals("SMS 읽기 권한이 거부되었습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantingPhotoAsksForMediaImages() {
        val activity = launch()
        // The photo button asks for READ_MEDIA_IMAGES; with SMS still not granted, the
        // accessibility button becomes number 2.
        activity.answerPermission(R.id.btnGrantImage, Manifest.permission.READ_MEDIA_IMAGES, granted = true)
        assertEquals("사진 읽기 권한을 허용했습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnGrantImage).visibility)
        assertEquals("2. 접근성 설정 확인", activity.text(R.id.btnOpenAccessibility))
    }

    @Test
    fun photoAccessLimitedToSelectedPhotos() {
        // Only the partial-access permission is granted, which the screen reports as its own
        // state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals("사진 권한 상태\n현재: 선택한 사진만 허용", launch().text(R.id.tvImagePermissionState))
    }

    @Test
    fun accessibilityButtonOpensSettingsAndStateFollowsTheSetting() {
        val activity = launch()
        activity.click(R.id.btnOpenAccessibility)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(DebugLogStore.getLog(app).endsWith("접근성 설정 화면 열기"))

        // The setting changes after launch, and within one second the screen shows the service as
        // on without being reopened.
        enableAccessibility()
        advance(1_000)
        assertEquals("접근성 서비스 상태\n현재: 켜짐", activity.text(R.id.tvAccessibilityState))
    }

    @Test
    fun monitorToggleStartsAndStopsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_MEDIA_IMAGES)
        enableAccessibility()
        val activity = launch()

        activity.click(R.id.btnToggleMonitor)
        // Robolectric records the start instead of running it, so the service is built from the
        // same intent and started by hand.
        val start = shadowOf(app).nextStartedService
        assertEquals(SmsMonitorService::class.java.name, start.component!!.className)
        assertEquals("ACTION_START_MONITOR", start.action)
        val service = Robolectric.buildService(SmsMonitorService::class.java, start).create().startCommand(0, 1)
        advance(1_000)
        assertTrue(activity.text(R.id.tvStatus).contains("감시 상태: 감시 중"))
        // With both permissions granted, only the accessibility button precedes the toggle, hence
        // number 2.
        assertEquals("2. 감시 중지", activity.text(R.id.btnToggleMonitor))

        activity.click(R.id.btnToggleMonitor)
        val stop = shadowOf(app).nextStartedService
        assertEquals("ACTION_STOP_MONITOR", stop.action)
        // The stop intent is handed to the running service directly, and the service must stop
        // itself.
        service.get().onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        advance(1_000)
        assertEquals("2. 감시 시작", activity.text(R.id.btnToggleMonitor))
    }

    @Test
    fun monitorToggleRefusedUntilEachRequirementHolds() {
        val activity = launch()
        // The requirements are checked in the order SMS, photos, accessibility, and each refusal
        // toasts the first one missing. Only the accessibility refusal is checked in the log, and
        // no service is started.
        activity.click(R.id.btnToggleMonitor)
        assertEquals("먼저 SMS 읽기 권한을 허용해 주세요.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        activity.click(R.id.btnToggleMonitor)
        assertEquals("먼저 사진 읽기 권한을 허용해 주세요.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.click(R.id.btnToggleMonitor)
        assertEquals("먼저 접근성 서비스를 켜 주세요.", ShadowToast.getTextOfLatestToast())
        assertTrue(DebugLogStore.getLog(app).endsWith("감시 시작 실패: 접근성 서비스 꺼짐"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun monitorStopsAfterItsRequirementsAreGone() {
        // With the monitoring flag already set, the toggle stops monitoring even though no
        // requirement holds.
        AutomationStore.setMonitoring(app, true)
        launch().click(R.id.btnToggleMonitor)
        assertEquals("ACTION_STOP_MONITOR", shadowOf(app).nextStartedService.action)
        assertEquals("감시를 중지합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearingProcessedWaybillsEmptiesTheList() {
        AutomationStore.addProcessedWaybill(app, "1234-5678-90")
        val activity = launch()
        // A stored waybill counts once in the status line.
        assertTrue(activity.text(R.id.tvStatus).endsWith("처리된 운송장 수: 1건"))
        activity.click(R.id.btnClearWaybills)
        assertTrue(activity.text(R.id.tvStatus).endsWith("처리된 운송장 수: 0건"))
        assertTrue(DebugLogStore.getLog(app).endsWith("중복 운송장 초기화"))
        assertEquals("중복 운송장을 초기화했습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearingTheLogLeavesOnlyItsOwnLine() {
        DebugLogStore.addLog(app, "이전 기록")
        launch().click(R.id.btnClearLog)
        // Clearing then logs its own entry, so exactly one line remains.
        val lines = DebugLogStore.getLog(app).lines()
        assertEquals(1, lines.size)
        assertTrue(lines[0].endsWith("] 로그 초기화"))
        assertEquals("로그를 지웠습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewLogOpensLogActivity() {
        launch().click(R.id.btnViewLog)
        // The button starts LogActivity by explicit component.
        val started: Intent = shadowOf(app).nextStartedActivity
        assertEquals(LogActivity::class.java.name, started.component!!.className)
    }
}
