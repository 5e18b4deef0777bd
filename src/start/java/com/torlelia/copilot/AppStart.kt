package com.torlelia.copilot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.SchoolServerStub

/**
 * The host's part of starting the app, as Android does on a phone: it starts the school server's
 * stand-in (stubs/) and points the app at it, gives the phone a working network, then Robolectric
 * launches InitActivity (the launcher) and every activity the app starts, until none follows. It
 * prints each screen and saves a PNG of the one that waits for the user (with its dialog, if one is
 * open). -Dstart.fahrschulid=<id> starts with that school id stored, as after a registration.
 * Run: see README ("Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("School server stand-in: ${SchoolServerStub.start()}")
        Phone.setUp(app, up = true)
        System.getProperty("start.fahrschulid")?.let {
            app.getSharedPreferences("TorleliaToolPrefs", android.content.Context.MODE_PRIVATE).edit().putString("fahrschulid", it).commit()
        }
        var activity: Activity = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        println("Screen: InitActivity")
        while (true) {
            val next = waitForNextActivity(app) ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
            println("Screen: ${cls.simpleName}")
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val png = File(System.getProperty("start.png", "target/start-screen.png"))
        screenshot(activity.window.decorView, dialog?.window?.decorView, png)
        println("Waiting for the user: ${activity.javaClass.simpleName}" +
            (dialog?.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)
                ?.let { " with dialog \"${it.text}\"" } ?: ""))
        println("Screenshot: ${png.absolutePath}")
    }

    /** Lets the main looper and the app's network callbacks run until an activity is started or all is quiet. */
    private fun waitForNextActivity(app: android.app.Application): android.content.Intent? {
        repeat(50) {
            ShadowLooper.idleMainLooper()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun screenshot(screen: View, dialog: View?, file: File) {
        val width = screen.rootView.width.takeIf { it > 0 } ?: 360
        val height = screen.rootView.height.takeIf { it > 0 } ?: 640
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (dialog != null) {
            dialog.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
            dialog.layout(0, 0, dialog.measuredWidth, dialog.measuredHeight)
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((width - dialog.measuredWidth) / 2f, (height - dialog.measuredHeight) / 2f)
            canvas.drawRect(0f, 0f, dialog.measuredWidth.toFloat(), dialog.measuredHeight.toFloat(),
                android.graphics.Paint().apply { color = android.graphics.Color.WHITE })
            dialog.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
