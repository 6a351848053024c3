/*
 * Tests the screens that choose and set up a wallpaper: the type list, the clock position editor
 * and the particle settings. Each choice is followed by the picker and then the review flow. The
 * chosen type is read back from preferences, where 1, 2 and 3 mean clock, particle and static, and
 * each tested choice ends by opening the system live-wallpaper picker for MyWallpaper. Touch is
 * simulated with raw MotionEvents so drag limits can be probed pixel by pixel.
 */
package com.template.tmac.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ads.admanager.AdManager
import com.google.android.play.core.review.testing.FakeReviewManager
import com.template.tmac.customApp.ui.ClockPositionActivity
import com.template.tmac.customApp.ui.MainActivity
import com.template.tmac.customApp.ui.MyWallpaper
import com.template.tmac.customApp.ui.ParticleSettingsActivity
import com.template.tmac.customApp.ui.WallpapersActivity
import com.template.tmac.launcher3.R
import com.template.tmac.open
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WallpaperScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = app.getSharedPreferences(app.packageName, 0)
    /**
     * Reads 0 when no type is stored.
     */
    private val type get() = sp.getInt("WALLPAPER_TYPE_SELECTED_PREF", 0)

    @Before fun setUp() = resetAppState()

    /**
     * Unlike the idle in the themes tests, this one defaults to 0 ms, which runs only the tasks
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun wallpapers() = open(Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { idle(); shadowOf(app).clearNextStartedActivities() }, R.id.txtWallpaper, WallpapersActivity::class.java)

    private fun res(d: android.graphics.drawable.Drawable) = shadowOf(d).createdFromResId

    /**
     * Exactly one of the three type thumbnails must show thumb_selected; type 1, for example,
     * expects selected, not selected, not selected.
     */
    private fun assertMarked(a: Activity, type: Int) = assertEquals(
        (1..3).map { if (it == type) R.drawable.thumb_selected else R.drawable.thumb_not_selected },
        listOf(R.id.imgClockWallpaperSelect, R.id.imgParticleWallpaperSelect, R.id.imgStaticWallpaperSelect)
            .map { res(a.findViewById<ImageView>(it).drawable) })

    private fun assertPickerOpened(a: Activity) {
        val r = shadowOf(a).nextStartedActivityForResult
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, r.intent.action)
        assertEquals(ComponentName(app, MyWallpaper::class.java),
            r.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        // The picker is started for a result with request code 0, and its answer drives the review
        // flow tested below.
        assertEquals(0, r.requestCode)
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /** Drags the preview so that its corner would land on (x, y); returns where it is. */
    private fun drag(v: View, x: Float, y: Float): Pair<Float, Float> {
        // A down at the view's current corner followed by a move to the target moves the finger by
        // exactly the wanted offset; the returned position shows where the view ended up.
        touch(v, MotionEvent.ACTION_DOWN, v.x, v.y)
        touch(v, MotionEvent.ACTION_MOVE, x, y)
        return v.x to v.y
    }

    @Test fun wallpaperTypesMarkTheStoredTypeAndStaticOpensPicker() {
        val w = wallpapers()
        // With no type stored, the static choice is marked.
        assertMarked(w.get(), 3)
        w.pause()
        // Next on the clock editor stores type 1, which shows once the list resumes.
        open(w.get(), R.id.txtClockWallpaper, ClockPositionActivity::class.java).get()
            .findViewById<View>(R.id.imgNext).performClick()
        w.resume()
        assertMarked(w.get(), 1)
        w.get().findViewById<View>(R.id.txtStaticWallpaper).performClick()
        assertEquals(3, type)
        assertPickerOpened(w.get())
        w.pause().resume()
        assertMarked(w.get(), 3)
    }

    @Test fun clockPositionShowsThemeClockResetsAndStoresPosition() {
        sp.edit().putInt("SELECTED_THEME_PREF", 2).commit()
        val c = open(wallpapers().get(), R.id.txtClockWallpaper, ClockPositionActivity::class.java).get()
        val bg = (c.findViewById<View>(R.id.background).background as BitmapDrawable).bitmap
        assertEquals(1080 to 1920, bg.width to bg.height)
        assertTrue(shadowOf(bg).description.contains("wallpaper_2 scaled to 1080 x 1920"))
        val p = c.findViewById<ImageView>(R.id.imgClockPreview)
        val clock = shadowOf((p.drawable as BitmapDrawable).bitmap).description
        assertTrue(clock, clock.contains(Regex("ticks_2 scaled to 480 x 480.*\n.*hands_2 scaled to 480 x 480")))
        // This matches a 480 px clock centred on the 1080×1920 screen: (1080 − 480) / 2 = 300 and
        // (1920 − 480) / 2 = 720.
        assertEquals(300f to 720f, p.x to p.y)
        idle(1000)
        assertEquals(400f to 800f, drag(p, 400f, 800f))
        // Reset puts the clock back at the centre. After a new drag, Next stores the corner as
        // POSITION_X/Y together with type 1 and opens the picker.
        c.findViewById<View>(R.id.txtResetPosition).performClick()
        assertEquals(300f to 720f, p.x to p.y)
        drag(p, 500f, 900f)
        c.findViewById<View>(R.id.imgNext).performClick()
        assertEquals(listOf(500, 900, 1), listOf("POSITION_X_PREF", "POSITION_Y_PREF", "WALLPAPER_TYPE_SELECTED_PREF").map { sp.getInt(it, 0) })
        assertPickerOpened(c)
    }

    /** 270 * (1326f / 270) is just under 1326 in float. */
    @Config(qualifiers = "w442dp-h640dp-xxhdpi")
    @Test fun clockPositionCoversAScreenWhoseScaleFactorRoundsDown() {
        // 442 dp at xxhdpi is 442 × 3 = 1326 px, so the background must be built at 1326×1920 and
        // the screen must not finish.
        val c = open(wallpapers().get(), R.id.txtClockWallpaper, ClockPositionActivity::class.java).get()
        assertFalse(c.isFinishing)
        val bg = (c.findViewById<View>(R.id.background).background as BitmapDrawable).bitmap
        assertEquals(1326 to 1920, bg.width to bg.height)
    }

    @Test fun clockPreviewDragStaysBetweenTitleFooterAndScreenEdges() {
        for (adsRemoved in listOf(false, true)) {
            if (adsRemoved) {
                sp.edit().putBoolean("adsRemoved", true).commit()
                AdManager.setAdsDisabled(app)
            }
            val c = Robolectric.buildActivity(ClockPositionActivity::class.java).setup().get()
            val p = c.findViewById<View>(R.id.imgClockPreview)
            // The allowed area runs from the title's bottom to the footer's top less the preview
            // height, and from x = 0 to the screen width less the preview width.
            val top = c.findViewById<View>(R.id.txtTittle).bottom.toFloat()
            val bottom = c.findViewById<View>(R.id.relativeFooter).top.toFloat() - p.height
            val right = 1080f - p.width
            idle()
            if (!adsRemoved) {
                // With ads shown, a one-pixel vertical drag made before the 1000 ms wait leaves y
                // at 720, while x follows to 500.
                assertEquals(500f to 720f, drag(p, 500f, 721f))
                idle(1000)
            }
            // Targets one pixel inside each bound are reached. A target on the bound itself, (0,
            // top) or (right, bottom), leaves the preview where it was rather than clamping it.
            assertEquals(1f to top + 1, drag(p, 1f, top + 1))
            assertEquals(1f to top + 1, drag(p, 0f, top))
            assertEquals(right - 1 to bottom - 1, drag(p, right - 1, bottom - 1))
            assertEquals(right - 1 to bottom - 1, drag(p, right, bottom))
        }
    }

    @Test fun backAfterMoveAsksBeforeLeaving() {
        val a = Robolectric.buildActivity(ClockPositionActivity::class.java).setup()
        idle(1000)
        // With no move made, back finishes at once.
        a.get().findViewById<View>(R.id.imgBack).performClick()
        assertTrue(a.get().isFinishing)

        val c = Robolectric.buildActivity(ClockPositionActivity::class.java).setup().get()
        idle(1000)
        // After a move, back asks whether to leave without saving; Yes closes the dialog, and the
        // screen finishes within 1500 ms.
        drag(c.findViewById(R.id.imgClockPreview), 200f, 800f)
        c.findViewById<View>(R.id.imgBack).performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals(c.getString(R.string.exit_without_saving_position),
            d.findViewById<TextView>(R.id.txtDialogUniversalTittle).text.toString())
        assertFalse(c.isFinishing)
        d.findViewById<View>(R.id.btnDialogUniversalYes).performClick()
        idle(1500)
        assertFalse(d.isShowing)
        assertTrue(c.isFinishing)
    }

    /**
     * Each particle preference key is listed with its three buttons in order and the string each
     * button stores.
     */
    private val particleViews = listOf(
        "PARTICLE_SIZE_PREF" to listOf(R.id.txtSizeSmall to R.string.value_size_small, R.id.txtSizeMedium to R.string.value_size_medium, R.id.txtSizeLarge to R.string.value_size_big),
        "PARTICLE_DENSITY_PREF" to listOf(R.id.txtDensityLow to R.string.value_density_low, R.id.txtDensityMedium to R.string.value_density_medium, R.id.txtDensityHigh to R.string.value_density_high),
        "PARTICLE_SPEED_PREF" to listOf(R.id.txtSpeedSlow to R.string.value_speed_slow, R.id.txtSpeedMedium to R.string.value_speed_medium, R.id.txtSpeedFast to R.string.value_speed_fast))

    private fun assertHighlighted(a: Activity, ids: List<Int>, chosen: Int) = assertEquals(
        ids.map { if (it == chosen) R.drawable.btn_normal_sel else R.drawable.btn_normal },
        ids.map { res(a.findViewById<View>(it).background) })

    @Test fun particleSettingsStartWithFirstChoicesAndNextOpensPicker() {
        val a = open(wallpapers().get(), R.id.txtParticleWallpaper, ParticleSettingsActivity::class.java).get()
        // With nothing stored, the first button of each group is highlighted.
        particleViews.forEach { (_, views) -> assertHighlighted(a, views.map { it.first }, views[0].first) }
        a.findViewById<View>(R.id.imgNext).performClick()
        assertEquals(2, type)
        assertPickerOpened(a)
    }

    @Test fun particleChoicesAreStoredAndHighlighted() {
        particleViews.forEach { (key, views) ->
            val ids = views.map { it.first }
            views.forEach { (id, value) ->
                val a = Robolectric.buildActivity(ParticleSettingsActivity::class.java).setup().get()
                a.findViewById<View>(id).performClick()
                assertEquals(app.getString(value), sp.getString(key, null))
                assertHighlighted(a, ids, id)
                // A freshly built screen highlights the same button, so the highlight is restored
                // from the stored string.
                assertHighlighted(Robolectric.buildActivity(ParticleSettingsActivity::class.java).setup().get(), ids, id)
            }
        }
    }

    /**
     * Each of the three screens that open the picker launches the review flow once when the picker
     * returns RESULT_OK, and not at all on RESULT_CANCELED.
     */
    @Test fun reviewFlowAfterPickerReturnsOk() {
        listOf(WallpapersActivity::class.java to R.id.txtStaticWallpaper, ClockPositionActivity::class.java to R.id.imgNext,
            ParticleSettingsActivity::class.java to R.id.imgNext).forEach { (type, id) ->
            val a = Robolectric.buildActivity(type).setup().get()
            val fake = FakeReviewManager(a)
            // A FakeReviewManager and a ready ReviewInfo replace the screen's private fields, and
            // the launch count is read from the fake's Int field.
            ReflectionHelpers.setField(a, "reviewManager", fake)
            ReflectionHelpers.setField(a, "reviewInfo", fake.requestReviewFlow().result)
            val launches = FakeReviewManager::class.java.declaredFields.first { it.type == Int::class.java }.apply { isAccessible = true }
            a.findViewById<View>(id).performClick()
            val r = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null)
            assertEquals(0, launches.getInt(fake))
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null)
            assertEquals(type.simpleName, 1, launches.getInt(fake))
        }
    }
}
