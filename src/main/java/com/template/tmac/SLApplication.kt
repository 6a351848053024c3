/*
 * Holds app-wide state and helpers in the Application companion: the running instance captured at
 * creation, a lazily created analytics client, and banner layout handling. Analytics events are
 * sent only while APP_FOR_RELEASE is true. handleBanner sizes a banner holder and hides it when
 * the banner fails to load.
 */
package com.template.tmac

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.ads.admanager.AdManager
import com.ads.commonmanagers.listeners.IBannerListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.template.tmac.customApp.helpers.StatusInfo

class SLApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appInstance = this
    }

    companion object {
        var appInstance: Application? = null
        var APP_FOR_RELEASE = true
        var firebaseAnalytics: FirebaseAnalytics? = null

        const val MAX_LOADING_INTERVAL: Long = 15000
        const val INTERSTITIAL_PLACEMENT_ID = "back"


        fun logAnalyticEvent(context: Context, eventTitle: String) {
            // Obtain the FirebaseAnalytics instance.
            if (APP_FOR_RELEASE) {
                if (firebaseAnalytics == null)
                    // Created on first use and then cached, so later calls reuse the same client.
                    firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val bundle = Bundle()
                // The event carries one boolean parameter whose key equals the event title.
                bundle.putBoolean(eventTitle, true)
                firebaseAnalytics?.logEvent(eventTitle, bundle)
            }
        }


        fun handleBanner(activity: Activity, rlBannerHolder: RelativeLayout) {

            if (StatusInfo.instance.areAdsRemoved(activity))
                return


            // ad height
            if (AdManager.getBannerSize(activity) != null)
                // The height is the second size value plus 5, scaled by the system density: 50 at
                // density 2.0 gives (50 + 5) * 2 = 110 pixels.
                rlBannerHolder.layoutParams.height = (Resources.getSystem()
                    .displayMetrics.density * (AdManager.getBannerSize(activity)!!.second + 5)).toInt()



            AdManager.setBannerListener(object : IBannerListener {
                override fun bannerLoaded(name: String) {
                }

                override fun bannerError(error: String?) {
                    // A failed load collapses the holder so it takes no space in the layout.
                    rlBannerHolder.visibility = View.GONE

                }

            })

        }

    }

}
