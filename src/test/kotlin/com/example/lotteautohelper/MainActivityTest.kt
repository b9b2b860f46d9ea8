package com.example.lotteautohelper

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun statusScreenShowsStateAndNumbersVisibleButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvStatus).text.toString()
        assertTrue(status, status.contains("앱 버전: 1.0"))
        assertTrue(status.contains("감시 상태: 중지"))
        assertEquals("1. SMS 읽기 권한 허용", activity.findViewById<Button>(R.id.btnGrantSms).text.toString())
        assertEquals("8. 로그 보기", activity.findViewById<Button>(R.id.btnViewLog).text.toString())
    }
}
