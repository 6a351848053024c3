/*
 * A settings screen that sends every button tap through one onClick, which opens the privacy
 * policy, a bug report, the developer page or a default-launcher dialog, or closes the screen.
 * Each of the four options logs an analytics event first. The activity passes itself as the dialog
 * callback, so a yes answer in that dialog leads to a second dialog through onDialogItemClick. At
 * creation, a native ad load is requested into nativeHolder together with its progress bar.
 */
package com.template.tmac.customApp.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.template.tmac.SLApplication
import com.template.tmac.customApp.helpers.BugReport
import com.template.tmac.customApp.helpers.DefaultLauncherHelper
import com.template.tmac.customApp.interfaces.OnDialogClickInterface
import com.template.tmac.launcher3.R

/**
 * Implements OnDialogClickInterface so it can receive the dialog's button choice.
 */
class SettingsActivity : AdManagerHandlerActivity(), View.OnClickListener, OnDialogClickInterface {


   private lateinit var nativeHolder: RelativeLayout
   private lateinit var progressBarNativeAdLoading: ProgressBar

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_settings)

      nativeHolder = findViewById(com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.NativeHolder)
      progressBarNativeAdLoading =
         findViewById(com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.progressBarNativeAdLoading)


      findViewById<View>(R.id.buttonPrivacyPolicy).setOnClickListener(this)
      findViewById<View>(R.id.buttonBugReport).setOnClickListener(this)
      findViewById<View>(R.id.buttonMoreApps).setOnClickListener(this)
      findViewById<View>(R.id.buttonSetAsDefaultLauncher).setOnClickListener(this)
      findViewById<View>(R.id.buttonTutorial).setOnClickListener(this)
      findViewById<View>(R.id.imgBack).setOnClickListener(this)

      // Native ad
      loadNativeAdIfAdsAreNotRemoved("native", nativeHolder, progressBarNativeAdLoading, this)

   }


   override fun onClick(view: View?) {


      // A null view or an id with no branch here falls through without doing anything.
      when (view?.id) {

         com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.buttonPrivacyPolicy -> {
            SLApplication.logAnalyticEvent(this, "ss_PrivacyPolicy")
            val privacyPolicy = Intent(this, PrivacyPolicyActivity::class.java)
            startActivity(privacyPolicy)
         }

         com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.buttonBugReport -> {
            SLApplication.logAnalyticEvent(this, "ss_BugReport")
            BugReport.reportBug(this)
         }

         com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.buttonMoreApps -> {
            SLApplication.logAnalyticEvent(this, "ss_MoreApps")
            // The target address comes from the developer_page string resource and is opened by
            // whatever app handles ACTION_VIEW.
            val moreAppsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_page)))
            startActivity(moreAppsIntent)
         }

         com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.buttonSetAsDefaultLauncher -> {
            SLApplication.logAnalyticEvent(this, "ss_SetAsDefaultLauncher")
            // The finishing check keeps a dialog from being opened on an activity that is already
            // closing.
            if (!isFinishing)
               DefaultLauncherHelper.StartDialogDefaultLauncher(this, this)
         }

         com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.imgBack -> finish()
      }

   }

   /**
    * Only the dialog's yes button continues to the second dialog. Any other item id is ignored.
    */
   override fun onDialogItemClick(itemId: Int) {
      if (itemId == R.id.btnDialogUniversalYes)
         if (!isFinishing) DefaultLauncherHelper.StartDialogForHtc(this)
   }
}
