package com.template.tmac.customApp.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.ads.admanager.AdManager
import com.ads.admanager.IAdManagerListener
import com.ads.admobadmanager.AdMobAdNetwork
import com.ads.commonmanagers.listeners.IAdListener
import com.ads.commonmanagers.listeners.IAppOpenLoadListener
import com.template.tmac.SLApplication
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.launcher3.R

/**
 * Splash screen that either waits for the app open ad or starts MainActivity after a fixed delay.
 */
class StartLoadingActivity : AdManagerHandlerActivity() {

    var isAppOpenLoaded = false
    /**
     * Set before the ad is shown so that neither the timer tick nor onFinish can show it a second
     * time.
     */
    var isAppOpenShowed = false
    /**
     * Set when the timer ends. An ad that was loaded but not shown then, because the splash was in
     * the background, is shown on the next resume.
     */
    var isTimerFinished = false
    var timer: CountDownTimer? = null

    //========================================================================================================
    // Activity override methods
    //========================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_loading)

        // If ads removed then start app without ads
        if (!StatusInfo.instance.areAdsRemoved(this@StartLoadingActivity)) {
            AdManager.setAdsEnabled(this@StartLoadingActivity)
            initAllEnabledAds()

            // Runs for 15 s with a tick every 1 s. The ad can only be shown once 10 s or less
            // remain, so it never appears during the first 5 s.
            timer = object : CountDownTimer(SLApplication.MAX_LOADING_INTERVAL, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    if (millisUntilFinished <= 10000){
                        if (isAppOpenLoaded && !isAppOpenShowed && isInActivity) {
                            // Stops the remaining ticks and onFinish, so the ad is shown from this
                            // path only.
                            cancel()
                            showAppOpen()
                        }
                    }
                }

                override fun onFinish() {
                    isTimerFinished = true
                    // Loading screen ends: show the app open ad if loaded, otherwise go to main
                    if (isAppOpenLoaded) {
                        if (!isAppOpenShowed && isInActivity) {
                            showAppOpen()
                        }
                    } else {
                        // No ad has loaded within 15 s, so the app opens without it.
                        startMain()
                    }
                }

            }.start()
        } else {
            // In case of premium user
            if (!StatusInfo.instance.isPaidForPremium(this@StartLoadingActivity)) {
                // Ads are removed but not paid for, so networks are still initialized with ads
                // disabled and the wait is 3 s instead of 1 s.
                AdManager.setAdsDisabled(this@StartLoadingActivity)
                initAllEnabledAds()

                // Wait for some time before starting the main activity
                startMainWithDelay(3000)
            } else {
                startMainWithDelay(1000)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isTimerFinished && isAppOpenLoaded && !isAppOpenShowed) showAppOpen()
    }

    /**
     * The timer and delayed start are stopped so that they do not open MainActivity after the user
     * left the splash.
     */
    override fun onDestroy() {
        timer?.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun initAllEnabledAds() {
        // The release flag picks which asset holds the ad configuration.
        val assetData: String =
            assets.open(if (SLApplication.APP_FOR_RELEASE) "ads.json" else "ads_test.json").bufferedReader().use { it.readText() }

        AdManager.addNetwork(AdMobAdNetwork::class.java)
            .loadJson(assetData)
            .addTestDevice(ArrayList<String>(listOf(
                "651CD4D97A7FE529C6BE21EAD14D841E",

                "00BB2D2AC7852034035190FB707DBC3B",

                "01F2D971E7DC1D873D5729C5B7DE1B03",

                "4684FCD493A8F9C57F07ABD71D8D01B7",

                "9E95A5FA4FA90300A102BD57F3771791",

                "AEF6187CB6AB3228D5A25A61CBE1D10E",

                "61C70F207A991451544B9EC50E1050C3",

                "60EB202F85436463B765D8ACB7869FA0",

                "ADCD3E6C823AE127BCF8629B84D60B5B",

                "E4B719C4519334D51D71AB0B87FBD5BD",

                "1C266E616AADEC13B7D49D88397E4417",

                "2956F257F5EF0B4156E4323C23796063"
            )))
            .init(this@StartLoadingActivity,
                object :IAdManagerListener{
                    override fun allAdNetworkInitialized() {

                        // The load result only updates the flag. The timer polls that flag and
                        // decides when to show the ad.
                        AdManager.initAllAdsWithAppOpen(this@StartLoadingActivity, object : IAppOpenLoadListener {
                            override fun onAppOpenLoaded() {
                                isAppOpenLoaded = true
                            }

                            override fun onAppOpenFailedToLoad(error: String?) {
                                // Keeping the flag false sends onFinish to startMain.
                                isAppOpenLoaded = false
                            }
                        })

                    }
                },
                true,
                true)

    }

    fun showAppOpen() {
        isAppOpenShowed = true
        AdManager.showAppOpen(this@StartLoadingActivity, object : IAdListener{
            override fun onAdNotShowed(message: String) {
                // The ad was not shown, so MainActivity opens after 1 s.
                startMainWithDelay(1000)

            }

            override fun onAdShowed(message: String) {

            }

            override fun onAdDismissed(message: String) {
                // MainActivity opens only after the user closes the ad.
                startMain()
            }

            override fun onAdFailedToShow(message: String?) {
                startMainWithDelay(1000)

            }

            override fun onAdClicked(message: String) {

            }

        })



    }

    /**
     * Method to start main activity without waiting for splash screen
     */
    fun startMain() {
        startActivity(Intent(this@StartLoadingActivity, MainActivity::class.java))
        finish()
    }

    /**
     * Method to start main activity with specific delay
     *
     * @param delayInMillis: delay to wait before start the next activity
     */
    fun startMainWithDelay(delayInMillis: Long) {
        // Posted on the activity's main-looper handler, whose messages are dropped at destroy.
        handler.postDelayed({ startMain() }, delayInMillis)
    }

}
