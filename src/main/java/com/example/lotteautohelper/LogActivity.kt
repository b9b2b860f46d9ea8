/*
 * Shows the debug log in a scrolling text view and copies the whole log to the clipboard as plain
 * text when the button is pressed. While the screen is in the foreground, a self-reposting
 * runnable on the main looper refreshes the view once per second; onResume starts it and onPause
 * removes it.
 */
package com.example.lotteautohelper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class LogActivity : AppCompatActivity() {

    private lateinit var tvLog: TextView
    private lateinit var svLog: ScrollView
    private lateinit var btnCopyLog: Button

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run schedules the next one, so the loop continues until removeCallbacks cuts it off.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshLog()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        tvLog = findViewById(R.id.tvLog)
        svLog = findViewById(R.id.svLog)
        btnCopyLog = findViewById(R.id.btnCopyLog)

        btnCopyLog.setOnClickListener {
            val logText = DebugLogStore.getLog(this)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("lotte_auto_helper_log", logText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "로그를 복사했습니다.", Toast.LENGTH_SHORT).show()
        }

        // The first fill happens here; the refresh posted from onResume then finds the same text
        // and returns early.
        refreshLog()
    }

    override fun onResume() {
        super.onResume()
        // Removing first leaves at most one chain of the runnable queued, even if onResume runs
        // again before onPause.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        handler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    private fun refreshLog() {
        val text = DebugLogStore.getLog(this)
        val shown = if (text.isBlank()) "(로그 없음)" else text
        // An unchanged log is left alone, so a reader who scrolled up keeps the place.
        if (tvLog.text.toString() == shown) return
        tvLog.text = shown
        // Posted so the scroll runs after the new text is laid out; scrolling at once would use
        // the old content height and stop short of the bottom.
        svLog.post {
            svLog.fullScroll(ScrollView.FOCUS_DOWN)
        }
    }
}
