/*
 * Shows the theme whose index arrives in the intent and lets the user apply it and then set the
 * app as default launcher, in that order. Applying saves the index to shared preferences and,
 * below Android Oreo, also clears the wallpaper and resets the wallpaper and particle preferences.
 * It then sends a local CHANGE_THEME broadcast and enables the set-as-default button with a short
 * shake. That button opens the default launcher dialog, and its yes answer leads to a follow-up
 * dialog from DefaultLauncherHelper.
 */
package com.template.tmac.customApp.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.WallpaperManager
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.template.tmac.SLApplication
import com.template.tmac.customApp.helpers.Const
import com.template.tmac.customApp.helpers.DefaultLauncherHelper
import com.template.tmac.customApp.helpers.FontTextView
import com.template.tmac.customApp.helpers.putIntInSP
import com.template.tmac.customApp.helpers.putStringInSP
import com.template.tmac.customApp.interfaces.OnDialogClickInterface
import com.template.tmac.launcher3.R
import com.template.tmac.launcher3.Utilities

class ThemePreviewActivity : AdManagerHandlerActivity(), OnDialogClickInterface {
    /**
     * Theme index from the intent, 0 if the extra is missing; it also picks the name and preview
     * image resources.
     */
    private var position: Int = 0

    /**
     * Becomes true once a theme is applied; after that, apply taps are ignored and the
     * set-as-default button works.
     */
    private var setAsDefaultButtonEnabled: Boolean = false
    /**
     * Blocks repeated apply taps while an apply is running.
     */
    private var clickEnabled = true

    private var isSetAsDeafultInterstitialCalled = false

    lateinit var rlBannerHolder: RelativeLayout

    //========================================================================================================
    // Activity override methods
    //========================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_preview)
        setAsDefaultButtonEnabled = false


        rlBannerHolder = findViewById(com.tmac.smooth.launcher.live.wallpaperandthemes.R.id.rlBannerHolder)



        SLApplication.handleBanner(this, rlBannerHolder)


        // Consume all touches on the loading holder
        findViewById<View>(R.id.loadingHolder)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent) : Boolean{
                    return true
                }
            })

        // Variables to be shown
        // finish() does not end onCreate, so the click listeners below are still attached.
        if (intent == null) {
            Toast.makeText(this, "Error loading preview!", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            position = intent.getIntExtra(Const.SELECTED_THEME_INTENT_KEY, 0)
            val themeNameResId = resources.getIdentifier("theme_name_$position", "string", packageName)
            val themeImageId = resources.getIdentifier("theme_$position", "drawable", packageName)

            // The name lookup needs theme_name_N to exist; for a missing resource getIdentifier
            // returns 0 and getString throws.
            val themeName = getString(themeNameResId)

            findViewById<FontTextView>(R.id.txtTittle).text = themeName
            findViewById<ImageView>(R.id.imgThemePreview).setImageResource(themeImageId)
        }

        // Implement click listeners for buttons
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            handleBackClick(this)
        }
        findViewById<FontTextView>(R.id.txtApplyTheme).setOnClickListener { applyNewTheme() }
        findViewById<FontTextView>(R.id.txtNoAds).setOnClickListener { maybeSetAsDefaultLauncher() }
        // The set-as-default button starts disabled with the disabled background until
        // applyNewTheme enables it.
        findViewById<FontTextView>(R.id.txtNoAds).isEnabled = setAsDefaultButtonEnabled
        findViewById<FontTextView>(R.id.txtNoAds).setBackgroundResource(R.drawable.btn_set_disabled)
    }

    //========================================================================================================
    // Custom methods
    //========================================================================================================

    /**
     * Method to save the selected theme and notify the launcher about the change
     */
    private fun applyNewTheme() {
        // A tap while blocked, or after the theme was applied, only re-enables clicks and returns,
        // so the theme is saved and broadcast once per screen.
        if (!clickEnabled || setAsDefaultButtonEnabled) {
            clickEnabled = true
            return
        }

        // Avoid multiple clicks
        clickEnabled = false

        // Save selected theme
        putIntInSP(this, Const.SELECTED_THEME_PREF, position)


        // Only below Oreo is the wallpaper cleared; a failure is printed and ignored, and the
        // preference resets below still run.
        if (!Utilities.ATLEAST_OREO) {
            // Remove any wallpaper
            try {
                val myWallpaperManager = WallpaperManager.getInstance(this)
                myWallpaperManager.setBitmap(null)
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

            // Reset wallpaper type and position preferences
            putIntInSP(this, Const.WALLPAPER_TYPE_SELECTED_PREF, Const.WALLPAPER_TYPE_STATIC)
            // Both positions are reset to -1.
            putIntInSP(this, Const.POSITION_X_PREF, -1)
            putIntInSP(this, Const.POSITION_Y_PREF, -1)



            putStringInSP(this, Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_small))

            putStringInSP(this, Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_low))

            putStringInSP(this, Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_slow))
        }

        // Update view
        setAsDefaultButtonEnabled = true
        findViewById<FontTextView>(R.id.txtNoAds).isEnabled = true
        findViewById<FontTextView>(R.id.txtNoAds).setBackgroundResource(R.drawable.btn_set)

        // Add animation for button so user can see
        val anim = ObjectAnimator.ofFloat(findViewById<FontTextView>(R.id.txtNoAds), "rotation", -5f, 5f)
        // Four swings of 100 ms (the first run plus three reverse repeats) take about 400 ms and
        // end at -5 degrees, so onAnimationEnd turns the button back to 0.
        anim.duration = 100
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = 3
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                findViewById<FontTextView>(R.id.txtNoAds).animate().rotation(0f).start()
            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        anim.start()

        // Send broadcast message about the theme change
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Const.CHANGE_THEME))

        // Clicks are enabled again, but later apply taps still stop at the guard because
        // setAsDefaultButtonEnabled is now true.
        clickEnabled = true
    }

    /**
     * Method to trigger set as default launcher dialog
     */
    private fun maybeSetAsDefaultLauncher() {
        // Does nothing until a theme is applied; the button's disabled state already blocks taps,
        // and this check covers calls made anyway.
        if (setAsDefaultButtonEnabled) {

            isSetAsDeafultInterstitialCalled = true

            setAsDefaultLauncher()
        }
    }

    /**
     * Method to create dialog to set as default launcher
     */
    private fun setAsDefaultLauncher() {
        SLApplication.logAnalyticEvent(this, "ms_SetAsDefaultLauncher")
        // No dialog is opened while the activity is finishing.
        if (!isFinishing) {
            DefaultLauncherHelper.StartDialogDefaultLauncher(this, this)
        }
    }

    //========================================================================================================
    // OnDialogClickInterface methods
    //========================================================================================================
    override fun onDialogItemClick(id: Int) {
        // Only the dialog's yes button, and only while the activity is not finishing, opens the
        // follow-up dialog.
        if (id == R.id.btnDialogUniversalYes && !isFinishing) {
            DefaultLauncherHelper.StartDialogForHtc(this)
        }
    }

}
