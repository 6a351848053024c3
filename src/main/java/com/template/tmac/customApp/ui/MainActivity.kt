/*
 * Serves as the app's home screen. onCreate binds the views and wires the menu clicks. It also
 * runs the StatusInfo theme and legacy-user steps, registers two result launchers, and starts the
 * storage-permission check that gates loading a native ad into NativeHolder. Purchases go out
 * through InAppHelper.buyInApp and come back in onPurchaseInApp, which hands them to StatusInfo;
 * the justCalled* callbacks then hide the matching menu entries on the main thread. onResume
 * reapplies that hiding from stored status, registers the update listener and checks the in-app
 * update task, while onStop unregisters the listener, so the pair follows the visible lifecycle.
 */
package com.template.tmac.customApp.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.seltaLia.InAppHelper
import com.template.tmac.SLApplication
import com.template.tmac.customApp.dialogs.ExclusiveThemesDialog
import com.template.tmac.customApp.dialogs.GetPremiumDialog
import com.template.tmac.customApp.helpers.DefaultLauncherHelper
import com.template.tmac.customApp.helpers.FontTextView
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.customApp.interfaces.OnDialogClickInterface
import com.template.tmac.customApp.interfaces.StatusInfoEventsListener
import com.template.tmac.launcher3.R

/**
 * Implements the dialog, billing and status callback interfaces, so this one instance is what gets
 * passed as the listener wherever this activity hands itself to InAppHelper, StatusInfo or the
 * dialogs.
 */
class MainActivity : AdManagerHandlerActivity(), OnDialogClickInterface,
    GetPremiumDialog.IOnGetPremiumClicked, ExclusiveThemesDialog.IOnExclusiveThemes,
    InAppHelper.InAppHelperInterface, StatusInfoEventsListener {
    /**
     * Assigned in onCreate from the preferences file named after the package; the debug reset
     * wipes that same file through a fresh getSharedPreferences call.
     */
    private lateinit var spf: SharedPreferences
    /**
     * Written back as true right after the debug reset clears the preferences, so this one flag
     * survives the wipe.
     */
    private val KEY_RECOVERY_CONSENT_ACCEPTED: String =
        "KEY_RECOVERY_CONSENT_ACCEPTED"
    private var inFocus = true
    private val MY_REQUEST_CODE = 12345
    /**
     * Sent as the exclusiveThemesSkuPrice extra each time the Theme entry opens ThemeActivity.
     */
    private var exclusiveThemesSkuPrice: String = ""

    /**
     * Opens this app's details page in system settings; its callback ignores the result code and
     * checks the live permission state instead.
     */
    lateinit var settingsScreenLauncher: ActivityResultLauncher<Intent>
    /**
     * Both launchers must be registered in onCreate, before the activity starts, as
     * registerForActivityResult requires; they are only launched later from callbacks or
     * requestPermissions.
     */
    lateinit var requestStoragePermissionLauncher: ActivityResultLauncher<String>

    /**
     * Target container for the native ad; its child count is the guard that stops a second ad from
     * loading, and updateUiForNoAds empties and hides it.
     */
    lateinit var nativeHolder: RelativeLayout
    lateinit var progressBarNativeAdLoading: ProgressBar
    lateinit var clFakeLoading: ConstraintLayout

    /**
     * Created in onCreate, and onResume and onStop dereference it with !!, so both rely on
     * onCreate having run first.
     */
    var appUpdateManager: AppUpdateManager? = null
    /**
     * Fetched once in onCreate; every onResume attaches another success listener to this same
     * task.
     */
    var appUpdateInfoTask: Task<AppUpdateInfo>? = null
    /**
     * Passed to startUpdateFlowForResult and matched again in onActivityResult.
     */
    val IN_APP_UPDATE_REQUEST_CODE = 12864

    /**
     * Set to this activity in onCreate and cleared to null in onDestroy.
     */
    var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mContext = this

        nativeHolder =
            findViewById<RelativeLayout>(R.id.NativeHolder)
        progressBarNativeAdLoading =
            findViewById<ProgressBar>(R.id.progressBarNativeAdLoading)

        // Must be assigned before anything reads spf; the StatusInfo calls that follow receive the
        // activity itself, not this field.
        spf = getSharedPreferences(packageName, Context.MODE_PRIVATE)

        //jesu li legacy useri
        StatusInfo.getInstance().detectLegacyUser(this)

        handleClicks();

        //provjera otkljucanih exluzivnih tema
        StatusInfo.getInstance().unlockDefaultUnlockedThemes(this)
        StatusInfo.getInstance().lockDefaultThemes(this)
        //Konverzija legacy usera
        if (!StatusInfo.getInstance().isLegacyUserConverted(this)) {
            // Conversion runs only once, as long as isLegacyUserConverted reports true afterwards;
            // detectLegacyUser above always runs first on each create.
            StatusInfo.getInstance().convertLegacyUser(this, this)
        }

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Returns an intent object that you use to check for an update.
        appUpdateInfoTask = appUpdateManager?.getAppUpdateInfo()
        // Create a listener to track request state updates.
        installStateUpdatedListener = InstallStateUpdatedListener { installState ->
            // Offer to install the update once it is downloaded.
            if (installState.installStatus() == InstallStatus.DOWNLOADED) popupSnackbarForCompleteUpdate()
        }


        // The callback receives whether WRITE_EXTERNAL_STORAGE was granted. When it was, the ad is
        // loaded only if NativeHolder has no children yet, so repeated grants never stack a second
        // ad.
        requestStoragePermissionLauncher =
            registerForActivityResult<String, Boolean>(
                RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    if (findViewById<RelativeLayout>(R.id.NativeHolder).getChildCount() == 0) {
                        loadNativeAdIfAdsAreNotRemoved(
                            "native",
                            nativeHolder,
                            progressBarNativeAdLoading,
                            this
                        )
                    }
                    Log.v("PERMISSION_TEST", "wams instantiate 1")
                } else {
                    // The dialog cannot be cancelled, so its only exit is the settings screen. On
                    // return, the ad is loaded if the permission was granted there; otherwise the
                    // user is not asked again.
                    val alertDialog: AlertDialog.Builder  = AlertDialog.Builder(this@MainActivity)
                    // Set up the alert dialog
                    alertDialog.setMessage(getString(R.string.text_you_need_permission))
                    alertDialog.setCancelable(false)
                    // Set "Grant Permission" button
                    alertDialog.setPositiveButton(getString(R.string.txt_grant_permission_button),
                        { _: DialogInterface?, i: Int ->
                            val intent = Intent()
                            // Builds an intent for this app's own settings page, with a URI of the
                            // form package: followed by the package name, where the user can turn
                            // the permission on.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.setData(Uri.parse("package:" + this.getPackageName()))
                            // The return from settings lands in settingsScreenLauncher's callback,
                            // which decides from the current permission state alone.
                            settingsScreenLauncher.launch(intent)
                        })
                    alertDialog.create().show()
                }
            }

        // If the permission is still denied on return, this callback does nothing, so the loop of
        // asking, dialog and settings ends there.
        settingsScreenLauncher =
            registerForActivityResult<Intent, ActivityResult>(
                StartActivityForResult()
            ) { result: ActivityResult? ->  // When the user returns from the settings screen, check if the permission is granted
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    // With the permission now granted, requestPermissions takes its else branch
                    // and loads the ad if the holder is still empty.
                    requestPermissions(this@MainActivity)
            }

        //Debug: long-press on the logo resets in-app purchases and preferences
        if (!SLApplication.APP_FOR_RELEASE) {
            findViewById<ImageView>(R.id.imgLogo).setOnLongClickListener {
                // The lambda's last expression is post's Boolean result, which becomes the
                // long-click return value, so a successful post marks the long click as consumed.
                Handler(Looper.getMainLooper()).post(Runnable {
                    InAppHelper.resetNonConsuambleInapp()
                    Toast.makeText(
                        this@MainActivity,
                        "Reset In App",
                        Toast.LENGTH_LONG
                    ).show()

                    //Resetiranje lockova
                    this.getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().clear()
                        .commit()

                    this.getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                        .putBoolean(
                            KEY_RECOVERY_CONSENT_ACCEPTED,
                            true
                        ).commit()
                })
            }
        }

        // Runs last, after both launchers are assigned, because it may launch
        // requestStoragePermissionLauncher, whose denied path in turn uses settingsScreenLauncher.
        requestPermissions(this@MainActivity)
    }


    // IN APP UPDATE
    var installStateUpdatedListener: InstallStateUpdatedListener? = null
    /**
     * Reached both from the listener on DOWNLOADED and from onResume when an update flow is
     * already in progress. LENGTH_INDEFINITE keeps the bar up until the user taps the action,
     * which calls completeUpdate to install the downloaded update.
     */
    private fun popupSnackbarForCompleteUpdate() {
        val snackbar = Snackbar.make(
            findViewById(R.id.activity_main),
            getString(R.string.inAppUpdate_snackbar_text),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(
            getString(R.string.inAppUpdate_snackbar_action)
        ) { appUpdateManager!!.completeUpdate() }
        snackbar.setActionTextColor(
            ContextCompat.getColor(
                this,
                R.color.snackbar_action_text_color
            )
        )
        snackbar.show()
    }

    /**
     * Starts the FLEXIBLE flow, so the download runs in the background. Its progress reaches
     * installStateUpdatedListener and the flow's result reaches onActivityResult under
     * IN_APP_UPDATE_REQUEST_CODE. A SendIntentException is only logged. On API 26 and later it
     * then creates the default notification channel at low importance; creating a channel whose id
     * already exists does not add a second one.
     */
    private fun requestUpdate(appUpdateInfo: AppUpdateInfo) {
        try {
            appUpdateManager!!.startUpdateFlowForResult(
                appUpdateInfo,
                AppUpdateType.FLEXIBLE,
                this,
                IN_APP_UPDATE_REQUEST_CODE
            )
        } catch (e: IntentSender.SendIntentException) {
            Log.e("MainActivity", e.message.toString())
        }
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /**
     * Each menu entry logs an analytics event before acting. Get Premium and Exclusive Themes log
     * theirs inside the dialog openers instead of here.
     */
    private fun handleClicks() {
        //Theme
        findViewById<FontTextView>(R.id.txtTheme).setOnClickListener {
            SLApplication.logAnalyticEvent(this, "ms_Theme")
            val intent = Intent(this, ThemeActivity::class.java)
            intent.putExtra("exclusiveThemesSkuPrice", exclusiveThemesSkuPrice)
            startActivity(intent)
        }
        //Wallpaper
        findViewById<FontTextView>(R.id.txtWallpaper).setOnClickListener {
            SLApplication.logAnalyticEvent(this, "ms_Wallpaper")
            startActivity(Intent(this@MainActivity, WallpapersActivity::class.java))
        }
        //Get Premium
        findViewById<FontTextView>(R.id.txtGetPremium).setOnClickListener {
            openGetPremiumDialog(
                this@MainActivity
            )
        }
        //No Ads
        findViewById<FontTextView>(R.id.txtNoAds).setOnClickListener {
            SLApplication.logAnalyticEvent(this, "ms_RemoveAds")
            // Starts the remove-ads purchase directly, with no confirmation dialog; the outcome
            // comes back through onPurchaseInApp.
            InAppHelper.buyInApp(
                this@MainActivity,
                "com.smooth_launcher.remove_ads"
            )
        }
        //Exclusive Themes
        findViewById<RelativeLayout>(R.id.rlExclusiveThemes).setOnClickListener {
            // Passes -1 where a theme position would go, because this entry is not tied to any
            // single theme.
            openExclusiveThemesDialog(
                this@MainActivity,
                -1
            )
        }
        //Settings
        findViewById<FontTextView>(R.id.txtSettings).setOnClickListener {
            SLApplication.logAnalyticEvent(this, "ms_Settings")
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
        //Privacy Policy
        findViewById<FontTextView>(R.id.txtPrivacyPolicy).setOnClickListener {
            SLApplication.logAnalyticEvent(this, "ms_PrivacyPolicy")
            startActivity(Intent(this@MainActivity, PrivacyPolicyActivity::class.java))
        }

        //scale txtExclusiveThemes
        val txtExclusiveThemes = findViewById<FontTextView>(R.id.txtExclusiveThemes)
        // Attaches the endless pulse built in animate; onDestroy detaches it again.
        animate(txtExclusiveThemes)
    }

    /**
     * Looks up the live price of the removeads product in InAppHelper's list and stops at the
     * first match. If no entry matches, for example because the list is still empty, it shows an
     * error toast and returns without showing a dialog. Otherwise the dialog receives the price as
     * inAppPrice.
     */
    fun openGetPremiumDialog(activity: FragmentActivity) {
        val dialog = GetPremiumDialog()
        val args = Bundle()
        SLApplication.logAnalyticEvent(this, "ms_GetPremium")
        //Prijeci sve aktivne in appove i procitaj pravu cijenu
        var freshPrice = ""
        for (inApp in InAppHelper.getInAppsList()) {
            if (inApp.productId == "removeads") {
                freshPrice = inApp.price
                break
            }
        }
        if (freshPrice.length > 0) {
            args.putString("inAppPrice", freshPrice)
        } else {
            Toast.makeText(
                this@MainActivity,
                getString(R.string.txt_get_premium_error),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        dialog.setArguments(args)
        // Skips showing once the fragment manager is destroyed, which can happen when a click
        // arrives while the activity is being torn down.
        if (getSupportFragmentManager() != null && !getSupportFragmentManager().isDestroyed()) {
            dialog.show(getSupportFragmentManager(), "")
        }
    }

    /**
     * Scales the view from 90% to 120% around its centre over 1000 ms and then back, because
     * REVERSE flips direction on each repeat; so one full pulse takes 2 s and INFINITE never ends
     * it. AccelerateInterpolator starts each leg slowly. v must be non-null or the !! throws.
     */
    private fun animate(v: View?) {
        val anim: Animation = ScaleAnimation(
            0.9f,
            1.2f,  // Start and end values for the X axis scaling
            0.9f,
            1.2f,  // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF,
            0.5f,  // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF,
            0.5f
        ) // Pivot point of Y scaling
        anim.setDuration(1000) // animation duration in milliseconds
        anim.setRepeatCount(Animation.INFINITE) // animation repeat count
        anim.setRepeatMode(Animation.REVERSE)
        anim.setInterpolator(AccelerateInterpolator())
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        v!!.setAnimation(anim)
    }

    /**
     * Back does not return to an earlier screen here. StatusInfo.exitApp runs and then this
     * activity finishes; if either throws, the message is logged and the activity stays open.
     */
    override fun onBackPressed() {
        try {
            StatusInfo.getInstance().exitApp()
            this@MainActivity.finish()
        } catch (e: Exception) {
            if (e.message != null) Log.e("onBackPressedCrash", e.message!!)
        }
    }

    /**
     * Only the update request code is handled, and both branches only log; no other code reacts to
     * an update result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IN_APP_UPDATE_REQUEST_CODE) {
            Log.e("InAppUpdate", "Successful!")
            //If the result code is not Activity.RESULT_OK, then it could fail or cancel
            if (resultCode != RESULT_OK) {
                Log.e("InAppUpdate", "Update flow failed! Result code: $resultCode")
            }
        }
    }

    //Trazi dozvolu za storage, a kad je dana ucitava native ad
    private fun requestPermissions(activity: Activity) {
        // When the permission is missing, it launches the system request, whose callback loads the
        // ad or shows the settings dialog. When the permission is present, it loads the ad
        // straight away if NativeHolder is still empty. That guard keeps the calls from onCreate
        // and from the settings return from ever adding a second ad.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            if (findViewById<RelativeLayout>(R.id.NativeHolder).getChildCount() == 0) loadNativeAdIfAdsAreNotRemoved(
                "native",
                nativeHolder,
                progressBarNativeAdLoading,
                this
            )
        }
    }

    /**
     * Acts only for the dialog's Yes button, and only while the activity is not finishing.
     */
    override fun onDialogItemClick(i: Int) {
        if (i == R.id.btnDialogUniversalYes && !isFinishing) DefaultLauncherHelper.StartDialogForHtc(
            this@MainActivity
        )
    }

    private fun finishLoadingAndShowPermissionDialog() {
    }

    /**
     * A non-null product id with status 0 counts as a completed purchase. The id is compared
     * case-insensitively against the three known products, and the matching StatusInfo process*
     * call runs only if that entitlement is not already recorded, so a repeated callback neither
     * logs nor processes a second time. Every other status only logs an analytics event. Status 0
     * with a null id, and any code not listed, do nothing.
     */
    override fun onPurchaseInApp(
        productId: String?,
        status: Int,
        purchase: Purchase?,
        quantity: Int,
        currency: String,
        amount: Double
    ) {
        if (productId != null && status == 0) {
            if (productId.equals("com.smooth_launcher.exclusive_themes", true)) {
                if (!StatusInfo.getInstance()
                        .areExclusiveItemsUnlocked(this)
                ) {
                    // The application context is null-asserted, so SLApplication.appInstance must
                    // already be set whenever a purchase callback arrives; the same holds for
                    // every event logged below.
                    SLApplication.logAnalyticEvent(
                        SLApplication.appInstance?.applicationContext!!,
                        "gp_BillingExclThemesPurchased_Home"
                    )
                    StatusInfo
                        .getInstance().processExclusiveThemesInApp(this, this)
                }
            } else if (productId.equals(
                    "removeads",
                    true
                )
            ) {
                if (!StatusInfo.getInstance()
                        .isPaidForPremium(this)
                ) {
                    SLApplication.logAnalyticEvent(
                        SLApplication.appInstance?.applicationContext!!,
                        "gp_BillingPremiumPurchased"
                    )
                    StatusInfo.getInstance()
                        .processPaidPremium(this, this)
                }
            } else if (productId.equals(
                    "com.smooth_launcher.remove_ads",
                    true
                )
            ) {
                if (!StatusInfo.getInstance()
                        .areAdsRemoved(this)
                ) {
                    SLApplication.logAnalyticEvent(
                        SLApplication.appInstance?.applicationContext!!,
                        "gp_BillingRemoveAdsPurchased"
                    )
                    StatusInfo.getInstance()
                        .processRemoveAdsInApp(this, this)
                }
            }
        } else if (status == 1) {
            SLApplication.logAnalyticEvent(
                SLApplication.appInstance?.applicationContext!!, "gp_BillingUserCanceled"
            )
        } else if (status == -4 || status == -5 || status == -6 || status == -8 || status == -21 || status == -37) {
            SLApplication.logAnalyticEvent(
                SLApplication.appInstance?.applicationContext!!, "gp_BillingOtherError"
            )
        } else if (status == -7) {
            SLApplication.logAnalyticEvent(
                SLApplication.appInstance?.applicationContext!!, "gp_BillingHackerAppAttack"
            )
        } else if (status == -20) {
            SLApplication.logAnalyticEvent(
                SLApplication.appInstance?.applicationContext!!,
                "gp_BillingInAppNotRegular"
            )
        } else if (status == -3 || status == -2 || status == -1 || status == 3 || status == 4 || status == 5 || status == 6) {
            SLApplication.logAnalyticEvent(
                SLApplication.appInstance?.applicationContext!!,
                "gp_BillingAPIPredefinedError"
            )
        }
    }

    /**
     * InAppHelper is torn down before the superclass runs. The animation is detached afterwards,
     * while findViewById can still reach the view.
     */
    override fun onDestroy() {
        InAppHelper.destroy()
        super.onDestroy()

        //Otpusti referencu na animaciju
        findViewById<FontTextView>(R.id.txtExclusiveThemes).setAnimation(null)

        mContext = null
    }

    /**
     * Pairs with registerListener in onResume; the !! on the listener relies on onCreate having
     * assigned it.
     */
    override fun onStop() {
        super.onStop()
        if (appUpdateManager != null) {
            appUpdateManager!!.unregisterListener(installStateUpdatedListener!!)
        }
    }

    /**
     * Buys the same removeads product whose price openGetPremiumDialog looks up and
     * onPurchaseInApp matches.
     */
    override fun onGetPremiumClicked() {
        InAppHelper.buyInApp(
            this@MainActivity,
            "removeads"
        )
    }

    /**
     * Buys the exclusive-themes product that onPurchaseInApp matches before it calls
     * processExclusiveThemesInApp.
     */
    override fun onExclusiveThemesBuyClicked() {
        InAppHelper.buyInApp(
            this@MainActivity,
            "com.smooth_launcher.exclusive_themes"
        )
    }

    override fun justCalledUnlockAllItems() {
    }

    /**
     * Posted to the main looper, so the view change runs on the UI thread whichever thread calls
     * this.
     */
    override fun justCalledUnlockExclusiveThemes() {
        Handler(Looper.getMainLooper()).post(Runnable {
            updateUiForUnlockedExclusiveThemes()
        })
    }

    /**
     * Hides the ad views first and then, if premium is also paid, the premium entry, all in one
     * posted task on the UI thread.
     */
    override fun justCalledRemoveAds() {
        Handler(Looper.getMainLooper()).post(Runnable {
            updateUiForNoAds()
            if (StatusInfo.getInstance()
                    .isPaidForPremium(this@MainActivity)
            ) updateUiForPaidPremium()
        })
    }

    override fun onExclusiveThemesNoThanksClicked(position: Int) {
    }

    override fun onBillingClientLoadFinished(canBuy: Boolean, status: Int) {
    }

    /**
     * InAppHelper.resume gets this activity as its listener each time it returns to the
     * foreground. The three status checks reapply the hidden state from stored status, so
     * purchases made while away show up here.
     */
    override fun onResume() {
        super.onResume()

        InAppHelper.resume(this, this@MainActivity, false, false)
        // Registered on every resume and removed on every stop, so progress updates arrive only
        // while the activity is visible.
        appUpdateManager!!.registerListener(installStateUpdatedListener!!)

        inFocus = true
        if (StatusInfo.getInstance()
                .areExclusiveItemsUnlocked(this)
        ) updateUiForUnlockedExclusiveThemes()
        if (StatusInfo.getInstance().isPaidForPremium(this)) updateUiForPaidPremium()
        if (StatusInfo.getInstance().areAdsRemoved(this)) updateUiForNoAds()

        // A listener added to a task that has already finished runs right away with the same
        // cached info, so each resume re-evaluates the result fetched in onCreate rather than
        // fetching it again.
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, offer to complete it.
                popupSnackbarForCompleteUpdate();
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Request the update.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    // Only a FLEXIBLE update is requested; when only an immediate update is
                    // allowed, nothing happens.
                    requestUpdate(appUpdateInfo)
                }
            }
        }
    }

    /**
     * Hides the Exclusive Themes entry, which removes this screen's way into its dialog.
     */
    private fun updateUiForUnlockedExclusiveThemes() {
        findViewById<RelativeLayout>(R.id.rlExclusiveThemes).setVisibility(View.GONE)
    }

    /**
     * Hides both the holder and the text entry of Get Premium, the same pair that updateUiForNoAds
     * hides when premium is paid.
     */
    private fun updateUiForPaidPremium() {
        findViewById<RelativeLayout>(R.id.rlGetPremiumHolder).setVisibility(View.GONE)
        findViewById<FontTextView>(R.id.txtGetPremium).setVisibility(View.GONE)
    }

    /**
     * Removes any loaded ad views before hiding the holder, and also hides the loading spinner so
     * it never stays up for an ad that will not load. Calling it again leaves the same views
     * hidden.
     */
    private fun updateUiForNoAds() {
        if (findViewById<RelativeLayout>(R.id.NativeHolder).getChildCount() > 0) findViewById<RelativeLayout>(
            R.id.NativeHolder
        ).removeAllViews()
        findViewById<RelativeLayout>(R.id.NativeHolder).setVisibility(View.GONE)

        if (StatusInfo
                .getInstance().isPaidForPremium(this)
        ) {
            findViewById<RelativeLayout>(R.id.rlGetPremiumHolder).setVisibility(
                View.GONE
            )
            findViewById<FontTextView>(R.id.txtGetPremium).setVisibility(View.GONE)
        }

        findViewById<FontTextView>(R.id.txtNoAds).setVisibility(View.GONE)

        progressBarNativeAdLoading.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()

        inFocus = false
    }

    companion object {
        /**
         * Sits in the companion object, so any FragmentActivity can call it without an instance of
         * this class. It follows the same steps as openGetPremiumDialog, but looks up the
         * exclusive-themes product and also stores position as selectedThemeID. When no price is
         * found it shows the error toast and no dialog.
         */
        fun openExclusiveThemesDialog(activity: FragmentActivity, position: Int) {
            val context: Context = activity
            SLApplication.logAnalyticEvent(context, "ms_Exclusive")
            val dialog = ExclusiveThemesDialog()
            val args = Bundle()
            args.putInt("selectedThemeID", position)
            //Prijeci sve aktivne in appove i procitaj pravu cijenu
            var freshPrice: String = ""
            for (inApp in InAppHelper.getInAppsList()) {
                if (inApp.productId == "com.smooth_launcher.exclusive_themes") {
                    freshPrice = inApp.price
                    break
                }
            }
            if (freshPrice.length > 0) {
                args.putString("inAppPrice", freshPrice)
            } else {
                Toast.makeText(
                    context,
                    activity.getString(R.string.txt_get_premium_error),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            dialog.setArguments(args)
            // Does not show the dialog once the caller's fragment manager is destroyed.
            if (!activity.getSupportFragmentManager().isDestroyed) {
                dialog.show(activity.getSupportFragmentManager(), "")
            }
        }
    }
}
