/*
 * Builds a two-column grid of themes from numbered resources, can slot one native ad into it, and
 * routes each tapped theme to a preview, the exclusive-themes purchase dialog or a rewarded video.
 * Each theme's index N selects the resources theme_name_N, thumb_theme_N and wallpaper_N, and
 * becomes a ThemeInfo in listOfAllThemes, where the ad item can shift later entries by one. The
 * selected and previous theme indexes live in shared preferences. onResume reads them back and
 * redraws only the rows that changed. A rewarded video unlocks the theme through StatusInfo and
 * opens its preview once the ad is dismissed, and billing callbacks unlock the exclusive themes or
 * log analytics events.
 */
package com.template.tmac.customApp.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ads.admanager.AdManager
import com.ads.admanager.AdManagerAdapter
import com.ads.commonmanagers.listeners.IRewardListener
import com.android.billingclient.api.Purchase
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.seltaLia.IApp
import com.seltaLia.InAppHelper
import com.template.tmac.SLApplication
import com.template.tmac.customApp.adapters.ThemesAdapter
import com.template.tmac.customApp.dialogs.ExclusiveThemesDialog
import com.template.tmac.customApp.dialogs.RewardVideoDialog
import com.template.tmac.customApp.helpers.Const
import com.template.tmac.customApp.helpers.getIntFromSP
import com.template.tmac.customApp.helpers.putIntInSP
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.customApp.interfaces.IThemeAdapter
import com.template.tmac.customApp.interfaces.StatusInfoEventsListener
import com.template.tmac.launcher3.R

import java.util.Locale

class ThemeActivity : AdManagerHandlerActivity(), IThemeAdapter, RewardVideoDialog.IOnRewardVideoClick,
    ExclusiveThemesDialog.IOnExclusiveThemes, InAppHelper.InAppHelperInterface, StatusInfoEventsListener {

    /**
     * Created in onCreate and null before that, so every use goes through a safe call.
     */
    private var themeAdapter: ThemesAdapter? = null
    var previousSelectedTheme = 0
    private var currentThemeSelectedIndex = 0
    /**
     * Theme index used by the reward unlock, the onResume row refresh and the preview launched
     * after the video; set by a theme click and by the exclusive dialog's no-thanks path.
     */
    private var rewardPosition = 0
    /**
     * Cleared when a video starts and set on onEarnedReward, so onAdDismissed opens the preview
     * only if the reward was earned before the ad closed.
     */
    private var isRewardGranted = false
    private var rewardVideoDialog: RewardVideoDialog? = null

    /**
     * Holds ThemeInfo entries and at most one native ad item, so list positions and theme indexes
     * can differ; getIndexOfAllItemsByThemeIndex converts between them.
     */
    val listOfAllThemes = mutableListOf<Any>()

    private lateinit var reviewManager: ReviewManager
    private var reviewInfo: ReviewInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)

        SLApplication.handleBanner(
            this,
            findViewById<RelativeLayout>(com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.rlBannerHolder)
        )

        Log.v("RATE_PROMPT", "onCreate")
        // Stored selection, 0 when nothing was saved; given to the adapter as the highlighted
        // theme and to the edge effect factory.
        val theme = getIntFromSP(this, Const.SELECTED_THEME_PREF, 0)

        // Paired with the removal in onDestroy; without it the listener would keep this activity
        // after it is destroyed.
        StatusInfo.getInstance().addAdditionalEventsListener(this)

        val rvThemes = findViewById<RecyclerView>(R.id.recyclerTheme)

        // The theme count comes from a string resource parsed with toInt, so a non-numeric value
        // throws here; for counter 3 the loop looks up theme_name_3, thumb_theme_3 and
        // wallpaper_3.
        val numberOfThemes = getString(R.string.number_of_themes).toInt()
        for (counter in 0 until numberOfThemes) {
            val resId = rvThemes.context.resources.getIdentifier(
                "theme_name_$counter",
                "string",
                rvThemes.context.packageName
            )
            // getIdentifier returns 0 for a missing name, and getString(0) then throws
            // Resources.NotFoundException, so each theme index needs its name string.
            val themeName = getString(resId)
            val drawableResourceId =
                rvThemes.context.resources.getIdentifier(
                    "thumb_theme_$counter",
                    "drawable",
                    rvThemes.context.packageName
                )
            val fullDrawableResourceId =
                rvThemes.context.resources.getIdentifier(
                    "wallpaper_$counter",
                    "drawable",
                    rvThemes.context.packageName
                )
            listOfAllThemes.add(
                ThemeInfo(
                    counter,
                    themeName,
                    drawableResourceId,
                    fullDrawableResourceId,
                )
            )
        }

        // The ad item goes in only when ads are on and the screen is taller than 480 pixels; every
        // theme from NATIVE_POSITION onward then moves down one list position.
        if (!StatusInfo.getInstance().areAdsRemoved(this) && Resources.getSystem().displayMetrics.heightPixels > 480) {
            listOfAllThemes.add(ThemesAdapter.NATIVE_POSITION, AdManagerAdapter.AdManagerAdapterItem.NativeAdItem)
        }


        themeAdapter =
            ThemesAdapter(this, theme, listOfAllThemes, R.layout.native_ad_unified, R.layout.native_container_layout, "native", 1200)
        rvThemes.adapter = themeAdapter

        // Ad spacing and native ad loading are set up only for users whose ads are not removed.
        if (!StatusInfo.getInstance().areAdsRemoved(this)) {
            rvThemes.addItemDecoration(ItemDecorator(this))
            val listener = ThemeNativeListener(rvThemes)
            AdManager.prepareNativeAds(this, "native", listener = listener)
        }


        val layoutManager = GridLayoutManager(this, 2)
        // With two columns, a span of 2 puts the ad row across the full width, and themes fill the
        // grid two per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The ad view type spans both grid columns. Every other type, including a null
                // adapter, takes one cell.
                return when (themeAdapter?.getItemViewType(position)) {
                    ThemesAdapter.VIEW_TYPE_THEME -> 1
                    ThemesAdapter.VIEW_TYPE_AD -> 2
                    else -> 1
                }
            }
        }
        rvThemes.layoutManager = layoutManager
        rvThemes.edgeEffectFactory = ThemeEdgeEffectFactory(theme)

        // Returning true consumes every touch, so taps do not reach views under the loading
        // holder.
        findViewById<View>(R.id.loadingHolder).setOnTouchListener { _, _ -> true }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { handleBackClick(this) }

        reviewManager = ReviewManagerFactory.create(this@ThemeActivity)
        // Requested once here; reviewInfo stays null unless the task succeeds, and onResume
        // launches the flow only when it is set.
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                reviewInfo = task.result
            }
        }
    }

    /**
     * Finds the list position of a theme index. For example, with NATIVE_POSITION 2 and the ad
     * inserted, theme 2 is at position 3. An empty list gives 0, and first throws
     * NoSuchElementException if no ThemeInfo has that index.
     */
    fun getIndexOfAllItemsByThemeIndex(themeIndex: Int): Int {
        if (listOfAllThemes.isEmpty()) return 0
        return listOfAllThemes.indexOf(listOfAllThemes.first { it is ThemeInfo && it.themeIndex == themeIndex })
    }
    override fun onResume() {
        super.onResume()
        // Refreshes billing state on every resume and reports results to this activity's
        // InAppHelper callbacks.
        InAppHelper.resume(this, this, false, false)
        themeAdapter?.let {
            // Reloads both indexes, because a theme applied in ThemePreviewActivity changes the
            // stored selection while this screen is in the background.
            previousSelectedTheme = getIntFromSP(this, Const.PREVIOUS_THEME_PREF, 0)
            it.currentSelected = getIntFromSP(this, Const.SELECTED_THEME_PREF, 0)
            it.notifyItemChanged(getIndexOfAllItemsByThemeIndex(it.currentSelected))
            it.notifyItemChanged(getIndexOfAllItemsByThemeIndex(previousSelectedTheme))
            it.notifyItemChanged(getIndexOfAllItemsByThemeIndex(rewardPosition))
            // The current selection becomes the previous one for the next resume, so the old
            // highlight row is redrawn once and then forgotten.
            putIntInSP(this, Const.PREVIOUS_THEME_PREF, it.currentSelected)
        }

        reviewInfo?.let { reviewManager.launchReviewFlow(this, it).addOnCompleteListener {  } }

    }

    /**
     * The listener is removed before super.onDestroy, so StatusInfo events stop reaching this
     * activity first.
     */
    override fun onDestroy() {
        StatusInfo.getInstance().removeAdditionalEventsListener(this)
        super.onDestroy()

        Log.v("RATE_PROMPT", "onDestroy")
        themeAdapter?.let {
            it.currentSelected = getIntFromSP(this, Const.SELECTED_THEME_PREF, 0)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Unlocking is checked in order: all items unlocked, this theme unlocked, then exclusive
     * themes unlocked if it is exclusive; any pass opens the preview. A locked exclusive theme
     * opens the purchase dialog, and any other locked theme offers a rewarded video.
     */
    override fun onThemeAdapterItemClicked(position: Int) {
        Log.e(Const.TAG, "Selected theme : $position")
        rewardPosition = position
        currentThemeSelectedIndex = position
        // Reads the name from the English resources whatever the device language, so the analytics
        // event keeps one name; "Blue Ocean" would log "ts_BlueOcean".
        val englishThemeStringResId = resources.getIdentifier("theme_name_$position", "string", packageName)
        val englishName = Locale("en").getLocalizedString(englishThemeStringResId)
        val noSpacesEnglishName = englishName.replace("\\s+".toRegex(), "")
        Log.e(Const.TAG, "Selected theme english name: $noSpacesEnglishName")

        SLApplication.logAnalyticEvent(this, "ts_$noSpacesEnglishName")

        if (StatusInfo.getInstance().areAllItemsUnlocked(this))
            openTheme(position)
        else if (StatusInfo.getInstance().isUnlockedTheme(this, position)) {
            openTheme(position)
        } else {
            if (StatusInfo.getInstance().isExclusiveTheme(position)) {
                if (StatusInfo.getInstance().areExclusiveItemsUnlocked(this)) {
                    openTheme(position)
                } else {
                    MainActivity.openExclusiveThemesDialog(this, position)
                }
            } else
                showVideoRewardDialog(true)
        }
    }

    private fun openTheme(selectedTheme: Int) {
        startActivity(
            Intent(
                this,
                ThemePreviewActivity::class.java
            ).putExtra(Const.SELECTED_THEME_INTENT_KEY, selectedTheme)
        )
    }

    /**
     * The dialog is offered only when a video is ready. It is created once and reused, and it is
     * not shown again while already open. showErrorToast is false on the exclusive no-thanks path,
     * so that path stays silent.
     */
    private fun showVideoRewardDialog(showErrorToast: Boolean) {
        if (AdManager.isVideoRewardReady("video", this)) {
            if (rewardVideoDialog == null)
                rewardVideoDialog = RewardVideoDialog(this, this)
            rewardVideoDialog?.let {
                if (!it.isShowing)
                    it.show()
            }
        } else {
            if (showErrorToast)
                Toast.makeText(applicationContext, getString(R.string.no_video_warning), Toast.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * Copies the current configuration, sets this locale on the copy and reads the text through a
     * context built from it, leaving the activity's own resources unchanged.
     */
    fun Locale.getLocalizedString(id: Int): String {
        val conf = Configuration(resources.configuration)
        conf.setLocale(this)
        val localizedContext = createConfigurationContext(conf)
        return localizedContext.getText(id).toString()
    }

    private fun showRewardVideo() {
        isRewardGranted = false
        AdManager.showReward("video", this, object : IRewardListener {
            override fun onAdClicked(adTypeName: String) {
            }

            override fun onEarnedReward(adTypeName: String) {
                isRewardGranted = true
                // The unlock is saved through StatusInfo, and the adapter flag is set at once so
                // the lock marker changes before any reload.
                StatusInfo.getInstance().unlockTheme(this@ThemeActivity, rewardPosition)
                themeAdapter?.setUnlockValue(true, rewardPosition)
            }

            override fun onAdFailedToShow(adTypeName: String?) {
                isRewardGranted = false
                Toast.makeText(applicationContext, getString(R.string.no_video_warning), Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onAdDismissed(adTypeName: String) {
                if (isRewardGranted) {
                    startActivity(
                        Intent(
                            this@ThemeActivity,
                            ThemePreviewActivity::class.java
                        ).putExtra(Const.SELECTED_THEME_INTENT_KEY, rewardPosition)
                    )
                }
            }

            override fun onAdShowed(adTypeName: String) {
            }
        })
    }

    /**
     * Yes starts the video; No calls show on the existing dialog, which must already exist because
     * it was created in showVideoRewardDialog.
     */
    override fun onRewardVideoDialogItemClick(itemId: Int) {
        when (itemId) {
            R.id.txtDialogYes -> showRewardVideo()
            R.id.txtDialogNo -> rewardVideoDialog!!.show()
        }
    }

    /**
     * The purchase result comes back through onPurchaseInApp with the same product id.
     */
    override fun onExclusiveThemesBuyClicked() {
        InAppHelper.buyInApp(this, "com.smooth_launcher.exclusive_themes")
    }

    override fun onExclusiveThemesNoThanksClicked(theme: Int) {
        rewardPosition = theme
        showVideoRewardDialog(false)
    }

    @Deprecated("Koristite onQueryProductDetails")
    override fun onQuerySkuDetails(skuDetails: ArrayList<IApp?>?, newVersion: Int) {
        super.onQuerySkuDetails(skuDetails, newVersion)
    }

    override fun onQueryProductDetails(iAppsWithProductDetails: ArrayList<IApp?>?, newVersion: Int) {
        super.onQueryProductDetails(iAppsWithProductDetails, newVersion)
    }

    override fun onSubscriptionProblem(message: String?, requestCode: Int) {
        super.onSubscriptionProblem(message, requestCode)
    }

    /**
     * Only status 0 with a non-null id equal to the exclusive-themes product unlocks, and only if
     * not already unlocked. The other listed status values are sorted into analytics events, and
     * unlisted ones do nothing. Logging reads SLApplication.appInstance with !!, so a null
     * instance throws.
     */
    override fun onPurchaseInApp(
        productId: String?,
        status: Int,
        purchase: Purchase?,
        quantity: Int, currency: String, amount: Double
    ) {
        if ((productId != null) && (status == 0)) {
            if (productId.equals("com.smooth_launcher.exclusive_themes", ignoreCase = true)) {
                if (!StatusInfo.getInstance().areExclusiveItemsUnlocked(this)) {
                    SLApplication.logAnalyticEvent(SLApplication.appInstance?.applicationContext!!, "gp_BillingExclThemesPurchased_Themes")
                    StatusInfo.getInstance().processExclusiveThemesInApp(this, this)
                }
            }
        } else if (status == -7) {
            SLApplication.logAnalyticEvent(SLApplication.appInstance?.applicationContext!!, "gp_BillingHackerAppAttack")
        } else if (status == -2 || status == -3 || status == -1 || status == 3 || status == 4 || status == 5 || status == 6) {
            SLApplication.logAnalyticEvent(SLApplication.appInstance?.applicationContext!!, "gp_BillingAPIPredefinedError")
        } else if (status == -4 ||
            status == -21 ||
            status == -5 || status == -8 || status == -6 || status == -37
        ) {
            SLApplication.logAnalyticEvent(SLApplication.appInstance?.applicationContext!!, "gp_BillingOtherError")
        } else if (status == -20) {
            SLApplication.logAnalyticEvent(SLApplication.appInstance?.applicationContext!!, "gp_BillingInAppNotRegular")
        } else if (status == 1) {
            SLApplication.logAnalyticEvent(SLApplication.appInstance?.applicationContext!!, "gp_BillingUserCanceled")
        }

    }

    override fun onBillingClientLoadFinished(areSubscriptionsSupported: Boolean, numberOfPurchasedSubscriptions: Int) {
    }

    override fun justCalledRemoveAds() {
    }

    override fun justCalledUnlockAllItems() {
    }

    override fun justCalledUnlockExclusiveThemes() {
        // Posted to the handler instead of run inline, so the adapter refresh happens in a later
        // message on that handler's looper.
        handler.post { themeAdapter?.notifyDataSetChanged() }
    }

    data class ThemeInfo(
        val themeIndex: Int,
        val themeName: String = "",
        val themeThumbResourceId: Int,
        val themeFullPreviewResourceId: Int
    )

    /**
     * Adds top, left and right margins only to the child whose adapter position equals
     * NATIVE_POSITION; other items keep the default offsets.
     */
    class ItemDecorator(val context: Context) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)


            if (parent.getChildAdapterPosition(view) == ThemesAdapter.NATIVE_POSITION) {
                outRect.top = 20.dpToPx
                outRect.left = 10.dpToPx
                outRect.right = 10.dpToPx
            }

        }

    }

}

/**
 * Uses the system display density and truncates: 55 px at density 2.75 is 20 dp, and 56 px also
 * gives 20.
 */
fun getPxToDp(px: Int): Int {
    return (px / Resources.getSystem().displayMetrics.density).toInt()
}

fun getDpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * The JvmName sets the getter's name for Java callers. The conversion truncates: 10.dpToPx at
 * density 2.75 is 27.5, which becomes 27.
 */
@get:JvmName("intDpToPx")
val Int.dpToPx: Int
    get() = getDpToPx(this)
