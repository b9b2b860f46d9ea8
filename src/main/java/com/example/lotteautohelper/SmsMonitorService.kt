/*
 * Start and stop arrive as intent actions. Start raises the notification, records the monitoring
 * flag and start time in AutomationStore, and launches a poll that re-posts itself every 1000 ms
 * on the main looper. Stop clears the monitoring and armed flags, cancels the poll and ends the
 * service. Each tick reads just one message and accepts it only if it is newer, by id and date,
 * than both the last one seen and the start second.
 */
package com.example.lotteautohelper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Foreground service that holds the monitoring state for the whole app. While the MMS watch armed
 * by LotteAccessibilityService is on, it reads the newest sent MMS once a second and caches its
 * waybill for the INPUT_WAYBILL step.
 */
class SmsMonitorService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The task re-posts itself whether or not the watch is armed, so it keeps ticking until
     * removeCallbacks cancels it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (AutomationStore.isMmsMonitorArmed(this@SmsMonitorService)) {
                checkLatestSentMms()
            }
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches neither branch and does nothing.
        when (intent?.action) {
            ACTION_START_MONITOR -> startMonitor()
            ACTION_STOP_MONITOR -> stopMonitor()
        }
        // With START_NOT_STICKY, the system does not recreate the service to call this again after
        // its process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        super.onDestroy()
    }

    private fun startMonitor() {
        // Started through startForegroundService, so the notification goes up first.
        startForeground(NOTIFICATION_ID, buildNotification())
        AutomationStore.setMonitoring(this, true)
        AutomationStore.setMonitorStartTime(this, System.currentTimeMillis())
        DebugLogStore.addLog(this, "감시 서비스 시작")
        // Removing first means a second start replaces the loop instead of running two
        // self-posting loops side by side.
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
    }

    private fun stopMonitor() {
        AutomationStore.setMonitoring(this, false)
        // Disarming here means a later start reads no waybills until the watch is armed again.
        AutomationStore.setMmsMonitorArmed(this, false)
        handler.removeCallbacks(pollRunnable)
        DebugLogStore.addLog(this, "감시 서비스 중지")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun checkLatestSentMms() {
        val latest = RecentMmsRepository.queryRecentSentMms(this, 1).firstOrNull() ?: return
        // The provider keeps whole seconds, so the start time is cut to its second as well.
        val startSecondMillis = AutomationStore.getMonitorStartTime(this) / 1000L * 1000L
        // Example: a start at 12,345,678 ms gives 12,345,000, so an MMS dated in that same second
        // still passes the last test.
        if (latest.id == AutomationStore.getLastMmsId(this) ||
            latest.dateMillis <= AutomationStore.getLastSmsDate(this) ||
            latest.dateMillis < startSecondMillis
        ) return

        // The id and date are stored before the waybill is extracted, so a message without one is
        // not re-read every tick.
        AutomationStore.setLastMmsId(this, latest.id)
        AutomationStore.setLastSmsDate(this, latest.dateMillis)
        val waybill = RecentMmsRepository.extractWaybill(latest.body) ?: return
        AutomationStore.setAutomationWaybill(this, waybill)
        DebugLogStore.addLog(this, "최신 MMS 운송장 감지: $waybill")
    }

    private fun buildNotification(): Notification {
        // Channels exist only from Android O on; creating the same id again on each start reuses
        // that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "감시 서비스", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("배달완료 메시지를 감시 중입니다.")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START_MONITOR = "ACTION_START_MONITOR"
        const val ACTION_STOP_MONITOR = "ACTION_STOP_MONITOR"

        private const val CHANNEL_ID = "monitor"
        private const val NOTIFICATION_ID = 1
    }
}
