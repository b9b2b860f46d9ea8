/*
 * Finds the launcher activity through the package manager rather than naming it, drives it to the
 * resumed state and drains the main looper. It then reads the same decor view twice: once as text
 * through printViews, and once as pixels drawn into a bitmap.
 */
package com.example.lotteautohelper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.lotteautohelper.stubs.MmsProviderStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: under Robolectric, launches the activity that the manifest's MAIN/LAUNCHER intent
 * names, lets its looper run, prints what the screen shows and writes target/screen.png.
 * Run it with `mvn test -Dtest=AppStart` (it is not named like a test, so `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This is registered before launch, so any query the screen makes against the MMS
        // authority reaches MmsProviderStub.
        Robolectric.setupContentProvider(MmsProviderStub::class.java, Telephony.Mms.CONTENT_URI.authority)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        printViews(screen)
        // The decor view's size follows the w400dp-h900dp qualifier, and NATIVE graphics mode
        // makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== target/screen.png ${bitmap.width}x${bitmap.height} ==")
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        // Button is tested before TextView because a Button is a TextView too. Blank texts and
        // views of other kinds print nothing, and only ViewGroups are descended into.
        when {
            view is Button -> println("[${view.text}]")
            view is TextView && view.text.isNotBlank() -> println(view.text)
            view is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
