/*
 * Lets the user pick particle size, density and speed from three options each, saving every choice
 * as a string in shared preferences and highlighting the chosen button. On creation it shows a
 * banner, restores the highlights from the saved values, wires the button listeners and asks the
 * Play review API for review info in the background. The next button records the particle
 * wallpaper type and starts the wallpaper flow for a result. When that result returns OK with
 * request code 0, the in-app review is launched, but only if the review info has arrived by then.
 * The strings saved by the click handlers must equal the ones compared in setSelectedImage, or the
 * highlight will not be restored.
 */
package com.template.tmac.customApp.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.template.tmac.SLApplication
import com.template.tmac.customApp.helpers.Const
import com.template.tmac.customApp.helpers.getStringFromSP
import com.template.tmac.customApp.helpers.putIntInSP
import com.template.tmac.customApp.helpers.putStringInSP
import com.template.tmac.customApp.helpers.startWallpaperForResult
import com.template.tmac.launcher3.R
import kotlinx.android.synthetic.main.activity_particle_settings.*

class ParticleSettingsActivity : AdManagerHandlerActivity() {


   // Created in onCreate and used again in onActivityResult to launch the review flow.
   private lateinit var reviewManager: ReviewManager
   // Stays null until requestReviewFlow succeeds; if that request fails or has not finished yet,
   // no review is shown.
   private var reviewInfo: ReviewInfo? = null


   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      setContentView(R.layout.activity_particle_settings)

      SLApplication.handleBanner(this, findViewById<RelativeLayout>(R.id.rlBannerHolder))

      setSelectedImage()
      handleClicks()

      //in app review
      reviewManager = ReviewManagerFactory.create(this)
      // The request runs asynchronously, so the result may arrive after the user has already left
      // for the wallpaper flow.
      reviewManager.requestReviewFlow().addOnCompleteListener { task ->
         if (task.isSuccessful) {
            // We can get the ReviewInfo object
            reviewInfo = task.result
         }
      }

      // Returning true consumes every touch, so taps on the loading overlay never reach the
      // buttons underneath it.
      loadingHolder.setOnTouchListener { _, _ -> true }

   }


   // Each group of three buttons works as a radio group: a tap clears all three backgrounds,
   // highlights the tapped button and overwrites that group's preference.
   private fun handleClicks() {

      imgBack.setOnClickListener { handleBackClick(this) }

      imgNext.setOnClickListener { handleImgNextClick() }


      // The saved value is the string resource text itself, for example the text of
      // value_size_small, and setSelectedImage compares against that same text.
      txtSizeSmall.setOnClickListener {
         resetImagesSize()
         txtSizeSmall.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_small))
      }
      txtSizeMedium.setOnClickListener {
         resetImagesSize()
         txtSizeMedium.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_medium))
      }
      txtSizeLarge.setOnClickListener {
         resetImagesSize()
         txtSizeLarge.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_big))
      }
      txtDensityLow.setOnClickListener {
         resetImagesDensity()
         txtDensityLow.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_low))
      }
      txtDensityMedium.setOnClickListener {
         resetImagesDensity()
         txtDensityMedium.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_medium))
      }
      txtDensityHigh.setOnClickListener {
         resetImagesDensity()
         txtDensityHigh.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_high))
      }
      txtSpeedSlow.setOnClickListener {
         resetImagesSpeed()
         txtSpeedSlow.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_slow))
      }
      txtSpeedMedium.setOnClickListener {
         resetImagesSpeed()
         txtSpeedMedium.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_medium))
      }
      txtSpeedFast.setOnClickListener {
         resetImagesSpeed()
         txtSpeedFast.setBackgroundResource(R.drawable.btn_normal_sel)
         putStringInSP(this, Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_fast))
      }

   }


   // The wallpaper type is saved before the flow starts, so it is already set when the wallpaper
   // is applied.
   private fun handleImgNextClick() {
      putIntInSP(this, Const.WALLPAPER_TYPE_SELECTED_PREF, Const.WALLPAPER_TYPE_PARTICLE)
      SLApplication.logAnalyticEvent(this, "wp_SetWallpaperParticle")

      startWallpaperForResult(this, this)
   }


   // Called before a size is highlighted, so that only one size button keeps the selected
   // background.
   private fun resetImagesSize() {
      txtSizeSmall.setBackgroundResource(R.drawable.btn_normal)
      txtSizeMedium.setBackgroundResource(R.drawable.btn_normal)
      txtSizeLarge.setBackgroundResource(R.drawable.btn_normal)
   }


   private fun resetImagesDensity() {
      txtDensityLow.setBackgroundResource(R.drawable.btn_normal)
      txtDensityMedium.setBackgroundResource(R.drawable.btn_normal)
      txtDensityHigh.setBackgroundResource(R.drawable.btn_normal)
   }

   private fun resetImagesSpeed() {
      txtSpeedSlow.setBackgroundResource(R.drawable.btn_normal)
      txtSpeedMedium.setBackgroundResource(R.drawable.btn_normal)
      txtSpeedFast.setBackgroundResource(R.drawable.btn_normal)
   }

   // Each branch reads the preference with its own option as the default, so a missing preference
   // matches the first branch, and small, low or slow is selected.
   private fun setSelectedImage() {
      when {
         getStringFromSP(this, Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_small)) ==
               getString(R.string.value_size_small) -> txtSizeSmall.setBackgroundResource(R.drawable.btn_normal_sel)

         // Reached only when the stored value is not the first option. In that case the default
         // here is not used, and the result is a plain equality test against medium.
         getStringFromSP(this, Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_medium)) ==
               getString(R.string.value_size_medium) -> txtSizeMedium.setBackgroundResource(R.drawable.btn_normal_sel)

         else -> txtSizeLarge.setBackgroundResource(R.drawable.btn_normal_sel)
      }
      when {
         // As with size, any stored value other than low or medium, including one that is not
         // recognised, falls through to the high highlight.
         getStringFromSP(this, Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_low)) ==
               getString(R.string.value_density_low) -> txtDensityLow.setBackgroundResource(R.drawable.btn_normal_sel)

         getStringFromSP(this, Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_medium)) ==
               getString(R.string.value_density_medium) -> txtDensityMedium.setBackgroundResource(R.drawable.btn_normal_sel)

         else -> txtDensityHigh.setBackgroundResource(R.drawable.btn_normal_sel)
      }
      when {
         // The same pattern as for size and density: an absent speed preference selects slow, and
         // any unmatched value selects fast.
         getStringFromSP(this, Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_slow)) ==
               getString(R.string.value_speed_slow) -> txtSpeedSlow.setBackgroundResource(R.drawable.btn_normal_sel)

         getStringFromSP(this, Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_medium)) ==
               getString(R.string.value_speed_medium) -> txtSpeedMedium.setBackgroundResource(R.drawable.btn_normal_sel)

         else -> txtSpeedFast.setBackgroundResource(R.drawable.btn_normal_sel)
      }
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      // Only a successful result with request code 0 can trigger the review; other codes and
      // cancelled results just go on to the superclass.
      if (requestCode == 0 && resultCode == Activity.RESULT_OK)
         // The completion listener is empty, so the outcome of the review flow is ignored.
         reviewInfo?.let { reviewManager.launchReviewFlow(this, it).addOnCompleteListener { _ -> } }
      super.onActivityResult(requestCode, resultCode, data)
   }
}
