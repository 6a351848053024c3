/*
 * Covers the theme preview screen: opening it from the list, applying a theme, the set-as-default
 * button that applying enables, and how back and the banner respond to the ad settings. preview()
 * builds the screen directly with a theme index in its intent. The list helpers from ThemeListTest
 * supply the path a user takes instead.
 */
package com.template.tmac.themes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ads.admanager.AdManager
import com.template.tmac.customApp.dialogs.UniversalDialog
import com.template.tmac.customApp.ui.ThemeActivity
import com.template.tmac.customApp.ui.ThemePreviewActivity
import com.template.tmac.launcher3.R
import com.template.tmac.answerYesToDefaultLauncherQuestion
import com.template.tmac.resetAppState
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ThemePreviewTest {
    @Before
    fun setUp() {
        resetAppState()
    }

    private fun preview(theme: Int) = Robolectric.buildActivity(ThemePreviewActivity::class.java,
        Intent(app, ThemePreviewActivity::class.java).putExtra("SELECTED_THEME_INTENT_KEY", theme)).setup().get()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun previewAndApplyTheme() {
        val ctl = themes()
        val t = ctl.get()
        t.row(2).performClick()
        val intent = started(ThemePreviewActivity::class.java)
        assertEquals(2, intent.getIntExtra("SELECTED_THEME_INTENT_KEY", -1))
        ctl.pause()
        val p = Robolectric.buildActivity(ThemePreviewActivity::class.java, intent).setup().get()
        assertEquals(t.getString(R.string.theme_name_2), p.findViewById<TextView>(R.id.txtTittle).text.toString())
        assertEquals(res("theme_2", "drawable"), resOf(p.findViewById<ImageView>(R.id.imgThemePreview).drawable))
        // txtNoAds is the set-as-default button; it stays disabled until a theme is applied.
        val set = p.findViewById<View>(R.id.txtNoAds)
        assertFalse(set.isEnabled)
        var broadcasts = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { broadcasts++ }
        }, IntentFilter("CHANGE_THEME"))

        // Applying stores theme 2 as selected and enables the button with a tilted btn_set
        // background. Within 2000 ms it sends one CHANGE_THEME local broadcast, while the tilt
        // returns from -5 to 0 degrees.
        p.window.decorView.click(R.id.txtApplyTheme)
        assertEquals(2, prefs().getInt("SELECTED_THEME_PREF", -1))
        assertTrue(set.isEnabled)
        assertEquals(R.drawable.btn_set, resOf(set.background))
        assertEquals(-5f, set.rotation, 0f)
        idle(2000)
        assertEquals(1, broadcasts)
        assertEquals(0f, set.rotation, 0f)

        // Back on the list, the selected mark has moved to row 2.
        ctl.resume()
        assertEquals("001", t.marks(2))
        assertEquals("000", t.marks(0))
    }

    @Test
    fun setAsDefaultLauncherAfterApply() {
        val p = preview(1)
        val root = p.window.decorView
        // Before a theme is applied, the button shows no dialog.
        root.click(R.id.txtNoAds)
        assertNull(ShadowDialog.getLatestDialog())
        root.click(R.id.txtApplyTheme)
        root.click(R.id.txtNoAds)
        val d = ShadowDialog.getLatestDialog() as UniversalDialog

        // At first no activity answers HOME. With activity checks on, starting HOME throws unless
        // something resolves it, so the test passes only if an activity answers HOME when Yes is
        // tapped; the helper then checks that FakeLauncherActivity is disabled again.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        assertNull(app.packageManager.resolveActivity(home, 0))
        shadowOf(app).checkActivities(true)
        answerYesToDefaultLauncherQuestion(d)
        assertFalse(d.isShowing)
    }

    @Test
    fun backWithInterstitialOrAtOnce() {
        val t = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        val loading = t.findViewById<View>(R.id.loadingHolder)
        // With ads on, back shows the loading overlay and waits for the interstitial. The list is
        // still open at 1400 ms, and by 1600 ms it has finished with the overlay gone.
        t.findViewById<View>(R.id.imgBack).performClick()
        assertEquals(View.VISIBLE, loading.visibility)
        idle(1400)
        assertFalse(t.isFinishing)
        idle(200)
        assertTrue(t.isFinishing)
        assertEquals(View.GONE, loading.visibility)

        // Disabled ads, or ads removed by purchase, make back finish at once without the overlay.
        AdManager.setAdsDisabled(app)
        val noAd = preview(0)
        noAd.window.decorView.click(R.id.imgBack)
        assertTrue(noAd.isFinishing)

        AdManager.setAdsEnabled(app)
        prefs().edit().putBoolean("adsRemoved", true).commit()
        val removed = preview(0)
        removed.window.decorView.click(R.id.imgBack)
        assertTrue(removed.isFinishing)
        assertNotEquals(View.VISIBLE, removed.findViewById<View>(R.id.loadingHolder).visibility)
    }

    @Test
    fun bannerHolderSizedCollapsedOrUntouched() {
        val holder = Robolectric.buildActivity(ThemeActivity::class.java).setup().get().findViewById<View>(R.id.rlBannerHolder)
        // With a banner configured, the holder is reserved at 55 dp, for example 55 px at density
        // 1.
        assertEquals((app.resources.displayMetrics.density * 55).toInt(), holder.layoutParams.height)
        idle(1000)
        assertEquals(View.VISIBLE, holder.visibility)

        // A config holding only an interstitial has no banner to load. The holder wraps its
        // content, stays visible to 900 ms and is gone by 1000 ms.
        AdManager.loadJson("""{"placements":[{"name":"back","type":"interstitial"}]}""")
        val error = preview(0).findViewById<View>(R.id.rlBannerHolder)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, error.layoutParams.height)
        idle(900)
        assertEquals(View.VISIBLE, error.visibility)
        idle(100)
        assertEquals(View.GONE, error.visibility)

        // With ads removed the holder is left as it is: visible and wrapping its content.
        prefs().edit().putBoolean("adsRemoved", true).commit()
        val removed = preview(0).findViewById<View>(R.id.rlBannerHolder)
        idle(1000)
        assertEquals(View.VISIBLE, removed.visibility)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, removed.layoutParams.height)
    }
}
