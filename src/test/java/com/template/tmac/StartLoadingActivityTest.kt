/*
 * Robolectric checks of the splash screen's delay before MainActivity: 5 s with ads and an
 * app-open ad shown, 3 s once ads are removed, 1 s for premium. Purchase flags are written to the
 * package preferences before the splash is built.
 */
package com.template.tmac

import android.content.Context
import android.os.Looper
import com.template.tmac.customApp.helpers.KEY_ADS_REMOVED
import com.template.tmac.customApp.helpers.KEY_PAID_FOR_PREMIUM
import com.template.tmac.customApp.ui.MainActivity
import com.template.tmac.customApp.ui.StartLoadingActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartLoadingActivityTest {
    @Before fun reset() = resetAppState()

    /**
     * Writes each key as true and commits synchronously, so the splash reads the values when
     * created.
     */
    private fun store(vararg keys: String) = RuntimeEnvironment.getApplication().run {
        getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().apply { keys.forEach { putBoolean(it, true) } }.commit()
    }

    /** Starts the splash and checks MainActivity opens exactly [ms] later. */
    private fun mainOpensAfter(ms: Long): StartLoadingActivity {
        val a = Robolectric.buildActivity(StartLoadingActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // 100 ms short of the delay nothing has started yet; the last 100 ms must start
        // MainActivity, pinning the delay to within 100 ms.
        looper.idleFor(Duration.ofMillis(ms - 100))
        assertNull(shadowOf(a).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        return a
    }

    @Test fun adsNotRemovedShowsAppOpenAdThenMain() = assertTrue(mainOpensAfter(5000).isAppOpenShowed)

    @Test fun adLoadedWhileTheSplashIsAwayIsShownOnReturnThenMain() {
        val c = Robolectric.buildActivity(StartLoadingActivity::class.java).setup()
        val a = c.get()
        // Stopped before any ad could be shown, then 16 s pass: a loaded ad must wait rather than
        // show on a stopped screen.
        c.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertFalse(a.isAppOpenShowed)
        assertNull(shadowOf(a).nextStartedActivity)
        // No idling after resume: the ad and the MainActivity start must happen during restart and
        // resume themselves.
        c.restart().resume()
        assertTrue(a.isAppOpenShowed)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun adsRemovedOpensMainAfter3s() {
        store(KEY_ADS_REMOVED)
        assertFalse(mainOpensAfter(3000).isAppOpenShowed)
    }

    @Test fun paidPremiumOpensMainAfter1s() {
        store(KEY_ADS_REMOVED, KEY_PAID_FOR_PREMIUM)
        mainOpensAfter(1000)
    }
}
