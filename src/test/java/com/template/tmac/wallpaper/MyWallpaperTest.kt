/*
 * Runs the live wallpaper engine off-device and checks what it paints. engine() writes the type,
 * theme and particle settings to preferences, then sets framework fields so the engine may draw,
 * and points its surface's Canvas at a 1080×1920 bitmap. Robolectric records each draw on that
 * bitmap as text, which the tests match against lines built by bitmap(). Types 1, 2 and 3 give the
 * clock, particle and static wallpapers.
 */
package com.template.tmac.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.template.tmac.customApp.helpers.Flake
import com.template.tmac.customApp.ui.MyWallpaper
import com.template.tmac.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MyWallpaperTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = app.getSharedPreferences(app.packageName, 0)
    private val screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
    private val drawn get() = shadowOf(screen).description

    @Before fun setUp() = resetAppState()

    /** The engine as the wallpaper system runs it (not a preview), its surface locking a Canvas over [screen]. */
    private fun engine(type: Int, theme: Int, vararg particle: Pair<String, String>): WallpaperService.Engine {
        sp.edit().putInt("WALLPAPER_TYPE_SELECTED_PREF", type).putInt("SELECTED_THEME_PREF", theme)
            .apply { particle.forEach { putString(it.first, it.second) } }.commit()
        val e = Robolectric.buildService(MyWallpaper::class.java).create().get().onCreateEngine()
        ReflectionHelpers.setField(e, "mIWallpaperEngine",
            Shadow.newInstanceOf(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")))
        ReflectionHelpers.setField(e, "mDrawingAllowed", true)
        ReflectionHelpers.setField(Shadow.extract<Any>(e.surfaceHolder.surface), "canvas", Canvas(screen))
        // Create, size and show run in that order; the surface size sets the 1080×1920 bounds that
        // the background and flakes use.
        e.onCreate(e.surfaceHolder)
        e.onSurfaceChanged(e.surfaceHolder, PixelFormat.RGBA_8888, 1080, 1920)
        e.onVisibilityChanged(true)
        return e
    }

    private fun bitmap(name: String, size: String, matrix: String) =
        "drawable/$name scaled to $size with filter true transformed by Matrix[pre=[], $matrix"

    /**
     * The engine's own list is returned, so it shows the later moves of each flake.
     */
    private fun flakes(e: WallpaperService.Engine) = ReflectionHelpers.getField<List<Flake>>(e, "flakes")

    @Test fun clockWallpaperDrawsBackgroundTicksAndHandsAtStoredPosition() {
        sp.edit().putInt("POSITION_X_PREF", 100).putInt("POSITION_Y_PREF", 200).commit()
        val e = engine(1, 2)
        // Creating the engine marks the wallpaper as set, and onDestroy clears the flag.
        assertTrue(sp.getBoolean("WALLPAPER_SET_PREF", false))
        val before = Calendar.getInstance()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val after = Calendar.getInstance()
        assertTrue(drawn.contains(bitmap("wallpaper_2", "1080 x 1920", "set={translate=0.0 0.0}")))
        assertTrue(drawn.contains(bitmap("ticks_2", "480 x 480", "set={translate=100.0 200.0}")))
        // Hand angles are hour×30 + minute×0.5, minute×6 and second×6 degrees, rotated about
        // 240,240, the centre of the 480 px hands; 3:20:15 gives 100, 120 and 90. The clock is
        // read before and after idling so that a second ticking over still matches one of the
        // readings.
        assertTrue(drawn, listOf(before, after).any { c ->
            listOf("hour_2" to c[Calendar.HOUR] * 30 + c[Calendar.MINUTE] * 0.5f, "min_2" to c[Calendar.MINUTE] * 6f,
                "sec_2" to c[Calendar.SECOND] * 6f).all { (hand, angle) ->
                drawn.contains(bitmap(hand, "480 x 480", "set={}, post=[rotate $angle 240.0 240.0, translate 100.0 200.0]"))
            }
        })
        e.onDestroy()
        assertFalse(sp.getBoolean("WALLPAPER_SET_PREF", true))
    }

    @Test fun particleWallpaperDrawsFallingFlakesByDensitySpeedAndSize() {
        // Size "10" gives 30×30 particles, density "40" gives 40 flakes, and speed "200" gives 200
        // px per second.
        val e = engine(2, 1, "PARTICLE_SIZE_PREF" to "10", "PARTICLE_DENSITY_PREF" to "40", "PARTICLE_SPEED_PREF" to "200")
        val fl = flakes(e)
        assertEquals(40, fl.size)
        fl.forEach { assertTrue(it.x in 0f..1080f && it.y in 0f..1920f && it.speed == 200f) }
        val ys = fl.map { it.y }
        // Moving prevTime 100 ms back makes the next frame move each flake about 200 × 0.1 = 20
        // px; up to 30 is allowed for time spent running.
        ReflectionHelpers.setField(e, "prevTime", System.currentTimeMillis() - 100)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(drawn.contains("drawable/wallpaper_1 scaled to 1080 x 1920"))
        assertFalse(drawn.contains("ticks_"))
        assertEquals(40, drawn.split("drawable/particle_1 scaled to 30 x 30").size - 1)
        assertTrue(fl.indices.all { fl[it].y - ys[it] in 20f..30f })
    }

    @Test fun flakesFallDriftWrapAndRestart() {
        val e = engine(2, 0, "PARTICLE_SIZE_PREF" to "10", "PARTICLE_SPEED_PREF" to "200")
        val f = flakes(e)[0]
        assertEquals(30 to 30, f.width to f.height)
        assertEquals(30 to 30, f.bitmap.width to f.bitmap.height)
        // TopToBottom is private and moves one flake for dt seconds.
        val topToBottom = e.javaClass.getDeclaredMethod("TopToBottom", Flake::class.java, Float::class.java, Int::class.java, Canvas::class.java)
            .apply { isAccessible = true }
        fun step(x: Float, y: Float, angle: Float = 0f, dt: Float = 0f): Pair<Float, Float> {
            f.x = x; f.y = y; f.angle = angle
            topToBottom.invoke(e, f, dt, 0, Canvas(screen))
            return f.x to f.y
        }
        // With speed 200 and dt 0.5, y goes from 100 to 200, and angle 2 shifts x by 2.
        assertEquals(502f to 200f, step(500f, 100f, 2f, 0.5f))
        // A flake more than its 30 px width past a side edge wraps to just beyond the other side:
        // -31 becomes 1110 (1080 + 30), and 1111 becomes -30.
        assertEquals(1110f to 5f, step(-31f, 5f))
        assertEquals(-30f to 5f, step(1111f, 5f))
        // y = 1980 (1920 + 60) is still kept; one more pixel restarts the flake at -30 with a new
        // x on screen.
        assertEquals(5f to 1980f, step(5f, 1980f))
        val (x, y) = step(5f, 1981f)
        assertEquals(-30f, y)
        assertTrue(x in 0f..1080f)
    }

    @Test fun staticDrawsOnlyBackgroundAndAFailedDrawStopsAndResets() {
        val e = engine(3, 5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The static wallpaper logs only the blank bitmap and the full-screen background, with no
        // ticks or particles.
        assertEquals(listOf("Bitmap (1080 x 1920)", bitmap("wallpaper_5", "1080 x 1920", "set={translate=0.0 0.0}, post=[]]")),
            drawn.lines().distinct().map { it.substringAfter("resource:${app.packageName}:") })
        val resets = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { resets += i }
        }, IntentFilter("RESET_WALLPAPER"))
        // Theme 99 makes the next draw fail. The engine then sends one RESET_WALLPAPER broadcast,
        // clears the set flag and leaves no pending redraw on its update handler.
        sp.edit().putInt("SELECTED_THEME_PREF", 99).commit()
        e.onVisibilityChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, resets.size)
        assertFalse(sp.getBoolean("WALLPAPER_SET_PREF", true))
        assertFalse(ReflectionHelpers.getField<Handler>(e, "update").hasMessages(0))
    }
}
