/*
 * Base activity that keeps AdManager in step with the screen lifecycle, shows a native ad when
 * conditions allow, and routes back presses through an interstitial before finishing. The
 * isInActivity flag is set in onResume and cleared in onPause and onStop. Both delayed callbacks
 * read it, so work posted earlier does nothing visible once the screen has left the foreground.
 * Subclass layouts need views with the ids NativeHolder and loadingHolder, because their lookups
 * are used without null checks.
 */
package com.template.tmac.customApp.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.ads.admanager.AdManager
import com.ads.commonmanagers.listeners.IAdListener
import com.ads.commonmanagers.listeners.INativeListener
import com.template.tmac.SLApplication
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.launcher3.R

open class AdManagerHandlerActivity : AppCompatActivity() {

    /**
     * True only between onResume and the next onPause or onStop.
     */
    var isInActivity = false
    /**
     * Main-thread handler that runs the delayed interstitial step.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    override fun onPause() {
        super.onPause()
        isInActivity = false
        AdManager.onPause(this);
    }

    override fun onResume() {
        super.onResume()
        isInActivity = true
        AdManager.onResume(this);
    }

    override fun onDestroy() {
        AdManager.onDestroy(this)
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        isInActivity = false
    }

    /**
     * Loads only when all three checks pass: a network with internet capability, ads not removed,
     * and a whole-display height above 480 px. A 480 px display fails the check and the holder is
     * removed instead. Resources.getSystem() measures the full display, not this activity's
     * window.
     */
    fun loadNativeAdIfAdsAreNotRemoved(placementName: String, nativeHolder: RelativeLayout, progressBarNativeAdLoading: ProgressBar, activity: Activity) {
        // Native ads are skipped on very small screens
        if (isInternetAvailable(activity) && !StatusInfo.getInstance().areAdsRemoved(activity) && Resources.getSystem().displayMetrics.heightPixels > 480) {
            // Waits 500 ms, then loads only if the screen is still in front.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isInActivity) {
                    progressBarNativeAdLoading.visibility = View.VISIBLE
                    AdManager.loadNativeAd(activity, placementName, nativeHolder, R.layout.native_ad_unified, object : INativeListener {
                        override fun onNativeNotReady() {
                            progressBarNativeAdLoading.visibility = View.GONE
                            // On failure the holder background is cleared so the empty slot shows
                            // no colour.
                            nativeHolder.setBackgroundColor(Color.TRANSPARENT)
                        }

                        override fun onNativeReady(numberOfAds: Int) {
                            progressBarNativeAdLoading.visibility = View.GONE
                        }
                    })
                }
            }, 500)
        } else {
            removeNativeAdHolder()
        }
    }

    /**
     * Looks views up in this activity, not in the activity passed to the loader. The progress bar
     * is optional, but NativeHolder must exist.
     */
    private fun removeNativeAdHolder() {
        if (findViewById<RelativeLayout>(R.id.NativeHolder).childCount > 0) {
            findViewById<RelativeLayout>(R.id.NativeHolder).removeAllViews()
        }
        findViewById<RelativeLayout>(R.id.NativeHolder).visibility = View.GONE
        if (findViewById<ProgressBar>(R.id.progressBarNativeAdLoading) != null) {
            findViewById<ProgressBar>(R.id.progressBarNativeAdLoading).visibility = View.GONE
        }
    }

    /**
     * With ads removed this activity finishes at once; otherwise the interstitial path decides
     * when to finish.
     */
    fun handleBackClick(activity: Activity) {
        if (!StatusInfo.getInstance().areAdsRemoved(activity)) {
            handleBackClickWithInterstitial(activity)
        } else {
            finish()
        }
    }

    private fun handleBackClickWithInterstitial(activity: Activity) {
        // Shows the loading overlay and waits 1500 ms, then rechecks that the activity is still
        // alive and in front before showing the ad.
        if (AdManager.shouldShowAd(SLApplication.INTERSTITIAL_PLACEMENT_ID)) {
            findViewById<View>(R.id.loadingHolder).visibility = View.VISIBLE
            handler.postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed && isInActivity) {
                    val returnValue = AdManager.showAd(SLApplication.INTERSTITIAL_PLACEMENT_ID, activity, object : IAdListener {
                        override fun onAdClicked(name: String) {
                        }

                        override fun onAdDismissed(name: String) {
                            finishActivityAndDisableLoadingLayout(activity)
                        }

                        override fun onAdFailedToShow(error: String?) {
                            finishActivityAndDisableLoadingLayout(activity)
                        }

                        override fun onAdShowed(name: String) {
                        }
                    })
                    // A false return from showAd finishes at once rather than waiting for a
                    // listener callback.
                    if (!returnValue) {
                        finishActivityAndDisableLoadingLayout(activity)
                    }
                } else {
                    finishActivityAndDisableLoadingLayout(activity)
                }
            }, 1500)
        } else {
            // showAd is still called here with no listener, and the activity finishes without
            // waiting.
            AdManager.showAd(SLApplication.INTERSTITIAL_PLACEMENT_ID, activity, null)
            finishActivityAndDisableLoadingLayout(activity)
        }
    }

    /**
     * Hides this activity's loading overlay, then finishes the given activity.
     */
    fun finishActivityAndDisableLoadingLayout(activity: Activity) {
        findViewById<View>(R.id.loadingHolder).visibility = View.GONE
        activity.finish()
    }

    /**
     * From API 23 this reads the active network's capabilities, and NET_CAPABILITY_INTERNET only
     * means the network claims internet access, not that it is validated. Older versions require
     * the legacy NetworkInfo to be both available and connected. With no active network the result
     * stays false.
     */
    fun isInternetAvailable(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var result = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                result = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } else {
            if (connectivityManager.activeNetworkInfo != null) {
                result = connectivityManager.activeNetworkInfo!!.isAvailable && connectivityManager.activeNetworkInfo!!.isConnected
            }
        }
        return result
    }
}
