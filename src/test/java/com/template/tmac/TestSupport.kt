package com.template.tmac

import com.ads.admanager.AdManager
import com.template.tmac.customApp.helpers.StatusInfo
import org.robolectric.RuntimeEnvironment

/**
 * Puts the app's singletons back as a fresh start leaves them: ads enabled and configured from
 * assets/ads.json (as StartLoadingActivity does), no StatusInfo instance, analytics not yet made.
 */
fun resetAppState() {
    val app = RuntimeEnvironment.getApplication()
    StatusInfo.instance.exitApp()
    AdManager.setAdsEnabled(app)
    AdManager.loadJson(app.assets.open("ads.json").bufferedReader().use { it.readText() })
    SLApplication.APP_FOR_RELEASE = true
    SLApplication.firebaseAnalytics = null
}
