package com.example.lotteautohelper

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Node trees and windows of other apps, as Android's accessibility host hands them over. */
const val COURIER = "com.ldcc.lemp.smapp"
const val MESSAGES = "com.google.android.apps.messaging"
val WINDOW = Rect(0, 0, 1080, 2400)

/** A visible node; [at] is its place in the 1080x2400 window. */
fun node(
    text: String? = null,
    at: Rect = WINDOW,
    desc: String? = null,
    click: Boolean = false,
    edit: Boolean = false
): AccessibilityNodeInfo = AccessibilityNodeInfo().apply {
    this.text = text
    contentDescription = desc
    setBoundsInScreen(at)
    isVisibleToUser = true
    isClickable = click
    isEditable = edit
    // The list is made now, so that the copies getChild hands out record into it.
    shadowOf(this).performedActions
}

/** Puts a focused window of [pkg] holding [nodes] in front of the service. */
fun LotteAccessibilityService.show(pkg: String, vararg nodes: AccessibilityNodeInfo) {
    val root = node().apply { packageName = pkg }
    nodes.forEach { shadowOf(root).addChild(it) }
    val window = AccessibilityWindowInfo()
    shadowOf(window).setRoot(root)
    shadowOf(window).setBoundsInScreen(WINDOW)
    shadowOf(window).setFocused(true)
    shadowOf(this).setRootInActiveWindow(root)
    shadowOf(this).setWindows(listOf(window))
}

/** An event from [pkg], carrying [text] if given. */
fun LotteAccessibilityService.event(pkg: String, text: String? = null) {
    val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    event.packageName = pkg
    text?.let { event.text.add(it) }
    onAccessibilityEvent(event)
}

/** Lets [millis] pass on the main looper, which the service, the screens and the monitor all use. */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun AccessibilityNodeInfo.clicked() = AccessibilityNodeInfo.ACTION_CLICK in shadowOf(this).performedActions

/** The courier app's main dashboard with its top-left menu button. */
fun dashboard() = arrayOf(
    node(desc = "메뉴", at = Rect(0, 60, 150, 210), click = true),
    node("롯데택배"), node("이달의 실적현황"),
    node("집배예정"), node("집배출발"), node("집하완료"), node("배달완료"), node("사진전송")
)

/** A volume-down release, handed to the protected onKeyEvent as the host does. */
fun LotteAccessibilityService.volumeDownReleased(): Boolean {
    val onKeyEvent = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
    onKeyEvent.isAccessible = true
    return onKeyEvent.invoke(this, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) as Boolean
}
