/*
 * Keeps a rolling text debug log in its own preferences file, separate from the automation state.
 * Each addLog reads the stored text, appends one line stamped with the local hour, minute and
 * second (no date), and writes back only the newest 200 lines.
 */
package com.example.lotteautohelper

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLogStore {

    private const val PREF_NAME = "lotte_auto_helper_debug"
    private const val KEY_LOG = "debug_log"
    private const val MAX_LINES = 200

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun addLog(context: Context, message: String) {
        val old = prefs(context).getString(KEY_LOG, "") ?: ""
        // Blank lines are dropped, so an empty store starts with no lines instead of one empty
        // line.
        val lines = old.split("\n")
            .filter { it.isNotBlank() }
            .toMutableList()

        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        lines.add("[$time] $message")

        // Once 200 lines are stored, each new line pushes out the oldest.
        val finalText = lines.takeLast(MAX_LINES).joinToString("\n")
        prefs(context).edit().putString(KEY_LOG, finalText).apply()
    }

    fun getLog(context: Context): String {
        return prefs(context).getString(KEY_LOG, "") ?: ""
    }

    fun clearLog(context: Context) {
        prefs(context).edit().remove(KEY_LOG).apply()
    }
}
