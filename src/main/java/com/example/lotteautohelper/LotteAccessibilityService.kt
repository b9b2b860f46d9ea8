/*
 * Watches a messaging app and the Lotte app through accessibility events, opens the camera when a
 * completed-delivery message or the delivery-confirmation text shows up, and then drives the Lotte
 * app's photo-transfer screens with clicks and gesture taps. All run state lives in
 * AutomationStore: the monitoring flag, a pending camera capture with its launch time, a
 * returning-to-home flag, the automation-active flag, the current step name and the last action
 * time. The flow is detection, camera launch, volume-down release, a delayed return to the Lotte
 * app, back presses until the main dashboard shows, and then one step handler per event, each
 * moving on through goNext. Nodes are found by normalized text, description, view id and position
 * inside the active window's bounds.
 */
package com.example.lotteautohelper

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.app.ActivityCompat

class LotteAccessibilityService : AccessibilityService() {

    /**
     * Bound to the main looper, so the delayed rescans and the post-capture return run on the same
     * thread as the accessibility callbacks and can read and write the two throttle fields below
     * without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Uptime in ms of the last messaging-event debug log; used to log at most once per 1200 ms.
     */
    private var lastMessageDebugLogAt: Long = 0L
    /**
     * Uptime in ms of the last time a rescan burst was scheduled; a new burst is refused within
     * 1200 ms of it.
     */
    private var lastMessageRescanScheduledAt: Long = 0L

    /**
     * The order of stages matters: the return-to-home branch takes the event on its own, then the
     * two detectors run only while no run is active, and only after that does the step machine get
     * the event.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val pkg = event.packageName?.toString() ?: return

        // While returning home, every Lotte event is spent on back presses and the dashboard
        // check, so detection and the step handlers never see it until handleReturnToHome clears
        // the flag.
        if (AutomationStore.isReturningToHome(this) && pkg == TargetAppConfig.TARGET_PACKAGE) {
            handleReturnToHome()
            return
        }

        // Detection needs an idle service: monitoring on, no active run, no return in progress and
        // no pending capture. The pending-capture check stops a second camera launch while the
        // first photo is still awaited.
        val shouldDetectDeliveryConfirmation =
            AutomationStore.isMonitoring(this) &&
                !AutomationStore.isAutomationActive(this) &&
                !AutomationStore.isReturningToHome(this) &&
                !AutomationStore.isAwaitingCameraCapture(this) &&
                pkg == TargetAppConfig.TARGET_PACKAGE
        if (shouldDetectDeliveryConfirmation) {
            handleDeliveryConfirmationEvent(event)
        }

        // Same idle conditions as the confirmation detector, but for messaging packages instead of
        // the Lotte package.
        val shouldDetectMessage =
            AutomationStore.isMonitoring(this) &&
                !AutomationStore.isAutomationActive(this) &&
                !AutomationStore.isReturningToHome(this) &&
                !AutomationStore.isAwaitingCameraCapture(this) &&
                isMessagingPackage(pkg)

        if (shouldDetectMessage) {
            handleMessagingEvent(event, pkg)
        }

        // From here on only an active run is handled; detection above may have just started a
        // capture but never an active run, so an idle service stops here.
        if (!AutomationStore.isAutomationActive(this)) return

        // Checked before the package and gap checks, so a stalled run is reset by the next event
        // from any app.
        if (hasAutomationTimedOut()) {
            resetAutomationWithLog("자동화 시간 초과")
            return
        }

        // The step is a plain string; a value that matches no branch of the when below makes the
        // event do nothing.
        val step = AutomationStore.getStep(this)

        // Gallery steps run in another app's window; all other steps need the Lotte app in front.
        if (step != "PICK_BOTTOM_PHOTO" &&
            step != "PICK_FIRST_GALLERY_PHOTO" &&
            pkg != TargetAppConfig.TARGET_PACKAGE
        ) return

        val now = SystemClock.uptimeMillis()
        // Both sides use uptime, matching what goNext and stampAction store. A stored 0, as set
        // when a run begins, always passes. Example: goNext at uptime 50 000 holds every handler
        // back until 50 900.
        if (now - AutomationStore.getLastActionTime(this) < 900L) return

        when (step) {
            "OPEN_MENU" -> handleOpenMenu()
            "OPEN_DELIVERY" -> handleOpenDelivery()
            "OPEN_PHOTO_TRANSFER" -> handleOpenPhotoTransfer()
            "INPUT_WAYBILL" -> handleInputWaybill()
            "OPEN_GALLERY" -> handleOpenGallery()
            "PICK_BOTTOM_PHOTO" -> handlePickBottomPhoto()
            "PICK_FIRST_GALLERY_PHOTO" -> handlePickFirstGalleryPhoto()
            "WAIT_SEND_CONFIRMATION" -> handleWaitSendConfirmation()
            "OPEN_POST_SEND_MENU" -> handleOpenPostSendMenu()
            "OPEN_POST_SEND_DELIVERY" -> handleOpenPostSendDelivery()
            "OPEN_POST_SEND_COMPLETE" -> handleOpenPostSendComplete()
        }
    }

    /**
     * Nothing is held that needs releasing on interruption.
     */
    override fun onInterrupt() {}

    // Volume-down release is treated as the camera shutter; the key itself is never consumed.
    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Only the key release counts, so holding the key fires once. The platform delivers key
        // events here only if the service is configured to filter them.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.action == KeyEvent.ACTION_UP
        ) {
            // With no capture pending the key passes on untouched.
            if (!AutomationStore.isAwaitingCameraCapture(this)) return false
            val launchTime = AutomationStore.getCameraLaunchTime(this)
            // A pending capture without a positive launch time cannot be checked against the 60 s
            // window, so it is dropped.
            if (launchTime <= 0L) {
                AutomationStore.clearPendingCameraCapture(this)
                return false
            }
            DebugLogStore.addLog(this, "음량다운 감지 -> 최근 사진 확인 대기")
            // The launch time is read now and captured in the callback. Extra presses post extra
            // callbacks, but the first one clears the pending capture, so later ones stop at their
            // awaiting check.
            handler.postDelayed({
                returnToLotteHomeAfterCapture(launchTime)
            }, RETURN_TO_LOTTE_DELAY_MS)
        }
        // Returning false on every path leaves the volume key working normally.
        return false
    }

    /**
     * An exact match against the known set, or any package name containing the lowercase fragment
     * "messag".
     */
    private fun isMessagingPackage(pkg: String): Boolean {
        return MESSAGE_PACKAGES.contains(pkg) || pkg.contains("messag")
    }

    /**
     * Fires on Lotte-app events: finds the confirmation text, checks that the whole screen is the
     * delivery-complete screen, de-duplicates, arms the MMS monitor flags and opens the camera.
     */
    private fun handleDeliveryConfirmationEvent(event: AccessibilityEvent) {
        // The text may come from the event, its source node or the whole active window; the first
        // match is used.
        val matchedText = extractDeliveryConfirmationText(event) ?: return
        val root = rootInActiveWindow ?: return
        // The text alone is not enough; the screen title and at least two anchors must also be
        // present.
        if (!isDeliveryCompleteScreen(root)) {
            DebugLogStore.addLog(this, "배달완료 확정 문구 감지 -> 배달완료 화면 아님, 실행 보류")
            return
        }

        // The signature joins the normalized text with a 3 s uptime bucket, so repeat events
        // within one bucket are ignored. Example: uptimes 10 500 and 11 900 both give bucket 3 and
        // launch once; 12 100 gives bucket 4 and may launch again.
        val signature = normalize(matchedText) + ":" + (SystemClock.uptimeMillis() / 3000L)
        if (signature.isBlank()) return
        if (AutomationStore.getLastDeliveryConfirmationSignature(this) == signature) return

        // The signature is stored before the camera launch, so a failed launch is not retried
        // within the same bucket.
        AutomationStore.setLastDeliveryConfirmationSignature(this, signature)
        AutomationStore.setMmsMonitorArmed(this, true)
        AutomationStore.setMonitorStartTime(this, System.currentTimeMillis())
        // The last SMS date is set to 0 and the last MMS id is cleared, together with a fresh
        // monitor start time, so whatever reads these flags starts from a clean state.
        AutomationStore.setLastSmsDate(this, 0L)
        AutomationStore.clearLastMmsId(this)
        DebugLogStore.addLog(this, "배달완료 확정 문구 감지 -> 최신 MMS 감시 시작")
        val cameraLaunchTime = System.currentTimeMillis()
        // No waybill is known on this path, so the pending entry is tagged with the launch time.
        // The launch time is wall-clock ms and is later compared with System.currentTimeMillis.
        AutomationStore.beginPendingCameraCapture(
            this,
            "DELIVERY_CONFIRMATION_$cameraLaunchTime",
            cameraLaunchTime
        )
        if (launchCameraApp()) {
            DebugLogStore.addLog(this, "배달완료 확정 문구 감지 -> 기본 카메라 실행")
        } else {
            // A failed launch clears the pending capture; otherwise the awaiting flag would block
            // both detectors.
            AutomationStore.clearPendingCameraCapture(this)
            DebugLogStore.addLog(this, "배달완료 확정 문구 감지 후 카메라 실행 실패")
        }
    }

    /**
     * Tries the cheap sources first: the event's own text list, then a depth-first search of the
     * source node, then of the whole active window. Returns the first trimmed string that contains
     * the confirmation text.
     */
    private fun extractDeliveryConfirmationText(event: AccessibilityEvent): String? {
        val eventText = event.text
            ?.mapNotNull { it?.toString()?.trim() }
            ?.firstOrNull { containsDeliveryConfirmationText(it) }
        if (!eventText.isNullOrBlank()) return eventText

        val sourceText = extractMatchingText(event.source) { text ->
            containsDeliveryConfirmationText(text)
        }
        if (!sourceText.isNullOrBlank()) return sourceText

        return extractMatchingText(rootInActiveWindow) { text ->
            containsDeliveryConfirmationText(text)
        }
    }

    /**
     * Handles an event from a messaging app: logs it, which also schedules rescans, then looks for
     * an outgoing bubble that names Lotte delivery and says it is complete, and opens the camera
     * for it.
     */
    private fun handleMessagingEvent(event: AccessibilityEvent, pkg: String) {
        maybeLogMessagingEvent(event, pkg)

        val bodyText = extractOutgoingBubbleTextFromEvent(event) ?: return
        val signature = normalize(bodyText)
        if (signature.isBlank()) return
        // Both keywords must appear after whitespace removal; this is the same test as
        // containsTargetKeywords.
        if (!(signature.contains(normalize("롯데택배")) &&
                signature.contains(normalize("완료되었습니다.")))
        ) return
        // The last signature stays stored until a different message is seen, so the same bubble
        // text raised by many events, or seen again later, launches the camera only once.
        if (AutomationStore.getLastDetectedMessageSignature(this) == signature) return

        AutomationStore.setLastDetectedMessageSignature(this, signature)
        DebugLogStore.addLog(this, "메시지 접근성 감지: ${shortText(bodyText)}")

        // A waybill already recorded as processed skips the camera. A message without a waybill is
        // never treated as a duplicate here.
        val waybill = extractWaybillFromBody(bodyText)
        if (!waybill.isNullOrBlank() && AutomationStore.isWaybillProcessed(this, waybill)) {
            DebugLogStore.addLog(this, "중복 운송장 감지 -> 카메라 실행 건너뜀: $waybill")
            return
        }

        val cameraLaunchTime = System.currentTimeMillis()
        // Without a waybill the pending entry gets a tag built from the launch time, so it is
        // never blank.
        val pendingWaybill = waybill ?: "NO_WAYBILL_$cameraLaunchTime"
        AutomationStore.beginPendingCameraCapture(
            this,
            pendingWaybill,
            cameraLaunchTime
        )

        if (launchCameraApp()) {
            DebugLogStore.addLog(this, "메시지 감지 후 카메라 실행, 음량다운 촬영 대기")
        } else {
            AutomationStore.clearPendingCameraCapture(this)
            DebugLogStore.addLog(this, "카메라 앱 실행 실패로 대기 상태 해제")
        }
    }

    /**
     * The messaging UI can fill in a bubble after the event that announced it, so the window is
     * scanned again at 250, 700 and 1400 ms. Bursts are at least 1200 ms apart: events at 0, 500
     * and 1300 ms schedule bursts only at 0 and 1300.
     */
    private fun scheduleMessagingRescans(pkg: String) {
        val now = SystemClock.uptimeMillis()
        if (now - lastMessageRescanScheduledAt < 1200L) return
        lastMessageRescanScheduledAt = now
        longArrayOf(250L, 700L, 1400L).forEach { delay ->
            handler.postDelayed({
                tryDetectOutgoingMessageFromRoot(pkg)
            }, delay)
        }
    }

    /**
     * Runs from the handler, possibly well after the event, so monitoring, active run and pending
     * capture are checked again at run time.
     */
    private fun tryDetectOutgoingMessageFromRoot(pkg: String) {
        if (!AutomationStore.isMonitoring(this) ||
            AutomationStore.isAutomationActive(this) ||
            AutomationStore.isAwaitingCameraCapture(this)
        ) return

        val root = rootInActiveWindow ?: return
        val activePkg = root.packageName?.toString().orEmpty()
        // The rescan proceeds if either the window now in front or the package of the original
        // event is a messaging app.
        if (!isMessagingPackage(activePkg) && !isMessagingPackage(pkg)) return

        // Unlike the event path, only the root window is scanned here.
        val bodyText = extractOutgoingBubbleText(root) ?: return
        if (!containsTargetKeywords(bodyText)) return

        val signature = normalize(bodyText)
        // Shares the signature with handleMessagingEvent, so a bubble found by either path is not
        // acted on again by the other.
        if (AutomationStore.getLastDetectedMessageSignature(this) == signature) return

        AutomationStore.setLastDetectedMessageSignature(this, signature)
        DebugLogStore.addLog(this, "메시지 재스캔 감지: ${shortText(bodyText)}")

        val waybill = extractWaybillFromBody(bodyText)
        if (!waybill.isNullOrBlank() && AutomationStore.isWaybillProcessed(this, waybill)) {
            DebugLogStore.addLog(this, "중복 운송장 감지 -> 카메라 실행 건너뜀: $waybill")
            return
        }

        val cameraLaunchTime = System.currentTimeMillis()
        val pendingWaybill = waybill ?: "NO_WAYBILL_$cameraLaunchTime"
        AutomationStore.beginPendingCameraCapture(
            this,
            pendingWaybill,
            cameraLaunchTime
        )

        if (launchCameraApp()) {
            DebugLogStore.addLog(this, "메시지 재스캔 후 카메라 실행, 음량다운 촬영 대기")
        } else {
            AutomationStore.clearPendingCameraCapture(this)
            DebugLogStore.addLog(this, "카메라 앱 실행 실패로 대기 상태 해제")
        }
    }

    /**
     * Logs a short summary of a messaging event at most once per 1200 ms, and only on those logged
     * events does it ask for a rescan burst.
     */
    private fun maybeLogMessagingEvent(event: AccessibilityEvent, pkg: String) {
        val now = SystemClock.uptimeMillis()
        if (now - lastMessageDebugLogAt < 1200L) return
        lastMessageDebugLogAt = now

        // Keeps at most the first three non-blank texts, joined with " | ", so the log line stays
        // short.
        val text = event.text
            ?.mapNotNull { it?.toString()?.trim() }
            ?.filter { it.isNotBlank() }
            ?.take(3)
            ?.joinToString(" | ")
            .orEmpty()

        DebugLogStore.addLog(
            this,
            "메시지 이벤트: pkg=$pkg, type=${event.eventType}, class=${event.className}, text='${shortText(text, 60)}'"
        )
        scheduleMessagingRescans(pkg)
    }

    /**
     * Joins all non-blank event texts with newlines and tests the keywords on that whole block; if
     * it fails, the source node's outgoing bubbles are tried, then the root window's.
     */
    private fun extractOutgoingBubbleTextFromEvent(event: AccessibilityEvent): String? {
        val eventText = event.text
            ?.mapNotNull { it?.toString()?.trim() }
            ?.filter { it.isNotBlank() }
            ?.joinToString("\n")
            ?.trim()
            .orEmpty()

        if (containsTargetKeywords(eventText)) return eventText

        val sourceText = extractOutgoingBubbleText(event.source)
        if (!sourceText.isNullOrBlank() && containsTargetKeywords(sourceText)) return sourceText

        val rootText = extractOutgoingBubbleText(rootInActiveWindow)
        if (!rootText.isNullOrBlank() && containsTargetKeywords(rootText)) return rootText

        return null
    }

    // Outgoing bubbles sit on the right half, below the top third of the window.
    private fun extractOutgoingBubbleText(node: AccessibilityNodeInfo?): String? {
        node ?: return null
        // Without window bounds the right-half and top-third limits cannot be set, so nothing is
        // returned.
        val bounds = getActiveWindowBounds() ?: return null
        val rightStartX = bounds.left + (bounds.width() / 2)
        // Only nodes centred at or below the top-third line count.
        // For a 1080x2400 window at the origin, rightStartX is 540 and topThirdY is 800.
        val topThirdY = bounds.top + (bounds.height() / 3)
        val candidateTexts = mutableListOf<String>()

        collectRightSideTexts(
            node = node,
            rightStartX = rightStartX,
            topThirdY = topThirdY,
            result = candidateTexts
        )

        // Keeps the last 16 texts in pre-order, those lowest in the tree order. Example: 20 texts
        // collected gives texts 5 to 20 joined with newlines.
        if (candidateTexts.isEmpty()) return null
        return candidateTexts.takeLast(16).joinToString("\n")
    }

    /**
     * Depth-first and pre-order: a node's text is tested before its description, then its children
     * in order, and the first non-blank match anywhere ends the search.
     */
    private fun extractMatchingText(
        node: AccessibilityNodeInfo?,
        matcher: (String) -> Boolean
    ): String? {
        node ?: return null

        val nodeText = node.text?.toString()?.trim().orEmpty()
        if (nodeText.isNotBlank() && matcher(nodeText)) {
            return nodeText
        }

        val desc = node.contentDescription?.toString()?.trim().orEmpty()
        if (desc.isNotBlank() && matcher(desc)) {
            return desc
        }

        for (i in 0 until node.childCount) {
            val match = extractMatchingText(node.getChild(i), matcher)
            if (!match.isNullOrBlank()) {
                return match
            }
        }

        return null
    }

    /**
     * Adds the trimmed text of each visible node whose bounds centre lies at or right of
     * rightStartX and at or below topThirdY. Only text is read, not the content description.
     */
    private fun collectRightSideTexts(
        node: AccessibilityNodeInfo?,
        rightStartX: Int,
        topThirdY: Int,
        result: MutableList<String>
    ) {
        // An invisible node is skipped together with its whole subtree, even if some child would
        // be visible.
        if (node == null || !node.isVisibleToUser) return

        val rect = Rect()
        node.getBoundsInScreen(rect)
        val nodeText = node.text?.toString()?.trim().orEmpty()
        if (nodeText.isNotBlank() &&
            rect.centerX() >= rightStartX &&
            rect.centerY() >= topThirdY
        ) {
            result += nodeText
        }

        for (i in 0 until node.childCount) {
            collectRightSideTexts(node.getChild(i), rightStartX, topThirdY, result)
        }
    }

    /**
     * Whitespace is removed on both sides, so "롯데 택배" in a bubble still matches "롯데택배". Blank
     * input is rejected first.
     */
    private fun containsTargetKeywords(text: String): Boolean {
        val normalized = normalize(text)
        if (normalized.isBlank()) return false
        return normalized.contains(normalize("롯데택배")) &&
            normalized.contains(normalize("완료되었습니다."))
    }

    /**
     * Substring match of the normalized confirmation text, so surrounding text on the same node is
     * allowed.
     */
    private fun containsDeliveryConfirmationText(text: String): Boolean {
        val normalized = normalize(text)
        return normalized.isNotBlank() &&
            normalized.contains(normalize(DELIVERY_CONFIRMATION_TEXT))
    }

    /**
     * Runs 1 s after a volume-down release. It only checks that the capture is still pending and
     * that no more than 60 s have passed since the camera launch; the photo store itself is not
     * read here.
     */
    private fun returnToLotteHomeAfterCapture(cameraLaunchTime: Long) {
        if (!AutomationStore.isAwaitingCameraCapture(this)) return

        val now = System.currentTimeMillis()
        // Wall clock on both sides. Example: launch at T and key released at T+30 s, so this runs
        // at T+31 s and goes on; a release at T+59.5 s runs at T+60.5 s and only clears the
        // capture.
        if (now - cameraLaunchTime > RECENT_PHOTO_WINDOW_MS) {
            DebugLogStore.addLog(this, "\u79fb\ub300\ucc13??\u73e5\u044a\uc07a ?\ubdbf\uaecc ?\uc88f\uc29a ?\uc493\uced9 \u73e5\ub347\ub0b5 -> \u8e42\ub4e6\ud00e ?\ub348\uc908 ?\uafa8\uc9ba")
            AutomationStore.clearPendingCameraCapture(this)
            return
        }

        // The pending capture is cleared before the return begins, so further key presses do
        // nothing. A last action time of 0 lets the first back press in handleReturnToHome go out
        // at once.
        AutomationStore.clearPendingCameraCapture(this)
        AutomationStore.setReturningToHome(this, true)
        AutomationStore.setLastActionTime(this, 0L)

        if (launchLotteApp()) {
            DebugLogStore.addLog(this, "\u79fb\ub300\ucc13??\u73e5\u044a\uc07a ??1\u73e5??\uafa8\uc908 \u6fe1?\ub732 ?\uc579\uc45d\u6fe1?\u8e42\ub4e6\ud00e ?\ubdbf\uaecc")
        } else {
            // If the Lotte app cannot be launched the flag is cleared; otherwise its events would
            // keep going to the return handler.
            AutomationStore.setReturningToHome(this, false)
            DebugLogStore.addLog(this, "\u79fb\ub300\ucc13??\u73e5\u044a\uc07a ???\uba30\uc351 \u6fe1?\ub732 ?\uc579\uc45d\u6fe1?\u8e42\ub4e6\ud00e ?\u317d\ub663")
        }
    }

    /**
     * Called for each Lotte event while returning home: presses back at most once per 900 ms until
     * the main dashboard is recognised, then hands over to the step machine.
     */
    private fun handleReturnToHome() {
        val root = rootInActiveWindow ?: return
        if (isMainDashboard(root)) {
            AutomationStore.setReturningToHome(this, false)
            // The returning flag is cleared before the run starts, so the next Lotte event goes to
            // the step machine and no longer to this handler.
            beginPhotoTransferAutomation()
            DebugLogStore.addLog(this, "\u6fe1?\ub732 \u73e5\ub347\ub9b0 ?\ubdbe\u3203 \u8e42\ub4e6\ud00e ?\uafa8\uc9ba")
            return
        }

        val now = SystemClock.uptimeMillis()
        if (now - AutomationStore.getLastActionTime(this) < 900L) return

        // The action time is stamped only when back succeeds. A failed back press gives up the
        // return, leaving the service idle.
        if (performGlobalAction(GLOBAL_ACTION_BACK)) {
            AutomationStore.setLastActionTime(this, now)
            DebugLogStore.addLog(this, "\u6fe1?\ub732 \u73e5\ub347\ub9b0 ?\ubdbe\u3203?\u0448? ?\uafa8\ub572?\uc1f0\uc908 ?\u317b\uc908\u5a9b\u0080\u6e72?\uc495\ub8c4")
        } else {
            AutomationStore.setReturningToHome(this, false)
            DebugLogStore.addLog(this, "\u6fe1?\ub732 \u73e5\ub347\ub9b0 ?\ubdbe\u3203 \u8e42\ub4e6\ud00e ?\u317d\ub663: back ?\ubea4\ub021 ?\u317d\ubefe \u907a\ub347?")
        }
    }

    /**
     * Starts a run at OPEN_MENU with its time-out counted from now. The automation waybill is not
     * set here; INPUT_WAYBILL gets it through ensureAutomationWaybill.
     */
    private fun beginPhotoTransferAutomation() {
        AutomationStore.setAutomationActive(this, true)
        AutomationStore.setAutomationStartTime(this, System.currentTimeMillis())
        AutomationStore.setStep(this, "OPEN_MENU")
        AutomationStore.setLastActionTime(this, 0L)
    }

    private fun verifyRecentPhotoAndStartLotte(cameraLaunchTime: Long) {
        if (!AutomationStore.isAwaitingCameraCapture(this)) return
        if (!hasImagePermission()) {
            DebugLogStore.addLog(this, "최근 사진 확인 실패: 사진 읽기 권한 없음")
            return
        }

        val photoTakenAt = queryLatestPhotoTime()
        if (photoTakenAt == null) {
            DebugLogStore.addLog(this, "최근 사진 확인 실패: 사진을 찾지 못함")
            return
        }

        val now = System.currentTimeMillis()
        val photoIsAfterCameraLaunch = photoTakenAt >= cameraLaunchTime
        val photoIsRecent = now - photoTakenAt <= RECENT_PHOTO_WINDOW_MS

        DebugLogStore.addLog(
            this,
            "최근 사진 시각 확인: photo=$photoTakenAt, cameraLaunch=$cameraLaunchTime, ok=${photoIsAfterCameraLaunch && photoIsRecent}"
        )

        if (!photoIsAfterCameraLaunch || !photoIsRecent) {
            DebugLogStore.addLog(this, "최근 촬영 사진으로 판단되지 않아 롯데앱 실행 보류")
            return
        }

        val waybill = AutomationStore.getPendingWaybill(this)
        if (waybill.isNullOrBlank()) {
            AutomationStore.clearPendingCameraCapture(this)
            DebugLogStore.addLog(this, "대기 운송장 없음 -> 카메라 대기 해제")
            return
        }

        AutomationStore.clearPendingCameraCapture(this)
        startLottePhotoTransferAutomation(waybill)
    }

    private fun startLottePhotoTransferAutomation(waybill: String) {
        AutomationStore.setAutomationActive(this, true)
        AutomationStore.setAutomationStartTime(this, System.currentTimeMillis())
        AutomationStore.setStep(this, "OPEN_MENU")
        AutomationStore.setLastActionTime(this, 0L)
        AutomationStore.setAutomationWaybill(this, waybill)
        DebugLogStore.addLog(this, "최근 사진 확인 완료 -> 롯데앱 실행 시도")

        val launchIntent = packageManager.getLaunchIntentForPackage(TargetAppConfig.TARGET_PACKAGE)
        if (launchIntent == null) {
            DebugLogStore.addLog(this, "롯데앱 실행 실패: launchIntent 없음")
            AutomationStore.resetAutomation(this)
            return
        }

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(launchIntent)
        AutomationStore.addProcessedWaybill(this, waybill)
        DebugLogStore.addLog(this, "롯데앱 실행 성공 -> 사진전송 이동 시작")
    }

    /**
     * On the dashboard, tries an accessibility click on the best menu node, then a gesture tap on
     * its centre, then a tap at a fixed top-left point; the first success moves to OPEN_DELIVERY.
     */
    private fun handleOpenMenu() {
        val root = rootInActiveWindow ?: return

        if (isMainDashboard(root)) {
            val menuNode = findBestMenuNode(root)

            if (menuNode != null) {
                if (performClick(menuNode)) {
                    DebugLogStore.addLog(this, "OPEN_MENU: 좌측 상단 메뉴 클릭 성공")
                    goNext("OPEN_DELIVERY")
                    return
                }

                if (tapNodeCenter(menuNode)) {
                    DebugLogStore.addLog(this, "OPEN_MENU: 좌측 상단 메뉴 탭 성공")
                    goNext("OPEN_DELIVERY")
                    return
                }
            }

            if (tapTopLeftFallback()) {
                DebugLogStore.addLog(this, "OPEN_MENU: 좌측 상단 fallback 탭 성공")
                goNext("OPEN_DELIVERY")
                return
            }

            // A failed attempt stamps nothing, so the next event retries at once.
            DebugLogStore.addLog(this, "OPEN_MENU: 메뉴 클릭 실패")
            return
        }

        DebugLogStore.addLog(this, "OPEN_MENU: 메인화면 아님 -> 뒤로가기")
        // Off the dashboard, one back press is sent and stamped; the step stays OPEN_MENU and the
        // next try comes at least 900 ms later.
        if (performGlobalAction(GLOBAL_ACTION_BACK)) stampAction()
    }

    /**
     * Clicks the delivery entry by exact text. If the dashboard still shows, the menu did not
     * open, so it is opened again and only the action time is stamped, keeping the step.
     */
    private fun handleOpenDelivery() {
        if (clickByExactTexts(TargetAppConfig.DELIVERY_KEYWORDS)) {
            DebugLogStore.addLog(this, "OPEN_DELIVERY: 집배달 클릭 성공")
            goNext("OPEN_PHOTO_TRANSFER")
            return
        }

        val root = rootInActiveWindow ?: return
        if (isMainDashboard(root)) {
            DebugLogStore.addLog(this, "OPEN_DELIVERY: 집배달을 못 찾음 -> 메뉴 다시 시도")
            val menuNode = findBestMenuNode(root)
            if (menuNode != null && (performClick(menuNode) || tapNodeCenter(menuNode))) {
                stampAction()
                return
            }
            if (tapTopLeftFallback()) stampAction()
            return
        }

        // Neither the entry nor the dashboard is visible; nothing is stamped and a later event
        // tries again.
        DebugLogStore.addLog(this, "OPEN_DELIVERY: 아직 메인화면 아님")
    }

    /**
     * The screen check comes first because clicking the entry below keeps the step. The next event
     * after the 900 ms gap then sees the new screen and moves to INPUT_WAYBILL.
     */
    private fun handleOpenPhotoTransfer() {
        val root = rootInActiveWindow ?: return
        if (isPhotoTransferScreen(root)) {
            DebugLogStore.addLog(this, "OPEN_PHOTO_TRANSFER: 사진전송 화면 진입")
            goNext("INPUT_WAYBILL")
            return
        }

        if (clickByExactTexts(TargetAppConfig.PHOTO_TRANSFER_KEYWORDS)) {
            DebugLogStore.addLog(this, "OPEN_PHOTO_TRANSFER: 사진전송 클릭 성공")
            stampAction()
            return
        }

        DebugLogStore.addLog(this, "OPEN_PHOTO_TRANSFER: 사진전송을 찾지 못함")
    }

    /**
     * Waits on the photo-transfer screen, gets a waybill, finds the input field and sets its text.
     */
    private fun handleInputWaybill() {
        val root = rootInActiveWindow ?: return
        if (!isPhotoTransferScreen(root)) return

        val waybill = ensureAutomationWaybill()
        // With no waybill from the store or the latest MMS the whole run is reset, because the
        // remaining steps need one.
        if (waybill.isNullOrBlank()) {
            resetAutomationWithLog("INPUT_WAYBILL: 최근 보낸 MMS에서 운송장번호를 찾지 못함")
            return
        }

        // A missing field is not fatal; later events retry until the 10 s time-out resets the run.
        val input = findWaybillInputNode(root)
        if (input == null) {
            DebugLogStore.addLog(this, "INPUT_WAYBILL: 운송장 입력칸을 찾지 못함")
            return
        }

        if (setNodeText(input, waybill)) {
            DebugLogStore.addLog(this, "INPUT_WAYBILL: 운송장번호 입력 성공")
            goNext("OPEN_GALLERY")
            return
        }

        DebugLogStore.addLog(this, "INPUT_WAYBILL: 운송장번호 입력 실패")
    }

    /**
     * Looks for the gallery button on the photo-transfer screen; a click or centre tap both count
     * as success.
     */
    private fun handleOpenGallery() {
        val root = rootInActiveWindow ?: return
        if (!isPhotoTransferScreen(root)) return

        val galleryNode = findGalleryButton(root)
        if (galleryNode != null && (performClick(galleryNode) || tapNodeCenter(galleryNode))) {
            DebugLogStore.addLog(this, "OPEN_GALLERY: 갤러리 아이콘 클릭 성공")
            goNext("PICK_BOTTOM_PHOTO")
            return
        }

        DebugLogStore.addLog(this, "OPEN_GALLERY: 갤러리 아이콘을 찾지 못함")
    }

    /**
     * Runs in the gallery app's window. An exact "사진" node wins; otherwise the leftmost clickable
     * in the bottom band is used.
     */
    private fun handlePickBottomPhoto() {
        val root = rootInActiveWindow ?: return

        val photoTab = findExactTextNode(root, "사진") ?: findBottomGalleryTabNode(root)
        if (photoTab != null && (performClick(photoTab) || tapNodeCenter(photoTab))) {
            DebugLogStore.addLog(this, "PICK_BOTTOM_PHOTO: 하단 사진 탭 선택 성공")
            goNext("PICK_FIRST_GALLERY_PHOTO")
            return
        }

        DebugLogStore.addLog(this, "PICK_BOTTOM_PHOTO: 하단 사진 탭을 찾지 못함")
    }

    /**
     * Picks the top-left thumbnail; a click or centre tap moves on to waiting for the send
     * confirmation.
     */
    private fun handlePickFirstGalleryPhoto() {
        val root = rootInActiveWindow ?: return

        val firstThumb = findFirstGalleryPhotoNode(root)
        if (firstThumb != null && (performClick(firstThumb) || tapNodeCenter(firstThumb))) {
            DebugLogStore.addLog(this, "PICK_FIRST_GALLERY_PHOTO: 좌측 상단 첫 사진 선택 성공")
            goNext("WAIT_SEND_CONFIRMATION")
            return
        }

        DebugLogStore.addLog(this, "PICK_FIRST_GALLERY_PHOTO: 좌측 상단 첫 사진을 찾지 못함")
    }

    /**
     * Waits for "전송했습니다" anywhere in the active window. If it never appears, the 10 s time-out
     * counted from the previous goNext resets the run.
     */
    private fun handleWaitSendConfirmation() {
        val root = rootInActiveWindow ?: return

        if (hasText(root, "전송했습니다") == false) return

        // Only the MMS monitor flag is dropped here; the run itself goes on to the post-send
        // navigation.
        AutomationStore.setMmsMonitorArmed(this, false)
        DebugLogStore.addLog(this, "WAIT_SEND_CONFIRMATION: 전송했습니다 감지 -> MMS 감시만 중지")

        // Back leaves the confirmation screen; if back fails the run is reset, since the top-right
        // menu would not be reachable.
        if (performGlobalAction(GLOBAL_ACTION_BACK)) {
            DebugLogStore.addLog(this, "WAIT_SEND_CONFIRMATION: 전송 완료 감지 후 뒤로가기 성공")
            goNext("OPEN_POST_SEND_MENU")
        } else {
            resetAutomationWithLog("WAIT_SEND_CONFIRMATION: 전송 완료 후 뒤로가기 실패")
        }
    }

    /**
     * Opens the top-right menu: a located node by click or tap, else a tap at a fixed top-right
     * point.
     */
    private fun handleOpenPostSendMenu() {
        val root = rootInActiveWindow ?: return
        val topRight = findBestTopRightMenuNode(root)

        if (topRight != null) {
            if (performClick(topRight) || tapNodeCenter(topRight)) {
                DebugLogStore.addLog(this, "OPEN_POST_SEND_MENU: 우측 상단 메뉴 클릭 성공")
                goNext("OPEN_POST_SEND_DELIVERY")
                return
            }
        }

        if (tapTopRightFallback()) {
            DebugLogStore.addLog(this, "OPEN_POST_SEND_MENU: 우측 상단 fallback 탭 성공")
            goNext("OPEN_POST_SEND_DELIVERY")
            return
        }

        DebugLogStore.addLog(this, "OPEN_POST_SEND_MENU: 우측 상단 메뉴를 찾지 못함")
    }

    /**
     * Uses the same delivery keywords as OPEN_DELIVERY; it is retried on each event until the
     * time-out.
     */
    private fun handleOpenPostSendDelivery() {
        if (clickByExactTexts(TargetAppConfig.DELIVERY_KEYWORDS)) {
            DebugLogStore.addLog(this, "OPEN_POST_SEND_DELIVERY: 집배달 클릭 성공")
            goNext("OPEN_POST_SEND_COMPLETE")
            return
        }

        DebugLogStore.addLog(this, "OPEN_POST_SEND_DELIVERY: 집배달을 찾지 못함")
    }

    /**
     * The last step: a successful click resets all automation state, which ends the run.
     */
    private fun handleOpenPostSendComplete() {
        if (clickByExactTexts(TargetAppConfig.DELIVERY_COMPLETE_KEYWORDS)) {
            DebugLogStore.addLog(this, "OPEN_POST_SEND_COMPLETE: 배달완료 클릭 성공")
            AutomationStore.resetAutomation(this)
            return
        }

        DebugLogStore.addLog(this, "OPEN_POST_SEND_COMPLETE: 배달완료를 찾지 못함")
    }

    /**
     * Prefers the waybill already stored for this run; otherwise reads the latest one from
     * RecentMmsRepository and stores it, so retries of INPUT_WAYBILL do not look it up again.
     */
    private fun ensureAutomationWaybill(): String? {
        val cached = AutomationStore.getAutomationWaybill(this)
        if (!cached.isNullOrBlank()) return cached

        val latest = RecentMmsRepository.findLatestWaybill(this) ?: return null
        AutomationStore.setAutomationWaybill(this, latest)
        return latest
    }

    private fun handleOpenPhotoTransferLegacy() {
        if (clickByExactTexts(TargetAppConfig.PHOTO_TRANSFER_KEYWORDS)) {
            DebugLogStore.addLog(this, "OPEN_PHOTO_TRANSFER: 사진전송 클릭 성공 -> 자동화 종료")
            AutomationStore.resetAutomation(this)
            return
        }

        DebugLogStore.addLog(this, "OPEN_PHOTO_TRANSFER: 사진전송을 찾지 못함")
    }

    private fun isPhotoTransferScreen(root: AccessibilityNodeInfo): Boolean {
        // The send button must match exactly: "전송" is part of every "사진전송" text, so a substring
        // match would take the menu entry for the screen.
        return hasText(root, TargetAppConfig.PHOTO_TRANSFER_TITLE) && findExactTextNode(root, "전송") != null
    }

    /**
     * The title must be present and at least two anchors must match. Example: with three anchors
     * of which only one is found, the result is false.
     */
    private fun isDeliveryCompleteScreen(root: AccessibilityNodeInfo): Boolean {
        if (!hasText(root, TargetAppConfig.DELIVERY_COMPLETE_SCREEN_TITLE)) return false

        val secondarySignals = TargetAppConfig.DELIVERY_COMPLETE_SCREEN_ANCHORS.count { anchor ->
            hasText(root, anchor)
        }
        return secondarySignals >= 2
    }

    /**
     * Exact match after whitespace removal against text or description, case-sensitive; the first
     * such node in pre-order wins. Both text and description may be null, and null never equals
     * the target.
     */
    private fun findExactTextNode(root: AccessibilityNodeInfo, keyword: String): AccessibilityNodeInfo? {
        val target = normalize(keyword)
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)

        return all.firstOrNull { node ->
            val text = node.text?.toString()?.let(::normalize)
            val desc = node.contentDescription?.toString()?.let(::normalize)
            text == target || desc == target
        }
    }

    /**
     * Candidates are visible editable nodes or EditText-class nodes. The first choice is the
     * topmost, then widest, candidate lying fully in the top 32% and at least 55% as wide as the
     * window. Example: for 1080x2400 at the origin, its bottom must be at most 768 and its width
     * at least 594. If none fits, the topmost candidate anywhere is used.
     */
    private fun findWaybillInputNode(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)
        val bounds = getActiveWindowBounds() ?: return null
        val screenHeight = bounds.height()
        val inputAreaBottom = bounds.top + (screenHeight * 0.32f).toInt()

        val candidates = all.filter { node ->
            node.isVisibleToUser &&
                (node.isEditable || node.className?.toString()?.contains("EditText") == true)
        }

        if (candidates.isEmpty()) return null

        return candidates
            .map { node ->
                val rect = Rect()
                node.getBoundsInScreen(rect)
                node to rect
            }
            .filter { (_, rect) ->
                rect.top >= bounds.top &&
                    rect.bottom <= inputAreaBottom &&
                    rect.width() >= (bounds.width() * 0.55f)
            }
            .sortedWith(compareBy<Pair<AccessibilityNodeInfo, Rect>> { it.second.top }
                .thenBy { -it.second.width() })
            .firstOrNull()
            ?.first
            ?: candidates.minByOrNull { node ->
                val rect = Rect()
                node.getBoundsInScreen(rect)
                rect.top
            }
    }

    /**
     * Sets the text on the node if it is editable, or else on the nearest ancestor that is
     * editable or of an EditText class. ACTION_SET_TEXT replaces the whole content rather than
     * appending.
     */
    private fun setNodeText(node: AccessibilityNodeInfo, value: String): Boolean {
        val target = if (node.isEditable) node else findEditableAncestor(node)
        target ?: return false

        val args = Bundle().apply {
            putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                value
            )
        }
        return target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /**
     * The walk starts at the node itself and stops at the first editable or EditText-class node
     * going up.
     */
    private fun findEditableAncestor(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        var current = node
        while (current != null) {
            if (current.isEditable) return current
            if (current.className?.toString()?.contains("EditText") == true) return current
            current = current.parent
        }
        return null
    }

    private fun findGalleryButton(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)
        val bounds = getActiveWindowBounds() ?: return null

        // The positional band: for 1080x2400 at the origin, the centre must have x at least 777
        // and y between 720 and 1872.
        val minX = bounds.left + (bounds.width() * 0.72f).toInt()
        val minY = bounds.top + (bounds.height() * 0.30f).toInt()
        val maxY = bounds.top + (bounds.height() * 0.78f).toInt()

        // A keyword hit in text, description or view id, case-insensitive, wins before any
        // positional guess. Only clickable nodes count, so the "사진전송" title is not taken for it.
        val direct = all.firstOrNull { node ->
            if (!node.isClickable && node.parent?.isClickable != true) return@firstOrNull false
            val text = node.text?.toString().orEmpty()
            val desc = node.contentDescription?.toString().orEmpty()
            val id = node.viewIdResourceName.orEmpty()
            listOf(text, desc, id).joinToString(" ").lowercase()
                .let { merged -> TargetAppConfig.GALLERY_KEYWORDS.any { merged.contains(it.lowercase()) } }
        }
        if (direct != null) return direct

        // Fallback: lowest clickable node in the right-hand middle band.
        return all
            .filter { it.isVisibleToUser && (it.isClickable || it.parent?.isClickable == true) }
            .mapNotNull { node ->
                val rect = Rect().also { node.getBoundsInScreen(it) }
                if (rect.centerX() >= minX && rect.centerY() in minY..maxY) node to rect else null
            }
            .maxByOrNull { it.second.centerY() }
            ?.first
    }

    private fun findBottomPhotoNode(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)
        val bounds = getActiveWindowBounds() ?: return null
        val minY = bounds.top + (bounds.height() * 0.72f).toInt()

        return all
            .filter { it.isVisibleToUser && (it.isClickable || it.parent?.isClickable == true) }
            .mapNotNull { node ->
                val rect = Rect().also { node.getBoundsInScreen(it) }
                if (rect.centerY() >= minY && rect.width() >= 40 && rect.height() >= 40) node to rect else null
            }
            .maxByOrNull { it.second.centerY() }
            ?.first
    }

    /**
     * Thumbnails must be centred in the top-left 45% by 45% area, more than 20 px below the window
     * top and at least 40 px in each dimension. The smallest centre y wins, with ties going to the
     * smallest x. Example: for 1080x2400 at the origin, centre y must be at most 1080 and centre x
     * at most 486.
     */
    private fun findFirstGalleryPhotoNode(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)
        val bounds = getActiveWindowBounds() ?: return null
        val thumbMaxY = bounds.top + (bounds.height() * 0.45f).toInt()
        val thumbMaxX = bounds.left + (bounds.width() * 0.45f).toInt()

        return all
            .filter { it.isVisibleToUser && (it.isClickable || it.parent?.isClickable == true) }
            .mapNotNull { node ->
                val rect = Rect().also { node.getBoundsInScreen(it) }
                if (
                    rect.centerY() > bounds.top + 20 &&
                    rect.centerY() <= thumbMaxY &&
                    rect.centerX() <= thumbMaxX &&
                    rect.width() >= 40 &&
                    rect.height() >= 40
                ) node to rect else null
            }
            .minWithOrNull(
                compareBy<Pair<AccessibilityNodeInfo, Rect>> { it.second.centerY() }
                    .thenBy { it.second.centerX() }
            )
            ?.first
    }

    /**
     * Looks in the bottom 12% and left 35% of the window and takes the leftmost centre. Example:
     * for 1080x2400 at the origin, centre y must be at least 2112 and centre x at most 378.
     */
    private fun findBottomGalleryTabNode(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)
        val bounds = getActiveWindowBounds() ?: return null
        val minY = bounds.top + (bounds.height() * 0.88f).toInt()
        val maxX = bounds.left + (bounds.width() * 0.35f).toInt()

        return all
            .filter { it.isVisibleToUser && (it.isClickable || it.parent?.isClickable == true) }
            .mapNotNull { node ->
                val rect = Rect().also { node.getBoundsInScreen(it) }
                if (rect.centerY() >= minY && rect.centerX() <= maxX) node to rect else null
            }
            .minWithOrNull(
                compareBy<Pair<AccessibilityNodeInfo, Rect>> { it.second.centerX() }
            )
            ?.first
    }

    /**
     * Needs "롯데택배", at least one header text and at least four tile texts. Each hasText call
     * collects the whole tree again, so one check walks the tree once per keyword.
     */
    private fun isMainDashboard(root: AccessibilityNodeInfo): Boolean {
        if (!hasText(root, "롯데택배")) return false

        val headerHits = TargetAppConfig.MAIN_HEADER_TEXTS.count { hasText(root, it) }
        val tileHits = TargetAppConfig.MAIN_TILE_TEXTS.count { hasText(root, it) }
        return headerHits >= 1 && tileHits >= 4
    }

    /**
     * Substring match after whitespace removal in text, description or view id, case-sensitive.
     * Any node in the tree counts, visible or not.
     */
    private fun hasText(root: AccessibilityNodeInfo, keyword: String): Boolean {
        val normalizedKeyword = normalize(keyword)
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)

        return all.any { node ->
            val text = node.text?.toString()
            val desc = node.contentDescription?.toString()
            val viewId = node.viewIdResourceName
            (text != null && normalize(text).contains(normalizedKeyword)) ||
                (desc != null && normalize(desc).contains(normalizedKeyword)) ||
                (viewId != null && normalize(viewId).contains(normalizedKeyword))
        }
    }

    /**
     * Three tiers: nodes found by the known view ids, where lookup exceptions are swallowed and
     * the next id is tried; then visible top-left clickables whose merged text matches a menu
     * keyword; then the highest-scoring visible top-left clickable.
     */
    private fun findBestMenuNode(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        for (viewId in TargetAppConfig.MENU_VIEW_ID_CANDIDATES) {
            try {
                val found = root.findAccessibilityNodeInfosByViewId(viewId)
                    .firstOrNull { node -> isTopLeftClickable(node) }
                if (found != null) return found
            } catch (_: Exception) {
            }
        }

        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)

        for (node in all) {
            if (!node.isVisibleToUser) continue
            if (!isTopLeftClickable(node)) continue

            val text = node.text?.toString().orEmpty()
            val desc = node.contentDescription?.toString().orEmpty()
            val viewId = node.viewIdResourceName.orEmpty()
            val merged = "${normalize(text)} ${normalize(desc)} ${normalize(viewId)}".lowercase()

            if (TargetAppConfig.MENU_TEXT_KEYWORDS.any { merged.contains(normalize(it).lowercase()) }) return node
            if (TargetAppConfig.MENU_DESC_KEYWORDS.any { merged.contains(normalize(it).lowercase()) }) return node
        }

        return all
            .filter { it.isVisibleToUser && isTopLeftClickable(it) }
            .maxByOrNull { scoreMenuCandidate(it) }
    }

    private fun findBestTopRightMenuNode(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        for (viewId in TargetAppConfig.MENU_VIEW_ID_CANDIDATES) {
            try {
                val found = root.findAccessibilityNodeInfosByViewId(viewId)
                    .firstOrNull { node -> isTopRightClickable(node) }
                if (found != null) return found
            } catch (_: Exception) {
            }
        }

        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)

        for (node in all) {
            if (!node.isVisibleToUser) continue
            if (!isTopRightClickable(node)) continue

            val text = node.text?.toString().orEmpty()
            val desc = node.contentDescription?.toString().orEmpty()
            val viewId = node.viewIdResourceName.orEmpty()
            val merged = "${normalize(text)} ${normalize(desc)} ${normalize(viewId)}".lowercase()

            if (TargetAppConfig.MENU_TEXT_KEYWORDS.any { merged.contains(normalize(it).lowercase()) }) return node
            if (TargetAppConfig.MENU_DESC_KEYWORDS.any { merged.contains(normalize(it).lowercase()) }) return node
        }

        return all
            .filter { it.isVisibleToUser && isTopRightClickable(it) }
            .maxByOrNull { scoreTopRightMenuCandidate(it) }
    }

    /**
     * The node itself must be clickable, unlike the finders that also accept a clickable parent.
     * Example: for 1080x2400 at the origin, the centre must have y from 0 to 528 and x at most
     * 432. The coerceAtLeast(1) keeps a zero-size window from producing bad bounds.
     */
    private fun isTopLeftClickable(node: AccessibilityNodeInfo): Boolean {
        if (!node.isClickable) return false
        val rect = Rect().also { node.getBoundsInScreen(it) }
        if (rect.isEmpty) return false

        val bounds = getActiveWindowBounds() ?: return false
        val width = bounds.width().coerceAtLeast(1)
        val height = bounds.height().coerceAtLeast(1)
        val maxTopY = bounds.top + (height * 0.22f).toInt()
        val maxLeftX = bounds.left + (width * 0.40f).toInt()
        val cx = rect.centerX()
        val cy = rect.centerY()
        return cy in bounds.top..maxTopY && cx <= maxLeftX
    }

    /**
     * Mirror of the top-left test: for 1080x2400 at the origin, the centre needs y from 0 to 528
     * and x at least 648.
     */
    private fun isTopRightClickable(node: AccessibilityNodeInfo): Boolean {
        if (!node.isClickable) return false
        val rect = Rect().also { node.getBoundsInScreen(it) }
        if (rect.isEmpty) return false

        val bounds = getActiveWindowBounds() ?: return false
        val width = bounds.width().coerceAtLeast(1)
        val height = bounds.height().coerceAtLeast(1)
        val maxTopY = bounds.top + (height * 0.22f).toInt()
        val minRightX = bounds.right - (width * 0.40f).toInt()
        val cx = rect.centerX()
        val cy = rect.centerY()
        return cy in bounds.top..maxTopY && cx >= minRightX
    }

    /**
     * Higher is better: nearer the left edge scores up to 100, nearer the top up to 40. Blank text
     * adds 10 and a description of at most 8 characters adds 6, an empty one included. A menu
     * keyword adds 80, and wide or tall nodes lose 40 or 30. Example: in 1080x2400, a 108x120 node
     * centred at (54, 120) scores 95 + 38 + 10 + 6 = 149.
     */
    private fun scoreMenuCandidate(node: AccessibilityNodeInfo): Float {
        val rect = Rect().also { node.getBoundsInScreen(it) }
        val bounds = getActiveWindowBounds() ?: return 0f

        val width = bounds.width().coerceAtLeast(1)
        val height = bounds.height().coerceAtLeast(1)
        val centerX = rect.centerX() - bounds.left
        val centerY = rect.centerY() - bounds.top

        val xScore = (1f - (centerX.toFloat() / width.toFloat())) * 100f
        val yScore = (1f - (centerY.toFloat() / height.toFloat())) * 40f

        val widthRatio = rect.width().toFloat() / width.toFloat()
        val heightRatio = rect.height().toFloat() / height.toFloat()
        val sizePenalty = (if (widthRatio > 0.30f) 40f else 0f) +
            (if (heightRatio > 0.18f) 30f else 0f)

        val text = node.text?.toString().orEmpty()
        val desc = node.contentDescription?.toString().orEmpty()
        val shortTextBonus = (if (text.isBlank()) 10f else 0f) +
            (if (desc.length in 0..8) 6f else 0f)

        val merged = "${normalize(text)} ${normalize(desc)} ${normalize(node.viewIdResourceName.orEmpty())}".lowercase()
        val descKeywordBonus = if (TargetAppConfig.MENU_DESC_KEYWORDS.any { merged.contains(normalize(it).lowercase()) }) 80f else 0f

        return xScore + yScore + shortTextBonus + descKeywordBonus - sizePenalty
    }

    /**
     * Same scoring as scoreMenuCandidate except that x counts toward the right edge: a centre x of
     * 1026 in a 1080-wide window gives an x score of 95.
     */
    private fun scoreTopRightMenuCandidate(node: AccessibilityNodeInfo): Float {
        val rect = Rect().also { node.getBoundsInScreen(it) }
        val bounds = getActiveWindowBounds() ?: return 0f

        val width = bounds.width().coerceAtLeast(1)
        val height = bounds.height().coerceAtLeast(1)
        val centerX = rect.centerX() - bounds.left
        val centerY = rect.centerY() - bounds.top

        val xScore = (centerX.toFloat() / width.toFloat()) * 100f
        val yScore = (1f - (centerY.toFloat() / height.toFloat())) * 40f

        val widthRatio = rect.width().toFloat() / width.toFloat()
        val heightRatio = rect.height().toFloat() / height.toFloat()
        val sizePenalty = (if (widthRatio > 0.30f) 40f else 0f) +
            (if (heightRatio > 0.18f) 30f else 0f)

        val text = node.text?.toString().orEmpty()
        val desc = node.contentDescription?.toString().orEmpty()
        val shortTextBonus = (if (text.isBlank()) 10f else 0f) +
            (if (desc.length in 0..8) 6f else 0f)

        val merged = "${normalize(text)} ${normalize(desc)} ${normalize(node.viewIdResourceName.orEmpty())}".lowercase()
        val descKeywordBonus = if (TargetAppConfig.MENU_DESC_KEYWORDS.any { merged.contains(normalize(it).lowercase()) }) 80f else 0f

        return xScore + yScore + shortTextBonus + descKeywordBonus - sizePenalty
    }

    /**
     * Gesture fallback for nodes whose click action fails; an empty bounds rect gives no tap.
     */
    private fun tapNodeCenter(node: AccessibilityNodeInfo): Boolean {
        val rect = Rect().also { node.getBoundsInScreen(it) }
        if (rect.isEmpty) return false
        return dispatchTap(rect.centerX().toFloat(), rect.centerY().toFloat())
    }

    /**
     * Example: a 1080x2400 window at the origin gives a tap at (75.6, 192).
     */
    private fun tapTopLeftFallback(): Boolean {
        val bounds = getActiveWindowBounds() ?: return false
        val x = bounds.left + (bounds.width() * 0.07f)
        val y = bounds.top + (bounds.height() * 0.08f)
        return dispatchTap(x, y)
    }

    /**
     * Example: a 1080x2400 window at the origin gives a tap at (1004.4, 192).
     */
    private fun tapTopRightFallback(): Boolean {
        val bounds = getActiveWindowBounds() ?: return false
        val x = bounds.right - (bounds.width() * 0.07f)
        val y = bounds.top + (bounds.height() * 0.08f)
        return dispatchTap(x, y)
    }

    /**
     * A single-point path held for 80 ms acts as a tap. The result only says whether the gesture
     * was accepted for dispatch, not whether it hit anything.
     */
    private fun dispatchTap(x: Float, y: Float): Boolean {
        val path = Path().apply { moveTo(x, y) }
        val stroke = GestureDescription.StrokeDescription(path, 0, 80)
        val gesture = GestureDescription.Builder().addStroke(stroke).build()
        return dispatchGesture(gesture, null, null)
    }

    /**
     * Prefers the focused window that has a root node, else the first window with one. With no
     * windows available every positional finder returns null.
     */
    private fun getActiveWindowBounds(): Rect? {
        val activeWindow = windows?.firstOrNull { it.isFocused && it.root != null }
            ?: windows?.firstOrNull { it.root != null }
            ?: return null

        val rect = Rect()
        activeWindow.getBoundsInScreen(rect)
        return rect
    }

    /**
     * All text matches are tried before any description match. A node whose normalized text equals
     * a keyword but has no clickable ancestor fails its click, and the search continues.
     */
    private fun clickByExactTexts(keywords: List<String>): Boolean {
        val root = rootInActiveWindow ?: return false
        val all = mutableListOf<AccessibilityNodeInfo>()
        collectAllNodes(root, all)

        val targets = keywords.map(::normalize)

        for (node in all) {
            val text = node.text?.toString() ?: continue
            if (normalize(text) in targets && performClick(node)) return true
        }

        for (node in all) {
            val desc = node.contentDescription?.toString() ?: continue
            if (normalize(desc) in targets && performClick(node)) return true
        }

        return false
    }

    /**
     * Pre-order, so list order matches on-screen tree order; every caller relies on this for its
     * first-match choices.
     */
    private fun collectAllNodes(node: AccessibilityNodeInfo?, result: MutableList<AccessibilityNodeInfo>) {
        if (node == null) return
        result.add(node)
        for (i in 0 until node.childCount) {
            collectAllNodes(node.getChild(i), result)
        }
    }

    /**
     * Climbs from the node to its first clickable ancestor and returns that one action's result;
     * it does not go on to a higher ancestor if that click fails.
     */
    private fun performClick(node: AccessibilityNodeInfo?): Boolean {
        var current = node
        while (current != null) {
            if (current.isClickable) return current.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            current = current.parent
        }
        return false
    }

    // Checks the five most recently added images; DATE_ADDED/DATE_MODIFIED are seconds, DATE_TAKEN is millis.
    private fun queryLatestPhotoTime(): Long? {
        val projection = arrayOf(
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED
        )

        return try {
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                var latest: Long? = null
                var checked = 0
                while (cursor.moveToNext() && checked < 5) {
                    checked++
                    val taken = cursor.getLongOrNull(MediaStore.Images.Media.DATE_TAKEN) ?: 0L
                    val added = (cursor.getLongOrNull(MediaStore.Images.Media.DATE_ADDED) ?: 0L) * 1000L
                    val modified = (cursor.getLongOrNull(MediaStore.Images.Media.DATE_MODIFIED) ?: 0L) * 1000L
                    val candidate = maxOf(taken, added, modified)
                    if (candidate > 0L && (latest == null || candidate > latest)) {
                        latest = candidate
                    }
                }
                latest
            }
        } catch (e: Exception) {
            DebugLogStore.addLog(this, "최근 사진 조회 실패: ${e.message}")
            null
        }
    }

    private fun Cursor.getLongOrNull(columnName: String): Long? {
        val index = getColumnIndex(columnName)
        if (index < 0 || isNull(index)) return null
        return getLong(index)
    }

    /**
     * Needs "운송장", optional whitespace, "번호", an optional ASCII or full-width colon, then 10 to 20
     * digits or hyphens, with the hyphens then removed. Example: "운송장번호: 1234-5678-9012" gives
     * "123456789012".
     */
    private fun extractWaybillFromBody(body: String): String? {
        val match = Regex("운송장\\s*번호\\s*[:：]?\\s*([-\\d]{10,20})").find(body)
        val value = match
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("-", "")
            ?.replace(Regex("\\s"), "")
            ?.trim()

        return value.takeIf { !it.isNullOrBlank() }
    }

    /**
     * Tries the normal still-image camera intent, then the secure one. NEW_TASK is needed because
     * the start comes from a service context.
     */
    private fun launchCameraApp(): Boolean {
        val cameraIntent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (cameraIntent.resolveActivity(packageManager) != null) {
            startActivity(cameraIntent)
            DebugLogStore.addLog(this, "기본 카메라 앱 실행 성공")
            return true
        }

        val secureIntent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
        secureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (secureIntent.resolveActivity(packageManager) != null) {
            startActivity(secureIntent)
            DebugLogStore.addLog(this, "카메라 앱 실행 성공(fallback)")
            return true
        }

        DebugLogStore.addLog(this, "카메라 앱 실행 실패: 실행 가능한 앱 없음")
        return false
    }

    /**
     * Returns false only when the package has no launch intent; the start itself is not checked.
     */
    private fun launchLotteApp(): Boolean {
        val launchIntent = packageManager.getLaunchIntentForPackage(TargetAppConfig.TARGET_PACKAGE)
            ?: return false

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(launchIntent)
        return true
    }

    /**
     * Flattens line breaks and cuts to max characters. Example: a 100-character text with max 80
     * gives its first 80 characters plus "...".
     */
    private fun shortText(text: String, max: Int = 80): String {
        val clean = text.replace("\n", " ").replace("\r", " ").trim()
        return if (clean.length <= max) clean else clean.substring(0, max) + "..."
    }

    /**
     * Removes every whitespace character, inner ones included; every keyword comparison in this
     * class applies it to both sides.
     */
    private fun normalize(value: String): String {
        return value.replace(Regex("\\s"), "").trim()
    }

    private fun hasAutomationTimedOut(): Boolean {
        val startedAt = AutomationStore.getAutomationStartTime(this)
        // A start time of 0 or less means no run is in progress. Otherwise each step must be
        // passed within 10 s of the run's start or of the step before it.
        if (startedAt <= 0L) return false
        // Wall-clock ms on both sides, matching what beginPhotoTransferAutomation and goNext
        // store.
        return System.currentTimeMillis() - startedAt > MAX_AUTOMATION_DURATION_MS
    }

    private fun hasImagePermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Logs first, then clears all automation state, so the log shows why the run ended.
     */
    private fun resetAutomationWithLog(message: String) {
        DebugLogStore.addLog(this, message)
        AutomationStore.resetAutomation(this)
    }

    /**
     * The action is stamped together with the step change, so the next step is held back by the
     * 900 ms gap. The 10 s time-out counts again from here, as the whole run takes longer.
     */
    private fun goNext(step: String) {
        AutomationStore.setLastActionTime(this, SystemClock.uptimeMillis())
        AutomationStore.setAutomationStartTime(this, System.currentTimeMillis())
        AutomationStore.setStep(this, step)
    }

    private fun stampAction() {
        // Only the action time changes: the step and the time-out start stay, so repeated attempts
        // within one step still count toward its 10 s.
        AutomationStore.setLastActionTime(this, SystemClock.uptimeMillis())
    }

    companion object {
        /**
         * Compared after whitespace removal, so spacing differences in the on-screen text do not
         * matter.
         */
        private const val DELIVERY_CONFIRMATION_TEXT = "배달완료를 확정하였습니다."

        /**
         * Wait after a volume-down release before checking the capture and returning to the Lotte
         * app.
         */
        private const val RETURN_TO_LOTTE_DELAY_MS = 1_000L
        /**
         * The longest wait from camera launch to the post-capture check before the capture is
         * dropped.
         */
        private const val RECENT_PHOTO_WINDOW_MS = 60_000L
        /**
         * The longest time a step may take, counted from the run start or from the last goNext.
         */
        private const val MAX_AUTOMATION_DURATION_MS = 10_000L
        /**
         * Exact package names; isMessagingPackage also accepts any name containing "messag".
         */
        private val MESSAGE_PACKAGES = setOf(
            "com.samsung.android.messaging",
            "com.android.mms",
            "com.google.android.apps.messaging"
        )
    }
}
