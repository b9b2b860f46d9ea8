/*
 * Keeps the helper's automation state in one private SharedPreferences file, with a typed getter
 * and setter for each key and defaults of false, 0 or an empty string (the step defaults to
 * "IDLE"). Every write uses apply(), so the value is visible to later reads at once while the disk
 * write happens in the background. Waybill numbers are normalized by stripping hyphens and
 * whitespace before they are stored or compared, so differently formatted copies of one number
 * match. The pending camera capture is a waybill plus a launch time that are written together and
 * cleared together. The processed-waybill history is one newline-joined string holding at most the
 * newest 300 entries.
 */
package com.example.lotteautohelper

import android.content.Context
import android.content.SharedPreferences

object AutomationStore {

    private const val PREF_NAME = "lotte_auto_helper_prefs"

    private const val KEY_LAST_SMS_DATE = "last_sms_date"
    private const val KEY_MONITORING = "monitoring"
    private const val KEY_STEP = "step"
    private const val KEY_AUTOMATION_ACTIVE = "automation_active"
    private const val KEY_LAST_ACTION_TIME = "last_action_time"
    private const val KEY_AUTOMATION_START_TIME = "automation_start_time"
    private const val KEY_MONITOR_START_TIME = "monitor_start_time"
    private const val KEY_LAST_MMS_ID = "last_mms_id"
    private const val KEY_PENDING_WAYBILL = "pending_waybill"
    private const val KEY_CAMERA_LAUNCH_TIME = "camera_launch_time"
    private const val KEY_LAST_DETECTED_MESSAGE_SIGNATURE = "last_detected_message_signature"
    private const val KEY_LAST_DELIVERY_CONFIRMATION_SIGNATURE = "last_delivery_confirmation_signature"
    private const val KEY_RETURNING_TO_HOME = "returning_to_home"
    private const val KEY_AUTOMATION_WAYBILL = "automation_waybill"
    private const val KEY_MMS_MONITOR_ARMED = "mms_monitor_armed"
    private const val KEY_PROCESSED_WAYBILLS = "processed_waybills"
    /**
     * Cap on the processed-waybill history; addProcessedWaybill keeps only the newest this many
     * entries.
     */
    private const val MAX_WAYBILLS = 300

    /**
     * Each accessor looks the file up by name; Android hands back the same instance for a name
     * within a process, so all these methods read and write one shared state.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getLastSmsDate(context: Context): Long {
        return prefs(context).getLong(KEY_LAST_SMS_DATE, 0L)
    }

    fun setLastSmsDate(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_LAST_SMS_DATE, value).apply()
    }

    fun isMonitoring(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_MONITORING, false)
    }

    fun setMonitoring(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_MONITORING, value).apply()
    }

    fun isAutomationActive(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_AUTOMATION_ACTIVE, false)
    }

    fun setAutomationActive(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOMATION_ACTIVE, value).apply()
    }

    fun getStep(context: Context): String {
        // The default matches what resetAutomation writes, so a step that was never set and a step
        // that was reset read the same.
        return prefs(context).getString(KEY_STEP, "IDLE") ?: "IDLE"
    }

    fun setStep(context: Context, value: String) {
        prefs(context).edit().putString(KEY_STEP, value).apply()
    }

    fun getLastActionTime(context: Context): Long {
        return prefs(context).getLong(KEY_LAST_ACTION_TIME, 0L)
    }

    fun setLastActionTime(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_LAST_ACTION_TIME, value).apply()
    }

    fun getAutomationStartTime(context: Context): Long {
        return prefs(context).getLong(KEY_AUTOMATION_START_TIME, 0L)
    }

    fun setAutomationStartTime(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_AUTOMATION_START_TIME, value).apply()
    }

    fun getMonitorStartTime(context: Context): Long {
        return prefs(context).getLong(KEY_MONITOR_START_TIME, 0L)
    }

    fun setMonitorStartTime(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_MONITOR_START_TIME, value).apply()
    }

    fun getLastMmsId(context: Context): String {
        return prefs(context).getString(KEY_LAST_MMS_ID, "") ?: ""
    }

    fun setLastMmsId(context: Context, value: String) {
        prefs(context).edit().putString(KEY_LAST_MMS_ID, value).apply()
    }

    fun clearLastMmsId(context: Context) {
        prefs(context).edit().remove(KEY_LAST_MMS_ID).apply()
    }

    /**
     * Both values go through one editor so they land together; isAwaitingCameraCapture needs both
     * of them to be present.
     */
    fun beginPendingCameraCapture(context: Context, waybill: String, launchedAt: Long) {
        prefs(context)
            .edit()
            .putString(KEY_PENDING_WAYBILL, normalizeWaybill(waybill))
            .putLong(KEY_CAMERA_LAUNCH_TIME, launchedAt)
            .apply()
    }

    fun isAwaitingCameraCapture(context: Context): Boolean {
        // Both parts must hold: for example, a waybill of "- -" is stored as "" and gives false
        // even with a launch time, and a launchedAt of 0 gives false even with a waybill.
        return getPendingWaybill(context).isNotBlank() && getCameraLaunchTime(context) > 0L
    }

    fun getPendingWaybill(context: Context): String {
        return prefs(context).getString(KEY_PENDING_WAYBILL, "") ?: ""
    }

    fun getCameraLaunchTime(context: Context): Long {
        return prefs(context).getLong(KEY_CAMERA_LAUNCH_TIME, 0L)
    }

    fun clearPendingCameraCapture(context: Context) {
        prefs(context)
            .edit()
            .remove(KEY_PENDING_WAYBILL)
            .remove(KEY_CAMERA_LAUNCH_TIME)
            .apply()
    }

    fun getLastDetectedMessageSignature(context: Context): String {
        return prefs(context).getString(KEY_LAST_DETECTED_MESSAGE_SIGNATURE, "") ?: ""
    }

    fun setLastDetectedMessageSignature(context: Context, value: String) {
        prefs(context).edit().putString(KEY_LAST_DETECTED_MESSAGE_SIGNATURE, value).apply()
    }

    fun clearLastDetectedMessageSignature(context: Context) {
        prefs(context).edit().remove(KEY_LAST_DETECTED_MESSAGE_SIGNATURE).apply()
    }

    fun getLastDeliveryConfirmationSignature(context: Context): String {
        return prefs(context).getString(KEY_LAST_DELIVERY_CONFIRMATION_SIGNATURE, "") ?: ""
    }

    fun setLastDeliveryConfirmationSignature(context: Context, value: String) {
        prefs(context).edit().putString(KEY_LAST_DELIVERY_CONFIRMATION_SIGNATURE, value).apply()
    }

    fun clearLastDeliveryConfirmationSignature(context: Context) {
        prefs(context).edit().remove(KEY_LAST_DELIVERY_CONFIRMATION_SIGNATURE).apply()
    }

    fun isReturningToHome(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_RETURNING_TO_HOME, false)
    }

    fun setReturningToHome(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_RETURNING_TO_HOME, value).apply()
    }

    fun getAutomationWaybill(context: Context): String {
        return prefs(context).getString(KEY_AUTOMATION_WAYBILL, "") ?: ""
    }

    fun setAutomationWaybill(context: Context, value: String) {
        prefs(context).edit().putString(KEY_AUTOMATION_WAYBILL, normalizeWaybill(value)).apply()
    }

    fun clearAutomationWaybill(context: Context) {
        prefs(context).edit().remove(KEY_AUTOMATION_WAYBILL).apply()
    }

    fun isMmsMonitorArmed(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_MMS_MONITOR_ARMED, false)
    }

    fun setMmsMonitorArmed(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_MMS_MONITOR_ARMED, value).apply()
    }

    /**
     * Only the per-run fields are reset. The monitoring flags, last MMS id, message signatures,
     * pending camera capture and processed history all survive.
     */
    fun resetAutomation(context: Context) {
        setAutomationActive(context, false)
        setStep(context, "IDLE")
        setLastActionTime(context, 0L)
        setAutomationStartTime(context, 0L)
        setReturningToHome(context, false)
        clearAutomationWaybill(context)
    }

    /**
     * A waybill that is blank after normalizing is never reported as processed, even though
     * normalizing happens again on both sides of the comparison.
     */
    fun isWaybillProcessed(context: Context, waybill: String): Boolean {
        val normalized = normalizeWaybill(waybill)
        if (normalized.isBlank()) return false
        return getProcessedWaybills(context).contains(normalized)
    }

    /**
     * A blank waybill is ignored. A waybill already in the history causes no write at all, so its
     * place in the history, and therefore when it gets trimmed, does not change.
     */
    fun addProcessedWaybill(context: Context, waybill: String) {
        val normalized = normalizeWaybill(waybill)
        if (normalized.isBlank()) return

        val current = getProcessedWaybills(context).toMutableList()
        if (normalized !in current) {
            current.add(normalized)
            // With 300 entries stored, adding one makes 301, and the oldest is dropped.
            val trimmed = current.takeLast(MAX_WAYBILLS)
            // Newlines are safe as separators because normalized entries contain no whitespace.
            prefs(context)
                .edit()
                .putString(KEY_PROCESSED_WAYBILLS, trimmed.joinToString("\n"))
                .apply()
        }
    }

    /**
     * On an empty store, split yields [""], and the blank filter turns that into an empty list;
     * each line is normalized and de-duplicated again as it is read.
     */
    fun getProcessedWaybills(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_PROCESSED_WAYBILLS, "") ?: ""
        return raw.split("\n")
            .map { normalizeWaybill(it) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    fun clearProcessedWaybills(context: Context) {
        prefs(context).edit().remove(KEY_PROCESSED_WAYBILLS).apply()
    }

    private fun normalizeWaybill(value: String): String {
        // Example: "1234-5678 9012" becomes "123456789012".
        return value.replace("-", "").replace("\\s".toRegex(), "").trim()
    }
}
