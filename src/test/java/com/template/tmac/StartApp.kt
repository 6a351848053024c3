/*
 * Follows one chain of started activities: each step pauses the shown activity, sets up the next
 * from its intent, then stops the old one and destroys it if finishing, in the order Android uses.
 * The chain ends when nothing further is started or the next intent names no component, as
 * implicit system intents do.
 */
package com.template.tmac

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android would: the manifest's launcher activity, then each app activity started in turn
 * (system screens such as the permission request aside), each given 16 s of clock. Prints the visible texts
 * of the screen reached and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: ActivityController<out Activity>? = null
        while (intent != null) {
            // Class.forName needs the activity class on the test classpath; the intent's component
            // gives its name.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val previous = shown?.pause()
            shown = Robolectric.buildActivity(type, intent).setup()
            previous?.stop()?.apply { if (get().isFinishing) destroy() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
        }
        val activity = shown!!.get()
        val decor = activity.window.decorView
        println("Screen reached: ${activity.javaClass.simpleName}")
        texts(decor).forEach { println("  $it") }
        // Sizes come from the last layout pass done during setup and idling; NATIVE graphics mode
        // makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // PNG ignores the quality value.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * Hidden subtrees are skipped whole and blank texts dropped, in depth-first order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
