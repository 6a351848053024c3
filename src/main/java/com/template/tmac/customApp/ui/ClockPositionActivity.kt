/*
 * Lets the user drag a clock preview over the selected theme's wallpaper and saves where it sits
 * before the wallpaper is set. onCreate reads the real screen metrics first, because setBitmaps
 * and the reset handler both size and centre against them. setBitmaps scales and crops the
 * background to the screen, composites ticks and hands into one preview bitmap and places it from
 * the saved coordinates. The Next button writes the preview's coordinates to shared preferences
 * and starts the wallpaper flow. onBackPressed compares those saved values with the current
 * position to decide whether to warn about unsaved changes.
 */
package com.template.tmac.customApp.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.ads.admanager.AdManager
import com.ads.commonmanagers.listeners.IBannerListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.template.tmac.SLApplication
import com.template.tmac.customApp.dialogs.UniversalDialog
import com.template.tmac.customApp.helpers.Const
import com.template.tmac.customApp.helpers.FontTextView
import com.template.tmac.customApp.helpers.MyClockPreview
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.customApp.helpers.getIntFromSP
import com.template.tmac.customApp.helpers.putIntInSP
import com.template.tmac.customApp.helpers.startWallpaperForResult
import com.template.tmac.customApp.interfaces.OnDialogClickInterface
import com.template.tmac.launcher3.R

class ClockPositionActivity : AdManagerHandlerActivity(), OnDialogClickInterface {

    /**
     * Real display size, system bars included, filled in onCreate before any code that reads it
     * runs.
     */
    private lateinit var displayMetrics: DisplayMetrics
    private var universalDialog: UniversalDialog? = null

    /**
     * Stays null until the review request started in onCreate succeeds, so a review is offered
     * only when that request finished in time.
     */
    private var reviewInfo: ReviewInfo? = null
    private lateinit var reviewManager: ReviewManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clock_position)
        SLApplication.handleBanner(this, findViewById<RelativeLayout>(com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.rlBannerHolder))
        displayMetrics = DisplayMetrics()
        // This must come before setBitmaps, which reads widthPixels and heightPixels to scale and
        // centre.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        findViewById<MyClockPreview>(R.id.imgClockPreview).setWidthAndHeight(this)

        setBitmaps()
        handleClicks()

        reviewManager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo> = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                reviewInfo = task.result
            }
        }

        // Returning true consumes every touch on the loading overlay, so views underneath get no
        // taps while it is shown.
        findViewById<View>(R.id.loadingHolder).setOnTouchListener { v, event -> true }
    }

    private fun handleClicks() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.imgNext).setOnClickListener { handleImgNextClick() }
        findViewById<FontTextView>(R.id.txtResetPosition).setOnClickListener {
            // Centres the preview with integer division, the same formula setBitmaps uses on a
            // first run.
            findViewById<MyClockPreview>(R.id.imgClockPreview).x = ((displayMetrics.widthPixels / 2) - (findViewById<MyClockPreview>(R.id.imgClockPreview).width / 2)).toFloat()
            findViewById<MyClockPreview>(R.id.imgClockPreview).y = ((displayMetrics.heightPixels / 2) - (findViewById<MyClockPreview>(R.id.imgClockPreview).height / 2)).toFloat()
        }


        // When ads may show, the drag limits run from the title's bottom to the footer's top and
        // are set only once the banner loads or fails. That way they are measured after the banner
        // has taken its space.
        if (!StatusInfo.getInstance().isPaidForPremium(this) && !StatusInfo.getInstance().areAdsRemoved(this)) {
            AdManager.setBannerListener(object : IBannerListener{
                override fun bannerLoaded(name: String) {
                    findViewById<MyClockPreview>(R.id.imgClockPreview).setClockPreviewBoundaries(findViewById<FontTextView>(R.id.txtTittle).bottom, findViewById<RelativeLayout>(R.id.relativeFooter).top)
                }

                override fun bannerError(error: String?) {
                    findViewById<RelativeLayout>(R.id.rlBannerHolder).visibility = View.GONE
                    // Posting waits for the layout pass after the banner holder is hidden, so the
                    // title's bottom edge is read at its new position.
                    findViewById<FontTextView>(R.id.txtTittle).post {
                        findViewById<MyClockPreview>(R.id.imgClockPreview).setClockPreviewBoundaries(findViewById<FontTextView>(R.id.txtTittle).bottom, findViewById<RelativeLayout>(R.id.relativeFooter).top)
                    }
                }

            })
        } else {
            // Posting defers the limit calculation until the preview has been laid out and the
            // title and footer bounds are known.
            findViewById<MyClockPreview>(R.id.imgClockPreview).post {
                findViewById<MyClockPreview>(R.id.imgClockPreview).setClockPreviewBoundaries(findViewById<FontTextView>(R.id.txtTittle).bottom, findViewById<RelativeLayout>(R.id.relativeFooter).top)
            }
        }
    }

    private fun handleImgNextClick() {
        // The float positions are truncated to Int here; onBackPressed truncates the same way when
        // it compares.
        putIntInSP(this, Const.POSITION_X_PREF, findViewById<MyClockPreview>(R.id.imgClockPreview).x.toInt())
        putIntInSP(this, Const.POSITION_Y_PREF, findViewById<MyClockPreview>(R.id.imgClockPreview).y.toInt())
        putIntInSP(this,
            Const.WALLPAPER_TYPE_SELECTED_PREF, Const.WALLPAPER_TYPE_CLOCK)
        SLApplication.logAnalyticEvent(this, "wp_SetWallpaperClock")
        startWallpaperForResult(this, this)
    }


    private fun setBitmaps() {

        try {
            // The theme index, default 0, picks the drawables wallpaper_N, ticks_N and hands_N by
            // name. If any of them can't be found or decoded, the catch below closes the activity.
            val selectedPref = getIntFromSP(this, Const.SELECTED_THEME_PREF, 0)

            val background = BitmapFactory.decodeResource(resources, resources.getIdentifier("wallpaper_$selectedPref", "drawable", packageName))
            var ticks = BitmapFactory.decodeResource(resources, resources.getIdentifier("ticks_$selectedPref", "drawable", packageName))
            var hands = BitmapFactory.decodeResource(resources, resources.getIdentifier("hands_$selectedPref", "drawable", packageName))

            val width = background.width
            val height = background.height
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            var resizedBackground = background
            // Example: a 2000x1500 background on a 1080x2340 screen takes the width-larger branch,
            // so the scale is 2340/1500 = 1.56. That gives 3120x2340, and the crop starts at x =
            // (3120-1080)/2 = 1020, y = 0.
            val scaleFactor = checkDimensions(width, height, screenWidth, screenHeight)
            if (scaleFactor != -1f) {
                resizedBackground = Bitmap.createScaledBitmap(background, Math.round(background.width * scaleFactor), Math.round(background.height * scaleFactor), true)
                // The offsets centre a screen-sized window in the scaled bitmap. Because the scale
                // covers both dimensions, neither offset is negative.
                val bitmapX = (resizedBackground.width - displayMetrics.widthPixels) / 2
                val bitmapY = (resizedBackground.height - displayMetrics.heightPixels) / 2
                resizedBackground = Bitmap.createBitmap(resizedBackground, bitmapX, bitmapY, displayMetrics.widthPixels, displayMetrics.heightPixels)

                // Ticks and hands use the same factor as the background, so the clock keeps its
                // size relative to the wallpaper.
                ticks = Bitmap.createScaledBitmap(ticks, (ticks.width * scaleFactor).toInt(), (ticks.height * scaleFactor).toInt(), true)
                hands = Bitmap.createScaledBitmap(hands, (hands.width * scaleFactor).toInt(), (hands.height * scaleFactor).toInt(), true)
            }
            findViewById<ConstraintLayout>(R.id.background).background = BitmapDrawable(resources, resizedBackground)

            // The composite is sized to the hands bitmap. Ticks are drawn first, so the hands
            // appear on top.
            val imgClockPreviewWallpaper = Bitmap.createBitmap(hands.width, hands.height, Bitmap.Config.ARGB_8888)
            val imgClockPreviewWallpaperCanvas = Canvas(imgClockPreviewWallpaper)
            imgClockPreviewWallpaperCanvas.drawBitmap(ticks, Matrix(), null)
            imgClockPreviewWallpaperCanvas.drawBitmap(hands, Matrix(), null)
            findViewById<MyClockPreview>(R.id.imgClockPreview).setImageBitmap(imgClockPreviewWallpaper)

            var x = getIntFromSP(this, Const.POSITION_X_PREF, -1)
            var y = getIntFromSP(this, Const.POSITION_Y_PREF, -1)

            // -1 is the preference default, so a missing saved coordinate centres the clock and
            // stores that position right away.
            if (x == -1 || y == -1) { // means its 1st time of the wallpaper, so align center
                x = (displayMetrics.widthPixels / 2) - (imgClockPreviewWallpaper.width / 2)
                y = (displayMetrics.heightPixels / 2) - (imgClockPreviewWallpaper.height / 2)
                putIntInSP(this, Const.POSITION_X_PREF, x)
                putIntInSP(this, Const.POSITION_Y_PREF, y)
            }
            // Margins inside a RelativeLayout place the preview, so its x and y after layout match
            // the saved values.
            findViewById<MyClockPreview>(R.id.imgClockPreview).layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                leftMargin = x
                topMargin = y
            }

            // Only the composite bitmap is kept by the view, so the scaled ticks and hands sources
            // are freed here.
            ticks.recycle()
            hands.recycle()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(this, "Error loading wallpaper", Toast.LENGTH_SHORT).show()
            finish()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Toast.makeText(this, "Error loading wallpaper", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Returns the factor that makes a bitmap of bmpWidth by bmpHeight cover the screen. If both
     * sides are larger or both smaller, it takes the larger of the two ratios. If only one side is
     * larger, it scales by the other side's ratio. Example: 720x1280 on 1080x1920 gives max(1.5,
     * 1.5) = 1.5.
     */
    private fun checkDimensions(bmpWidth: Int, bmpHeight: Int, screenWidth: Int, screenHeight: Int): Float {
        return if (bmpWidth >= screenWidth && bmpHeight >= screenHeight) {
            // decrease both width and height
            Math.max(screenWidth.toFloat() / bmpWidth, screenHeight.toFloat() / bmpHeight)
        } else if (bmpWidth <= screenWidth && bmpHeight <= screenHeight) {
            // increase both width and height
            Math.max(screenWidth.toFloat() / bmpWidth, screenHeight.toFloat() / bmpHeight)
        } else if (bmpWidth > screenWidth && bmpHeight <= screenHeight) {
            // increase both width and height
            screenHeight.toFloat() / bmpHeight
        } else if (bmpHeight > screenHeight && bmpWidth <= screenWidth) {
            // increase both width and height
            screenWidth.toFloat() / bmpWidth
        } else {
            1f
        }
    }

    override fun onBackPressed() {
        // The activity closes without asking only if the preview's truncated coordinates equal the
        // saved ones. Otherwise a confirmation dialog opens.
        if (getIntFromSP(this, Const.POSITION_X_PREF, -1) == findViewById<MyClockPreview>(R.id.imgClockPreview).x.toInt() && getIntFromSP(this, Const.POSITION_Y_PREF, -1) == findViewById<MyClockPreview>(R.id.imgClockPreview).y.toInt()) {
            finish()
        } else {
            // The check stops the dialog from being shown while the activity is finishing.
            if (!isFinishing) {
                universalDialog = UniversalDialog(this, this, getString(R.string.exit_without_saving_position))
                universalDialog?.show()
            }
        }
    }

    override fun onDialogItemClick(clickedId: Int) {
        // Only the dialog's Yes button acts. It dismisses the dialog, if it is showing, before
        // leaving through handleBackClick.
        when (clickedId) {
            R.id.btnDialogUniversalYes -> {
                if (universalDialog != null && universalDialog!!.isShowing) universalDialog!!.dismiss()
                handleBackClick(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After a successful result for request code 0, the in-app review is launched if onCreate
        // already received a ReviewInfo. The review outcome is not acted on.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (reviewInfo != null) {
                    val flow: Task<Void> = reviewManager.launchReviewFlow(this, reviewInfo!!)
                    flow.addOnCompleteListener { _ ->
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
