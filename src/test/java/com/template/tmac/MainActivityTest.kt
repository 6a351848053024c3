/*
 * Robolectric tests that start MainActivity and check what the user sees after permission answers,
 * purchases, an in-app update and debug or analytics switches. Stored state is read straight from
 * the preferences file named after the package and from the StatusInfo singleton. idle() advances
 * the main looper's clock so posted work and delayed ad loads run, and pay() feeds purchase
 * results in as the store would.
 */
package com.template.tmac

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.seltaLia.InAppHelper
import com.template.tmac.customApp.dialogs.GetPremiumDialog
import com.template.tmac.customApp.helpers.*
import com.template.tmac.customApp.ui.MainActivity
import com.template.tmac.launcher3.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val s get() = StatusInfo.instance

    /**
     * Runs before every test, since tests set static fields such as SLApplication.APP_FOR_RELEASE
     * and firebaseAnalytics that outlive a test instance.
     */
    @Before fun reset() = resetAppState()

    /**
     * Gives the active network the internet capability; each test expecting a native ad calls this
     * first.
     */
    private fun online() = app.getSystemService(ConnectivityManager::class.java).run {
        shadowOf(getNetworkCapabilities(activeNetwork)).addCapability(NET_CAPABILITY_INTERNET)
    }

    /**
     * With no argument only tasks already due run; 500 ms is used where an ad load must complete.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Quantity 1 and an amount of 1.0 in USD with no Purchase object; idling afterwards lets the
     * screen apply posted updates.
     */
    private fun MainActivity.pay(id: String, status: Int = 0) = onPurchaseInApp(id, status, null, 1, "USD", 1.0).also { idle() }

    /** Product ids the store is asked for from now on (the store answers this listener instead of the screen). */
    private fun storeAsks(a: MainActivity) = mutableListOf<String?>().also { asked ->
        InAppHelper.resume(a, object : InAppHelper.InAppHelperInterface {
            override fun onPurchaseInApp(productId: String?, status: Int, purchase: Purchase?, quantity: Int, currency: String, amount: Double) { asked += productId }
            override fun onBillingClientLoadFinished(areSubscriptionsSupported: Boolean, numberOfPurchasedSubscriptions: Int) {}
        }, false, false)
    }

    /**
     * Every non-group view under v, depth first, hidden ones included.
     */
    private fun leaves(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { leaves(v.getChildAt(it)) } else listOf(v)

    @Test fun firstStartUnlocksDefaultsAsksPermissionLoadsNativeAdAndBackExits() {
        online()
        val a = main()
        // List(8) { it < 4 } is true for 0 to 3 and false for 4 to 7, so themes 4 to 7 must be
        // stored as explicit false, not left absent.
        assertEquals(List(8) { it < 4 }, (0..7).map { prefs.all["$KEY_PREFIX_IS_UNLOCKED_THEME_$it"] })
        assertTrue(s.isLegacyUserConverted(a))
        val req = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), req.requestedPermissions)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        idle(500)
        assertEquals(1, a.findViewById<ViewGroup>(R.id.NativeHolder).childCount)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(a.isFinishing)
    }

    @Test fun deniedPermissionSendsToSettingsOnceAndAGrantThereLoadsTheNativeAd() {
        online()
        // The second pass reuses the preferences left by the first; the permission is still
        // denied, so it is asked for again.
        for (grantInSettings in listOf(false, true)) {
            val a = main()
            val req = shadowOf(a).lastRequestedPermission
            // Pops the permission screen so the next read returns the settings intent.
            shadowOf(a).nextStartedActivityForResult // the system's permission screen
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_DENIED))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(a.getString(R.string.text_you_need_permission), shadowOf(dialog).message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
            val settings = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            if (grantInSettings) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
            // The settings screen reports RESULT_CANCELED either way; only the actual grant
            // decides whether the ad loads.
            shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null)
            idle(500)
            // Same request object: returning from settings must not ask for the permission a
            // second time.
            assertSame(req, shadowOf(a).lastRequestedPermission)
            assertEquals(if (grantInSettings) 1 else 0, a.findViewById<ViewGroup>(R.id.NativeHolder).childCount)
        }
    }

    @Test fun legacyPremiumUserIsConvertedAndBoughtEntriesStayHidden() {
        // Recovery consent plus the legacy premium and theme-8 keys make the first start convert
        // the user.
        prefs.edit().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", true).putBoolean(KEY_LEGACY_PREMIUM, true)
            .putBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_8, true).commit()
        val a = main()
        assertTrue(s.isPaidForPremium(a) && s.isUnlockedTheme(a, 8))
        // Checks the converting start and a second, already-converted start.
        for (b in listOf(a, main())) {
            idle()
            for (id in listOf(R.id.rlExclusiveThemes, R.id.rlGetPremiumHolder, R.id.txtNoAds, R.id.NativeHolder)) assertFalse(b.shown(id))
        }
    }

    @Test fun getPremiumShowsPriceBuysRemoveadsAndDismisses() {
        val a = main()
        val asked = storeAsks(a)
        fun open() = a.findViewById<View>(R.id.txtGetPremium).performClick().let { idle(); a.supportFragmentManager.fragments.single() as GetPremiumDialog }
        fun tap(d: GetPremiumDialog, id: Int) = d.requireView().findViewById<View>(id).performClick().also { idle() }
        val d = open()
        assertEquals(InAppHelper.getInAppsList().first { it.productId == "removeads" }.price,
            d.requireView().findViewById<TextView>(R.id.textBuyGetPremium).text.toString())
        // Buying passes "removeads" to the store and, as the loop's first round shows, closes the
        // dialog.
        tap(d, R.id.btnBuyPremium)
        assertEquals(listOf("removeads"), asked)
        for (id in listOf(R.id.btnBuyPremium, R.id.buttonClose, R.id.imageBackgroundForCancel)) {
            // The close button and the background behind the dialog each need a freshly opened
            // dialog.
            if (id != R.id.btnBuyPremium) tap(open(), id)
            assertTrue(a.supportFragmentManager.fragments.isEmpty())
        }
    }

    @Test fun noAdsAsksStoreForRemoveAds() {
        val a = main()
        val asked = storeAsks(a)
        a.findViewById<View>(R.id.txtNoAds).performClick()
        // The No Ads entry asks for the full remove-ads id, not the premium "removeads" one.
        assertEquals(listOf("com.smooth_launcher.remove_ads"), asked)
    }

    @Test fun paidPurchasesAreRecordedAndHideWhatWasBought() {
        online()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val a = main()
        idle(500)
        val holder = a.findViewById<ViewGroup>(R.id.NativeHolder)
        assertEquals(1, holder.childCount)
        a.pay("com.smooth_launcher.exclusive_themes")
        assertTrue(s.areExclusiveItemsUnlocked(a) && !a.shown(R.id.rlExclusiveThemes))
        a.pay("com.smooth_launcher.remove_ads")
        // Removing ads also empties and hides the native ad holder, while Get Premium stays
        // visible because ad removal alone is not premium.
        assertTrue(s.areAdsRemoved(a) && !a.shown(R.id.txtNoAds) && !a.shown(R.id.NativeHolder) && holder.childCount == 0)
        assertTrue(a.shown(R.id.txtGetPremium))
        a.pay("removeads")
        assertTrue(s.isPaidForPremium(a) && !a.shown(R.id.rlGetPremiumHolder) && !a.shown(R.id.txtGetPremium))
    }

    @Test fun purchaseStatusBranches() {
        prefs.edit().putBoolean(KEY_ADS_REMOVED, true).commit()
        val a = main()
        // With ads already marked removed, a status-0 remove-ads payment and a status-2 premium
        // one must leave analytics untouched and the back ad enabled.
        a.pay("com.smooth_launcher.remove_ads")
        a.pay("removeads", 2)
        assertNull(SLApplication.firebaseAnalytics)
        assertTrue(com.ads.admanager.AdManager.shouldShowAd("back"))
        // Each of these statuses must reach analytics in release mode, seen as the Firebase
        // instance being created again after being nulled; none makes the user premium.
        for (status in listOf(1, -4, -7, -20, -3)) {
            SLApplication.firebaseAnalytics = null
            a.pay("removeads", status)
            assertNotNull(SLApplication.firebaseAnalytics)
        }
        assertFalse(s.isPaidForPremium(a))
    }

    @Test fun flexibleUpdateOfferedAndSnackbarCompletesIt() {
        // Only created, so the fake update manager and its info task replace the real ones before
        // start and resume run.
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        val a = c.get()
        // An update with version code 2 is offered.
        val fake = FakeAppUpdateManager(a).apply { setUpdateAvailable(2) }
        a.appUpdateManager = fake
        a.appUpdateInfoTask = fake.appUpdateInfo
        c.start().postCreate(null).resume().visible()
        idle()
        assertTrue(fake.isConfirmationDialogVisible)
        fake.userAcceptsUpdate(); fake.downloadStarts(); fake.downloadCompletes(); idle()
        // The snackbar's views are searched through the whole decor view, leaves only.
        val views = leaves(a.window.decorView).filterIsInstance<TextView>()
        assertTrue(views.any { it.text == a.getString(R.string.inAppUpdate_snackbar_text) && it.isShown })
        views.single { it.text == a.getString(R.string.inAppUpdate_snackbar_action) }.performClick()
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test fun debugResetOnLogoLongPressOnlyOutsideRelease() {
        // In the default state the logo ignores long presses; only a non-release build enables the
        // reset.
        assertFalse(main().findViewById<View>(R.id.imgLogo).isLongClickable)
        SLApplication.APP_FOR_RELEASE = false
        val a = main()
        // Written after the activity starts so the reset has a purchase flag to clear.
        prefs.edit().putBoolean(KEY_ADS_REMOVED, true).commit()
        assertTrue(a.findViewById<View>(R.id.imgLogo).performLongClick())
        idle()
        // Everything but the recovery consent is cleared.
        assertEquals(mapOf("KEY_RECOVERY_CONSENT_ACCEPTED" to true), prefs.all)
        assertEquals("Reset In App", ShadowToast.getTextOfLatestToast())
    }

    @Test fun analyticsHandedToFirebaseOnlyInRelease() {
        SLApplication.APP_FOR_RELEASE = false
        SLApplication.logAnalyticEvent(app, "e")
        assertNull(SLApplication.firebaseAnalytics)
        SLApplication.APP_FOR_RELEASE = true
        SLApplication.logAnalyticEvent(app, "e")
        val f = SLApplication.firebaseAnalytics
        assertNotNull(f)
        SLApplication.logAnalyticEvent(app, "e")
        assertSame(f, SLApplication.firebaseAnalytics)
    }
}
