/*
 * Stores a user's theme unlocks and purchases as boolean flags in a SharedPreferences file named
 * after the app package, and moves older stored flags into the current keys. A lazily created
 * StatusInfo singleton reads these flags, and writes them when a purchase is processed or
 * conversion runs. convertLegacyUser always unlocks the default themes first. Then, only while the
 * legacy-converted flag is unset, it moves legacy reward-video flags and legacy premium into the
 * new keys and sets that flag. Purchase handlers notify the passed listener only when no
 * additional listeners are registered; the exclusive-themes handler notifies the registered ones
 * instead.
 */
package com.template.tmac.customApp.helpers

import android.content.Context

import com.ads.admanager.AdManager
import com.template.tmac.SLApplication
import com.template.tmac.customApp.interfaces.StatusInfoEventsListener

/**
 * Legacy premium flag; processPaidPremium removes it, so convertLegacyPremium acts on it at most
 * once.
 */
const val KEY_LEGACY_PREMIUM = "REMOVE_ADS"

const val KEY_ADS_REMOVED = "adsRemoved"
/**
 * A per-theme key is this prefix plus the theme index, so theme 8 uses "isUnlockedTheme_8".
 */
const val KEY_PREFIX_IS_UNLOCKED_THEME_ = "isUnlockedTheme_"
const val KEY_ALL_ITEMS_UNLOCKED = "allItemsUnlocked"

const val KEY_PAID_FOR_PREMIUM = "paidForPremium"

const val KEY_LEGACY_REWARD_VIDEO_THEME_8 = "REWARD_VIDEO_THEME_8"
const val KEY_LEGACY_REWARD_VIDEO_THEME_9 = "REWARD_VIDEO_THEME_9"
const val KEY_LEGACY_REWARD_VIDEO_THEME_12 = "REWARD_VIDEO_THEME_12"
const val KEY_LEGACY_REWARD_VIDEO_THEME_13 = "REWARD_VIDEO_THEME_13"

/**
 * One-time guard written by lockThemes so that themes are forced to locked only on the first run.
 */
const val KEY_ARE_THEMES_FOUR_TO_SEVEN_CONVERTED_FROM_UNLOCKED_TO_LOCKED = "areThemesFourToSevenConvertedToLocked"

const val KEY_EXCLUSIVE_ITEMS_UNLOCKED = "exclusiveItemsUnlocked"
/**
 * Read with a default of false, so a missing key means the user has not been converted yet.
 */
const val KEY_IS_LEGACY_USER_CONVERTED = "KEY_IS_LEGACY_USER_CONVERTED"

class StatusInfo private constructor() {

    /**
     * Unlocked for users going through legacy conversion; each is written only if its theme has no
     * stored key.
     */
    val legacyDefaultUnlockedThemes: ArrayList<Int> = arrayListOf(10, 11, 14, 15, 16, 17, 18, 19)

    val defaultUnlockedThemes: ArrayList<Int> = arrayListOf(0, 1, 2, 3)

    val themesUnlockableWithRV: ArrayList<Int> = arrayListOf(4, 5, 6, 7, 8, 9, 10, 11)

    /**
     * Themes 4-7, which are locked once for every user.
     */
    val themesToLockForEveryone: ArrayList<Int> = arrayListOf(4, 5, 6, 7)

    /**
     * Indices at or above this are exclusive, so 13 counts as exclusive and 11 does not.
     */
    val exclusiveThemesStartIndex: Int = 12

    fun isExclusiveTheme(themeIndex: Int): Boolean {
        return themeIndex >= exclusiveThemesStartIndex
    }

    /**
     * Does nothing once the converted flag is true, so it only decides the flag for users who have
     * not been converted.
     */
    fun detectLegacyUser(context: Context) {
        if (!isLegacyUserConverted(context)) {
            val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

            // With the consent key present, false is written only if no flag exists yet, which
            // lets convertLegacyUser migrate later; without it, true is written and migration is
            // skipped.
            if (sharedPref.contains("KEY_RECOVERY_CONSENT_ACCEPTED")) {
                if (!sharedPref.contains(KEY_IS_LEGACY_USER_CONVERTED)) {
                    sharedPref.edit().putBoolean(KEY_IS_LEGACY_USER_CONVERTED, false).apply()
                }
            } else if (!sharedPref.contains("KEY_RECOVERY_CONSENT_ACCEPTED")) {
                sharedPref.edit().putBoolean(KEY_IS_LEGACY_USER_CONVERTED, true).apply()
            }
        }
    }

    fun isLegacyUserConverted(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_IS_LEGACY_USER_CONVERTED, false)
    }

    fun isLegacyPremium(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_LEGACY_PREMIUM, false)
    }

    fun areAllItemsUnlocked(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_ALL_ITEMS_UNLOCKED, false)
    }

    fun areExclusiveItemsUnlocked(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_EXCLUSIVE_ITEMS_UNLOCKED, false)
    }

    fun areAdsRemoved(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_ADS_REMOVED, false)
    }

    fun isPaidForPremium(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_PAID_FOR_PREMIUM, false)
    }

    /**
     * When the exclusive purchase is present, exclusive themes skip the per-theme key; otherwise
     * the stored per-theme flag decides, and a missing flag reads as false.
     */
    fun isUnlockedTheme(context: Context, themeIndex: Int): Boolean {

        if (isExclusiveTheme(themeIndex) && areExclusiveItemsUnlocked(context)) {
            return true
        }

        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean("$KEY_PREFIX_IS_UNLOCKED_THEME_$themeIndex", false)
    }

    fun unlockTheme(context: Context, themeIndex: Int) {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // commit writes synchronously, so the unlock is on disk before the method returns.
        sharedPref.edit().putBoolean("$KEY_PREFIX_IS_UNLOCKED_THEME_$themeIndex", true).commit()

    }

    fun markLegacyUserConverted(context: Context) {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean(KEY_IS_LEGACY_USER_CONVERTED, true).apply()
    }

    /**
     * Defaults are unlocked on every call; the converted flag is set last, so a call that throws
     * before it repeats the migration next time.
     */
    fun convertLegacyUser(context: Context, eventsListener: StatusInfoEventsListener) {

        unlockDefaultUnlockedThemes(context, defaultUnlockedThemes)

        if (!isLegacyUserConverted(context)) {
            convertLegacyUnlockedItems(context)
            unlockDefaultUnlockedThemes(context, legacyDefaultUnlockedThemes)

            convertLegacyPremium(context, eventsListener)
            markLegacyUserConverted(context)
        }
    }

    /**
     * Registration checks contains first, so an equal listener is held only once.
     */
    private val additionalEventsListeners = ArrayList<StatusInfoEventsListener>()

    fun addAdditionalEventsListener(listener: StatusInfoEventsListener) {
        if (!additionalEventsListeners.contains(listener)) {
            additionalEventsListeners.add(listener)
        }
    }

    fun removeAdditionalEventsListener(listener: StatusInfoEventsListener) {
        additionalEventsListeners.remove(listener)
    }

    /**
     * "Remove Ads" in-app purchase processing.
     */
    fun processRemoveAdsInApp(context: Context, eventsListener: StatusInfoEventsListener) {
        // Ads are disabled through the application instance's context; the !! throws if that
        // instance is null.
        AdManager.setAdsDisabled(SLApplication.appInstance!!.applicationContext)

        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        if (!sharedPref.getBoolean(KEY_ADS_REMOVED, false)) {
            sharedPref.edit().putBoolean(KEY_ADS_REMOVED, true).commit()
        }

        // Registered additional listeners are not called here, and the passed listener runs only
        // when none are registered.
        if (additionalEventsListeners.isEmpty()) {
            eventsListener.justCalledRemoveAds()
        }
    }

    /**
     * "Exclusive Themes" in-app purchase processing.
     */
    fun processExclusiveThemesInApp(context: Context, eventsListener: StatusInfoEventsListener) {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        if (!sharedPref.getBoolean(KEY_EXCLUSIVE_ITEMS_UNLOCKED, false)) {
            sharedPref.edit().putBoolean(KEY_EXCLUSIVE_ITEMS_UNLOCKED, true).commit()
        }

        // Exactly one side is notified: the passed listener when the list is empty, otherwise
        // every registered listener.
        if (additionalEventsListeners.isEmpty()) {
            eventsListener.justCalledUnlockExclusiveThemes()
        } else {
            for (listeners in additionalEventsListeners) {
                listeners.justCalledUnlockExclusiveThemes()
            }
        }
    }

    /**
     * "Paid Premium" in-app purchase processing.
     */
    fun processPaidPremium(context: Context, eventsListener: StatusInfoEventsListener) {
        // Disables ads for a premium purchase in the same way as processRemoveAdsInApp.
        AdManager.setAdsDisabled(SLApplication.appInstance!!.applicationContext)

        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Current flags are read first, so the editor writes only the ones still unset.
        val isPaidForPremiumUnlocked = sharedPref.getBoolean(KEY_PAID_FOR_PREMIUM, false)
        val isAllItemsPremiumUnlocked = sharedPref.getBoolean(KEY_ALL_ITEMS_UNLOCKED, false)
        val isAdsPremiumDisabled = sharedPref.getBoolean(KEY_ADS_REMOVED, false)
        val isExclusivePremiumDisabled = sharedPref.getBoolean(KEY_EXCLUSIVE_ITEMS_UNLOCKED, false)
        val editor = sharedPref.edit()

        // Removing the legacy key here is what stops convertLegacyPremium from running this
        // purchase again.
        if (isLegacyPremium(context)) {
            editor.remove(KEY_LEGACY_PREMIUM)
        }

        if (!isPaidForPremiumUnlocked) {
            editor.putBoolean(KEY_PAID_FOR_PREMIUM, true)
        }

        if (!isAllItemsPremiumUnlocked) {
            editor.putBoolean(KEY_ALL_ITEMS_UNLOCKED, true)
        }

        if (!isAdsPremiumDisabled) {
            editor.putBoolean(KEY_ADS_REMOVED, true)
        }

        if (!isExclusivePremiumDisabled) {
            editor.putBoolean(KEY_EXCLUSIVE_ITEMS_UNLOCKED, true)
        }

        // All removals and puts land in a single synchronous commit.
        editor.commit()

        // The passed listener gets three callbacks in a fixed order, and only when no additional
        // listeners are registered.
        if (additionalEventsListeners.isEmpty()) {
            eventsListener.justCalledUnlockAllItems()
            eventsListener.justCalledRemoveAds()
            eventsListener.justCalledUnlockExclusiveThemes()
        }
    }

    /**
     * Converts "Legacy Premium" to "Paid Premium".
     */
    fun convertLegacyPremium(context: Context, eventsListener: StatusInfoEventsListener) {
        // Logs an analytics event and then treats the user as having paid for premium.
        if (isLegacyPremium(context)) {
            SLApplication.logAnalyticEvent(context, "LegacyPremiumConversionStarted")
            processPaidPremium(context, eventsListener)
        }
    }

    /**
     *  Conversion "Legacy Rewarded Videos" themes usage to "Unlocked Theme State".
     */
    fun convertLegacyUnlockedItems(context: Context) {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val isTheme8WatchedAd = sharedPref.getBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_8, false)
        val isTheme9WatchedAd = sharedPref.getBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_9, false)
        val isTheme12WatchedAd = sharedPref.getBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_12, false)
        val isTheme13WatchedAd = sharedPref.getBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_13, false)

        // Nothing is written unless at least one legacy flag is set. For example, if only theme 9
        // was watched, it logs LegacyRewardTheme9, removes all four legacy keys and sets
        // isUnlockedTheme_9 to true.
        if (isTheme8WatchedAd || isTheme9WatchedAd || isTheme12WatchedAd || isTheme13WatchedAd) {

            if (isTheme8WatchedAd) {
                SLApplication.logAnalyticEvent(context, "LegacyRewardTheme8")
            }
            if (isTheme9WatchedAd) {
                SLApplication.logAnalyticEvent(context, "LegacyRewardTheme9")
            }
            if (isTheme12WatchedAd) {
                SLApplication.logAnalyticEvent(context, "LegacyRewardTheme12")
            }
            if (isTheme13WatchedAd) {
                SLApplication.logAnalyticEvent(context, "LegacyRewardTheme13")
            }

            // Removals and unlocks share one editor, so a single commit swaps the legacy keys for
            // the new ones.
            val editor = sharedPref.edit()
            editor.remove(KEY_LEGACY_REWARD_VIDEO_THEME_8)
            editor.remove(KEY_LEGACY_REWARD_VIDEO_THEME_9)
            editor.remove(KEY_LEGACY_REWARD_VIDEO_THEME_12)
            editor.remove(KEY_LEGACY_REWARD_VIDEO_THEME_13)

            if (isTheme8WatchedAd) {
                editor.putBoolean("${KEY_PREFIX_IS_UNLOCKED_THEME_}8", true)
            }
            if (isTheme9WatchedAd) {
                editor.putBoolean("${KEY_PREFIX_IS_UNLOCKED_THEME_}9", true)
            }
            if (isTheme12WatchedAd) {
                editor.putBoolean("${KEY_PREFIX_IS_UNLOCKED_THEME_}12", true)
            }
            if (isTheme13WatchedAd) {
                editor.putBoolean("${KEY_PREFIX_IS_UNLOCKED_THEME_}13", true)
            }

            editor.commit()
        }
    }

    /**
     * Because it checks contains, a stored false, such as one written by lockThemes, is kept and
     * not turned back into true.
     */
    fun unlockDefaultUnlockedThemes(context: Context, themesForUnlocking: ArrayList<Int>) {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        themesForUnlocking.forEach { themeId ->
            if (!sharedPref.contains("$KEY_PREFIX_IS_UNLOCKED_THEME_$themeId")) {
                editor.putBoolean("$KEY_PREFIX_IS_UNLOCKED_THEME_$themeId", true)
            }
        }

        editor.commit()
    }

    /**
     * Unlocks themes 0 to 3 wherever they have no stored key yet.
     */
    fun unlockDefaultUnlockedThemes(context: Context) {
        this.unlockDefaultUnlockedThemes(context, defaultUnlockedThemes)
    }

    fun lockThemes(context: Context, themesForLocking: ArrayList<Int>) {

        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        // The guard flag covers every call, so after the first run a later call does nothing, even
        // with a different list.
        if (!sharedPref.getBoolean(KEY_ARE_THEMES_FOUR_TO_SEVEN_CONVERTED_FROM_UNLOCKED_TO_LOCKED, false)) {

            editor.putBoolean(KEY_ARE_THEMES_FOUR_TO_SEVEN_CONVERTED_FROM_UNLOCKED_TO_LOCKED, true)

            // Writes false even for themes the user had unlocked before.
            themesForLocking.forEach { themeId: Int ->
                editor.putBoolean("$KEY_PREFIX_IS_UNLOCKED_THEME_$themeId", false)
            }

            editor.commit()
        }
    }

    /**
     * On first use, this locks themes 4 to 7 and sets the guard flag.
     */
    fun lockDefaultThemes(context: Context) {
        this.lockThemes(context, themesToLockForEveryone)
    }

    companion object {

        /**
         * Public and mutable; exitApp sets it to null, so the next access to instance builds a new
         * object with an empty listener list.
         */
        var _instance: StatusInfo? = null

        /**
         * Instance/Accessor method.
         */
        val instance: StatusInfo
            get() {
                if (_instance == null) {
                    _instance = StatusInfo()
                }
                return _instance!!
            }

        // The callers' form of instance; its JVM name differs from the property's getter.
        @JvmName("instanceFromCall")
        fun getInstance() = instance
    }

    /**
     * Clears the singleton reference; callers keeping the old object still use its listener list.
     */
    fun exitApp() {
        _instance = null
    }
}
