// Stand-in for the ad SDK's AdManager (not the real SDK): placements from the JSON given; each fills at once and shows nothing real.
package com.ads.admanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import com.ads.commonmanagers.listeners.IAdListener
import com.ads.commonmanagers.listeners.IAppOpenLoadListener
import com.ads.commonmanagers.listeners.IBannerListener
import com.ads.commonmanagers.listeners.INativeListener
import com.ads.commonmanagers.listeners.IRewardListener
import org.json.JSONObject

object AdManager {
    private var placements = emptyList<JSONObject>()
    private var disabled = false

    /** The placement of that name or type, or null while ads are disabled. */
    private fun find(name: String? = null, type: String? = null) =
        if (disabled) null else placements.firstOrNull { it.optString("name") == name || it.optString("type") == type }

    fun addNetwork(network: Class<*>) = this

    fun loadJson(json: String) = apply {
        val array = JSONObject(json).getJSONArray("placements")
        placements = List(array.length()) { array.getJSONObject(it) }
    }

    fun addTestDevice(devices: ArrayList<String>) = this

    fun init(activity: Activity, listener: IAdManagerListener, a: Boolean, b: Boolean) = listener.allAdNetworkInitialized()

    fun setAdsDisabled(context: Context) { disabled = true }

    fun setAdsEnabled(context: Context) { disabled = false }

    fun initAllAdsWithAppOpen(activity: Activity, listener: IAppOpenLoadListener) =
        if (find(type = "app_open") != null) listener.onAppOpenLoaded() else listener.onAppOpenFailedToLoad("no app open ad")

    fun showAppOpen(activity: Activity, listener: IAdListener) {
        val ad = find(type = "app_open") ?: return listener.onAdNotShowed("no app open ad")
        listener.onAdShowed(ad.getString("name"))
        listener.onAdDismissed(ad.getString("name"))
    }

    fun shouldShowAd(name: String) = find(name) != null

    fun showAd(name: String, activity: Activity, listener: IAdListener?): Boolean {
        if (find(name) == null) {
            listener?.onAdNotShowed(name)
            return false
        }
        listener?.onAdShowed(name)
        listener?.onAdDismissed(name)
        return true
    }

    fun isVideoRewardReady(name: String, activity: Activity) = find(name) != null

    fun showReward(name: String, activity: Activity, listener: IRewardListener) {
        if (find(name) == null) return listener.onAdFailedToShow(name)
        listener.onAdShowed(name)
        listener.onEarnedReward(name)
        listener.onAdDismissed(name)
    }

    fun loadNativeAd(activity: Activity, placement: String, holder: ViewGroup, layoutId: Int, listener: INativeListener) {
        if (find(placement) == null) return listener.onNativeNotReady()
        holder.removeAllViews()
        LayoutInflater.from(holder.context).inflate(layoutId, holder, true)
        listener.onNativeReady(1)
    }

    fun prepareNativeAds(activity: Activity, placement: String, listener: INativeListener) =
        if (find(placement) != null) listener.onNativeReady(1) else listener.onNativeNotReady()

    /** Width and height in dp of the configured banner. */
    fun getBannerSize(activity: Activity) = find(type = "banner")?.let { Pair(it.getInt("width"), it.getInt("height")) }

    /** Answers after a second, as a banner request would, so that the screen is laid out by then. */
    fun setBannerListener(listener: IBannerListener) {
        val banner = find(type = "banner")
        Handler(Looper.getMainLooper()).postDelayed({
            if (banner != null) listener.bannerLoaded(banner.getString("name")) else listener.bannerError("no banner")
        }, 1000)
    }

    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}

    fun onDestroy(activity: Activity) {}
}
