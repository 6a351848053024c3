/*
 * Tests the theme list screen and its dialogs, using top-level helpers that the preview tests in
 * this package share. themes() opens the list the way a user does, from MainActivity. marks()
 * turns each row's three badges into a string, for example "100" for a locked theme, "010" for an
 * exclusive one and "001" for the selected one. The tests use it to follow locks and selection
 * through video unlocks, purchases and preference changes, and idle() advances looper time so that
 * delayed UI work runs.
 */
package com.template.tmac.themes

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ads.admanager.AdManager
import com.google.android.play.core.review.testing.FakeReviewManager
import com.template.tmac.customApp.dialogs.ExclusiveThemesDialog
import com.template.tmac.customApp.dialogs.RewardVideoDialog
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.customApp.ui.MainActivity
import com.template.tmac.customApp.ui.ThemeActivity
import com.template.tmac.customApp.ui.ThemePreviewActivity
import com.template.tmac.launcher3.R
import com.template.tmac.resetAppState
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()
fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
/**
 * The preferences file is named after the package and opened in private mode (0); tests write it
 * directly to set up state.
 */
fun prefs() = app.getSharedPreferences(app.packageName, 0)
fun res(name: String, type: String) = app.resources.getIdentifier(name, type, app.packageName)
fun resOf(d: Drawable?) = shadowOf(d).createdFromResId

/** Pops started activities until one of [cls]. */
fun started(cls: Class<*>): Intent {
    // Loops until a match; if no queued intent matches, nextStartedActivity returns null and the
    // !! throws, failing the test.
    while (true) shadowOf(app).nextStartedActivity!!.let { if (it.component?.className == cls.name) return it }
}

/** Main → Theme: the list as the user opens it. */
fun themes(): ActivityController<ThemeActivity> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    main.get().findViewById<View>(R.id.txtTheme).performClick()
    main.pause()
    return Robolectric.buildActivity(ThemeActivity::class.java, started(ThemeActivity::class.java)).setup().also { idle() }
}

fun ThemeActivity.rv() = findViewById<RecyclerView>(R.id.recyclerTheme)
/**
 * RecyclerView only binds rows near the viewport, so the position is scrolled into view and the
 * looper run before its holder is fetched.
 */
fun ThemeActivity.row(pos: Int): View {
    rv().scrollToPosition(pos)
    idle()
    return rv().findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Lock, exclusive lock, selected mark of the row at [pos] as "0"/"1". */
fun ThemeActivity.marks(pos: Int) = row(pos).let { r ->
    listOf(R.id.imgThemeLocked, R.id.imgThemeLockedExclusive, R.id.imgThemeSelected)
        .joinToString("") { if (r.findViewById<View>(it).visibility == View.VISIBLE) "1" else "0" }
}

@RunWith(RobolectricTestRunner::class)
class ThemeListTest {
    @Before
    fun setUp() {
        resetAppState()
    }

    private fun ThemeActivity.exclusiveDialog() =
        supportFragmentManager.fragments.filterIsInstance<ExclusiveThemesDialog>().last()

    @Test
    fun themeListShowsThemesMarksAdRowAndGlow() {
        prefs().edit().putInt("SELECTED_THEME_PREF", 3).commit()
        val t = themes().get()
        // 20 themes plus one ad row make 21 items; with adsRemoved the count is 20 and theme 8
        // sits back at row 8.
        assertEquals(21, t.rv().adapter!!.itemCount)
        assertEquals(2, (t.rv().layoutManager as GridLayoutManager).spanCount)
        val first = t.row(0)
        assertEquals(t.getString(R.string.theme_name_0), first.findViewById<TextView>(R.id.txtThemeName).text.toString())
        val img = first.findViewById<ImageView>(R.id.imgTheme)
        assertEquals(R.drawable.loading, resOf(img.drawable))
        // The thumbnail first shows the loading drawable; this polls up to 100 times, 20 ms apart,
        // running the looper each time, until the decoded image replaces it.
        repeat(100) { if (resOf(img.drawable) == R.drawable.loading) Thread.sleep(20).also { idle(0) } }
        val thumb = BitmapFactory.decodeResource(t.resources, R.drawable.thumb_theme_0)
        // Aspect ratios are compared as integer percentages, so a scaled copy still matches: a
        // 300×400 source and a 150×200 drawable both give 133.
        assertEquals(thumb.height * 100 / thumb.width, img.drawable.intrinsicHeight * 100 / img.drawable.intrinsicWidth)
        assertEquals("000", t.marks(0))
        // With theme 3 stored as selected, row 3 shows only the selected mark, row 4 is locked and
        // row 13 is exclusive.
        assertEquals("001", t.marks(3))
        assertEquals("100", t.marks(4))
        assertEquals("010", t.marks(13))
        // Row 8 is the ad. It holds an ad headline and is wider than half the list, so it spans
        // both grid columns and pushes theme 8 to row 9.
        val ad = t.row(8)
        assertNotNull(ad.findViewById<View>(R.id.ad_headline))
        assertTrue(ad.width > t.rv().width / 2)
        assertEquals(t.getString(R.string.theme_name_8), t.row(9).findViewById<TextView>(R.id.txtThemeName).text.toString())

        // createEdgeEffect is protected, so it is called by reflection; the glow color must be the
        // edge color of the selected theme 3.
        val create = RecyclerView.EdgeEffectFactory::class.java
            .getDeclaredMethod("createEdgeEffect", RecyclerView::class.java, Int::class.java).apply { isAccessible = true }
        val glow = create.invoke(t.rv().edgeEffectFactory, t.rv(), RecyclerView.EdgeEffectFactory.DIRECTION_TOP) as EdgeEffect
        assertEquals(t.getColor(R.color.edge_effect_color_3), glow.color)

        prefs().edit().putBoolean("adsRemoved", true).commit()
        val noAds = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        assertEquals(20, noAds.rv().adapter!!.itemCount)
        assertEquals(t.getString(R.string.theme_name_8), noAds.row(8).findViewById<TextView>(R.id.txtThemeName).text.toString())
    }

    @Test
    fun rewardedVideoUnlocksThemeAndOpensPreview() {
        val ctl = themes()
        val t = ctl.get()
        // Row 5 is a locked theme. Tapping it asks for a rewarded video, and Yes both unlocks
        // theme 5 and starts its preview.
        t.row(5).performClick()
        val dialog = ShadowDialog.getLatestDialog() as RewardVideoDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.txtDialogYes).performClick()
        assertEquals(5, started(ThemePreviewActivity::class.java).getIntExtra("SELECTED_THEME_INTENT_KEY", -1))
        assertTrue(StatusInfo.instance.isUnlockedTheme(t, 5))
        // The marks refresh only after a pause and resume.
        ctl.pause().resume()
        assertEquals("000", t.marks(5))

        // With ads disabled no video can play: the tap gives a toast and no preview. All started
        // intents are drained to show that none went to ThemePreviewActivity.
        AdManager.setAdsDisabled(app)
        t.row(6).performClick()
        assertEquals(t.getString(R.string.no_video_warning), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == ThemePreviewActivity::class.java.name })
    }

    @Test
    fun exclusiveOfferFromThemeAndMain() {
        val t = themes().get()
        // Row 14 holds an exclusive theme, so the tap opens the exclusive offer rather than the
        // video question.
        t.row(14).performClick()
        idle()
        var d = t.exclusiveDialog()
        val v = d.requireView()
        assertEquals("$2.99", v.findViewById<TextView>(R.id.txtInAppPrice).text.toString())
        val rv = v.findViewById<RecyclerView>(R.id.rvExclusiveThemesPreview)
        val a = rv.adapter!!
        // Each preview item is created and bound by hand rather than laid out, so all of them are
        // read, not only the visible ones; they list drawables 19 down to 12.
        val shown = (0 until a.itemCount).map { i ->
            a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView as ImageView
        }.map { resOf(it.drawable) }
        assertEquals((19 downTo 12).map { res("exclusive_theme_$it", "drawable") }, shown)
        val lm = rv.layoutManager as LinearLayoutManager
        // The preview strip scrolls by itself: after 300 ms it still starts at item 0, and after a
        // further 2000 ms it has moved on.
        idle(300)
        assertEquals(0, lm.findFirstVisibleItemPosition())
        idle(2000)
        assertTrue(lm.findFirstVisibleItemPosition() > 0)

        // With no purchase result delivered, buying closes the dialog but unlocks nothing, and row
        // 14 keeps its exclusive lock.
        v.findViewById<View>(R.id.btnBuyExclusiveThemes).performClick()
        idle()
        assertFalse(d.isAdded)
        assertFalse(StatusInfo.instance.areExclusiveItemsUnlocked(t))
        assertEquals("010", t.marks(14))

        t.row(14).performClick()
        idle()
        d = t.exclusiveDialog()
        // Declining the offer falls back to the rewarded video dialog.
        d.requireView().findViewById<View>(R.id.txtNoThanks).performClick()
        idle()
        assertTrue((ShadowDialog.getLatestDialog() as RewardVideoDialog).isShowing)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rlExclusiveThemes).performClick()
        idle()
        val md = main.supportFragmentManager.fragments.filterIsInstance<ExclusiveThemesDialog>().single()
        assertEquals("$2.99", md.requireView().findViewById<TextView>(R.id.txtInAppPrice).text.toString())
    }

    @Test
    fun purchaseResultsOnThemeScreen() {
        val t = themes().get()
        // Non-zero statuses leave the exclusives locked, and a remove-ads purchase with status 0
        // delivered here does not mark ads as removed.
        for (s in listOf(1, -7, 3, -20))
            t.onPurchaseInApp("com.smooth_launcher.exclusive_themes", s, null, 1, "USD", 2.99)
        t.onPurchaseInApp("com.smooth_launcher.remove_ads", 0, null, 1, "USD", 1.99)
        idle()
        assertFalse(StatusInfo.instance.areExclusiveItemsUnlocked(t))
        assertFalse(StatusInfo.instance.areAdsRemoved(t))
        assertEquals("010", t.marks(13))
        // An id that differs only in letter case still unlocks the exclusives; after the looper
        // runs, this clears the exclusive mark on rows 13 and 20.
        t.onPurchaseInApp("COM.smooth_launcher.exclusive_themes", 0, null, 1, "USD", 2.99)
        assertTrue(StatusInfo.instance.areExclusiveItemsUnlocked(t))
        idle()
        assertEquals("000", t.marks(13))
        assertEquals("000", t.marks(20))
    }

    @Test
    fun reviewFlowLaunchedOnResume() {
        val ctl = themes()
        val fake = FakeReviewManager(app)
        // The review manager and its info are private fields, so a FakeReviewManager and a ready
        // ReviewInfo are injected by reflection.
        fun set(name: String, value: Any) =
            ThemeActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ctl.get(), value)
        set("reviewManager", fake)
        set("reviewInfo", fake.requestReviewFlow().result)
        // The fake counts launches in its only Int field; one pause and resume must launch the
        // flow exactly once.
        val launches = FakeReviewManager::class.java.declaredFields.single { it.type == Int::class.java }
            .apply { isAccessible = true }
        assertEquals(0, launches.getInt(fake))
        ctl.pause().resume()
        assertEquals(1, launches.getInt(fake))
    }

    @Test
    fun themeMarksFollowUnlocksAndSelection() {
        // Theme 9 appears at row 10 because of the ad at row 8. With the list built without Main,
        // rows 0 and 4 show the lock and row 13 shows the exclusive lock.
        prefs().edit().putBoolean("isUnlockedTheme_9", true).putInt("SELECTED_THEME_PREF", 9).commit()
        val t = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        idle()
        assertEquals("001", t.marks(10))
        assertEquals("100", t.marks(0))
        assertEquals("100", t.marks(4))
        assertEquals("010", t.marks(13))
        // Each flag is written straight to preferences and the adapter is re-bound.
        // exclusiveItemsUnlocked clears only the exclusive locks, and allItemsUnlocked clears the
        // plain locks too.
        prefs().edit().putBoolean("exclusiveItemsUnlocked", true).commit()
        t.rv().adapter!!.notifyDataSetChanged()
        assertEquals("000", t.marks(13))
        assertEquals("100", t.marks(4))
        prefs().edit().putBoolean("allItemsUnlocked", true).commit()
        t.rv().adapter!!.notifyDataSetChanged()
        assertEquals("000", t.marks(4))
        assertEquals("000", t.marks(0))
    }
}
