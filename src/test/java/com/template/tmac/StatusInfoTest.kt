/*
 * Robolectric tests of StatusInfo's theme unlocking, legacy-user conversion and purchase handling,
 * read back through StatusInfo and the package preferences. Heard records listener callbacks in
 * call order, so each test can assert which events fired and in what sequence.
 */
package com.template.tmac

import android.content.Context
import com.ads.admanager.AdManager
import com.template.tmac.customApp.helpers.*
import com.template.tmac.customApp.interfaces.StatusInfoEventsListener
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatusInfoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val s get() = StatusInfo.instance

    class Heard : StatusInfoEventsListener {
        val calls = mutableListOf<String>()
        override fun justCalledRemoveAds() { calls += "ads" }
        override fun justCalledUnlockAllItems() { calls += "all" }
        override fun justCalledUnlockExclusiveThemes() { calls += "exclusive" }
    }

    @Before fun reset() = resetAppState()

    private fun unlocked() = (0..19).filter { s.isUnlockedTheme(app, it) }

    @Test fun defaultUnlocksAndOnceOnlyLockOfFourToSeven() {
        // A stored false for theme 2 survives the default unlock, and a stored true for theme 5 is
        // undone by the first lock.
        prefs.edit().putBoolean("${KEY_PREFIX_IS_UNLOCKED_THEME_}2", false).putBoolean("${KEY_PREFIX_IS_UNLOCKED_THEME_}5", true).commit()
        s.unlockDefaultUnlockedThemes(app)
        s.lockDefaultThemes(app)
        assertEquals(listOf(0, 1, 3), unlocked())
        s.unlockTheme(app, 5)
        // The second lock leaves theme 5 alone: locking 4 to 7 happens once.
        s.lockDefaultThemes(app)
        assertEquals(listOf(0, 1, 3, 5), unlocked())
    }

    @Test fun legacyConversion() {
        // Without recovery consent the legacy key is neither applied nor removed; only the default
        // themes 0 to 3 are unlocked.
        prefs.edit().putBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_8, true).commit()
        s.detectLegacyUser(app)
        s.convertLegacyUser(app, Heard())
        assertEquals(listOf(0, 1, 2, 3), unlocked())
        assertTrue(prefs.contains(KEY_LEGACY_REWARD_VIDEO_THEME_8))

        prefs.edit().clear().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", true).putBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_8, true)
            .putBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_9, false).putBoolean(KEY_LEGACY_REWARD_VIDEO_THEME_13, true).commit()
        s.detectLegacyUser(app)
        s.convertLegacyUser(app, Heard())
        // Theme 9, whose key is false, stays locked, as do 4 to 7 and 12.
        assertEquals(listOf(0, 1, 2, 3, 8, 10, 11, 13, 14, 15, 16, 17, 18, 19), unlocked())
        assertFalse(prefs.all.keys.any { it.startsWith("REWARD_VIDEO_THEME_") })
        assertTrue(s.isLegacyUserConverted(app))
        assertFalse(s.isPaidForPremium(app))

        val heard = Heard()
        prefs.edit().clear().putBoolean("KEY_RECOVERY_CONSENT_ACCEPTED", true).putBoolean(KEY_LEGACY_PREMIUM, true).commit()
        s.detectLegacyUser(app)
        s.convertLegacyUser(app, heard)
        assertTrue(s.isPaidForPremium(app) && s.areAllItemsUnlocked(app) && s.areAdsRemoved(app) && s.areExclusiveItemsUnlocked(app))
        assertFalse(prefs.contains(KEY_LEGACY_PREMIUM) || AdManager.shouldShowAd("back"))
        // A legacy premium user is reported to the listener as all items, then ads, then exclusive
        // themes.
        assertEquals(listOf("all", "ads", "exclusive"), heard.calls)
    }

    @Test fun purchaseKindsAndWhoHearsThem() {
        val passed = Heard()
        s.processExclusiveThemesInApp(app, passed)
        // The exclusive-themes purchase reaches theme 25, beyond the 0 to 19 range unlocked()
        // covers, without unlocking theme 11.
        assertTrue(s.isUnlockedTheme(app, 25) && !s.isUnlockedTheme(app, 11))
        s.processRemoveAdsInApp(app, passed)
        assertTrue(s.areAdsRemoved(app) && !AdManager.shouldShowAd("back") && !s.isPaidForPremium(app))
        // Ads are switched back on so the premium purchase can be seen turning them off again.
        AdManager.setAdsEnabled(app)
        s.processPaidPremium(app, passed)
        assertTrue(s.isPaidForPremium(app) && s.areAllItemsUnlocked(app) && !AdManager.shouldShowAd("back"))
        // Premium is reported as all, ads, exclusive, after the two single purchases' own events.
        assertEquals(listOf("exclusive", "ads", "all", "ads", "exclusive"), passed.calls)

        val registered = Heard()
        // Registered twice, yet heard once: with a registered listener the passed one gets
        // nothing, and of the repeated purchases only exclusive themes is reported again.
        s.addAdditionalEventsListener(registered)
        s.addAdditionalEventsListener(registered)
        passed.calls.clear()
        s.processExclusiveThemesInApp(app, passed)
        s.processRemoveAdsInApp(app, passed)
        s.processPaidPremium(app, passed)
        assertEquals(emptyList<String>(), passed.calls)
        assertEquals(listOf("exclusive"), registered.calls)
    }
}
