/*
 * Presents a choice of clock, particle and static wallpapers, and loads a banner and a native ad
 * when the screen is created. The clock and particle options open their own settings screens. The
 * static option saves the static type to shared preferences and starts a wallpaper flow for a
 * result. Each time the screen resumes, the saved type is read back and the matching thumbnail is
 * marked. A review request made in onCreate stores its ReviewInfo, which onActivityResult uses to
 * show the review prompt when request code 0 returns OK.
 */
package com.template.tmac.customApp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.template.tmac.SLApplication
import com.template.tmac.customApp.helpers.Const
import com.template.tmac.customApp.helpers.FontTextView
import com.template.tmac.customApp.helpers.getIntFromSP
import com.template.tmac.customApp.helpers.putIntInSP
import com.template.tmac.customApp.helpers.startWallpaperForResult
import com.template.tmac.launcher3.R
import com.tmac.smooth.launcher.live.wallpaperandthemes.R as AppR

class WallpapersActivity : AdManagerHandlerActivity() {
    private lateinit var reviewManager: ReviewManager
    /**
     * Only the success branch of the listener in onCreate assigns this, so it stays null if that
     * request fails.
     */
    private var reviewInfo: ReviewInfo? = null
    /**
     * These three views are assigned in onCreate before the ad calls that receive them, so reading
     * them earlier throws.
     */
    lateinit var rlBannerHolder: RelativeLayout
    lateinit var nativeHolder: RelativeLayout
    lateinit var progressBarNativeLoading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpapers)
        rlBannerHolder = findViewById(AppR.id.rlBannerHolder)
        // The holder is looked up just above because handleBanner receives it as an argument.
        SLApplication.handleBanner(this,rlBannerHolder)
        nativeHolder = findViewById(AppR.id.NativeHolder)
        progressBarNativeLoading = findViewById(AppR.id.progressBarNativeAdLoading)
        // The holder and progress bar passed here must be assigned by the two lines above before
        // this call runs.
        loadNativeAdIfAdsAreNotRemoved("native",nativeHolder,progressBarNativeLoading,this)
        findViewById<FontTextView>(R.id.txtClockWallpaper).setOnClickListener {
            SLApplication.logAnalyticEvent(this,"ws_ClockWallpaper")
            startActivity(Intent(this@WallpapersActivity, ClockPositionActivity::class.java))
        }
        findViewById<FontTextView>(R.id.txtParticleWallpaper).setOnClickListener {
            SLApplication.logAnalyticEvent(this,"ws_ParticleWallpaper")
            startActivity(Intent(this@WallpapersActivity, ParticleSettingsActivity::class.java))
        }
        findViewById<FontTextView>(R.id.txtStaticWallpaper).setOnClickListener {
            SLApplication.logAnalyticEvent(this,"ws_StaticWallpaper")
            // The click is logged under a ws_ event here, and openStaticWallpaper logs a second,
            // wp_ event.
            openStaticWallpaper()
        }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            handleBackClick(this)
        }
        // onActivityResult calls launchReviewFlow on this manager, so it must be created here.
        this.reviewManager = ReviewManagerFactory.create(this)
        // The request completes asynchronously, and the listener below stores its result whenever
        // it arrives.
        val requestReviewFlow = reviewManager.requestReviewFlow()
        requestReviewFlow.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                reviewInfo = request.result
            }
        }
        // Consume all touches so the loading overlay blocks the views beneath it
        findViewById<View>(R.id.loadingHolder).setOnTouchListener { _, _ -> true }
    }

    private fun openStaticWallpaper() {
        // The static type is written before the wallpaper flow starts. If the user cancels that
        // flow, onResume still marks static as selected.
        putIntInSP(this,Const.WALLPAPER_TYPE_SELECTED_PREF,Const.WALLPAPER_TYPE_STATIC)
        SLApplication.logAnalyticEvent(this,"wp_SetWallpaperStatic")
        startWallpaperForResult(this, this)
    }

    override fun onResume() {
        super.onResume()
        // Rereading on every resume means the thumbnails follow whatever type is stored when the
        // screen returns to the front.
        setSelectedWallpaperType()
    }

    private fun setSelectedWallpaperType() {
        // The static default makes the static wallpaper show as selected when nothing was saved.
        // Values other than the three types leave all three thumbnails unchanged.
        val typeSelected = getIntFromSP(this,Const.WALLPAPER_TYPE_SELECTED_PREF, Const.WALLPAPER_TYPE_STATIC)
        // Every branch sets all three images, so a mark left from an earlier state is cleared. For
        // example, a stored CLOCK value gives thumb_selected on the clock image and
        // thumb_not_selected on the particle and static images.
        when(typeSelected){
            Const.WALLPAPER_TYPE_CLOCK->{
                findViewById<ImageView>(R.id.imgClockWallpaperSelect).setImageResource(R.drawable.thumb_selected)
                findViewById<ImageView>(R.id.imgParticleWallpaperSelect).setImageResource(R.drawable.thumb_not_selected)
                findViewById<ImageView>(R.id.imgStaticWallpaperSelect).setImageResource(R.drawable.thumb_not_selected)
            }
            Const.WALLPAPER_TYPE_PARTICLE->{
                findViewById<ImageView>(R.id.imgClockWallpaperSelect).setImageResource(R.drawable.thumb_not_selected)
                findViewById<ImageView>(R.id.imgParticleWallpaperSelect).setImageResource(R.drawable.thumb_selected)
                findViewById<ImageView>(R.id.imgStaticWallpaperSelect).setImageResource(R.drawable.thumb_not_selected)
            }
            Const.WALLPAPER_TYPE_STATIC->{
                findViewById<ImageView>(R.id.imgClockWallpaperSelect).setImageResource(R.drawable.thumb_not_selected)
                findViewById<ImageView>(R.id.imgParticleWallpaperSelect).setImageResource(R.drawable.thumb_not_selected)
                findViewById<ImageView>(R.id.imgStaticWallpaperSelect).setImageResource(R.drawable.thumb_selected)
            }
        }
   }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than 0 skip the review logic and only reach the super call.
        if (requestCode == 0) {
            // The review prompt appears only after a successful result,
            // and only if the review request made in onCreate has already succeeded; otherwise
            // reviewInfo is still null and nothing is shown.
            if (resultCode == RESULT_OK) {
                this.reviewInfo?.let { info ->
                    this.reviewManager.launchReviewFlow(this, info).addOnCompleteListener(
                        object : OnCompleteListener<Void?> {
                            override fun onComplete(task: Task<Void?>) {
                            }

                        }
                    )
                }
            }
        }
        // The superclass receives every result, including code 0, after the review handling.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
