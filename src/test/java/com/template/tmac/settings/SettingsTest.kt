/*
 * Drives the settings and privacy policy screens under Robolectric, starting each time from
 * MainActivity after resetAppState. Taps go through a helper that runs the main looper and then
 * pops the next started intent. Each button's effect is therefore read as the intent it launched,
 * or as null when it launched nothing.
 */
package com.template.tmac.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.template.tmac.customApp.ui.MainActivity
import com.template.tmac.customApp.ui.PrivacyPolicyActivity
import com.template.tmac.customApp.ui.SettingsActivity
import com.template.tmac.launcher3.R
import com.template.tmac.answerYesToDefaultLauncherQuestion
import com.template.tmac.open
import com.template.tmac.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetAppState()

    /**
     * Idling the main looper before reading lets click handlers that post work finish first; the
     * popped intent is null when the tap started no activity.
     */
    private fun tap(a: Activity, id: Int): Intent? {
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * The intents started by MainActivity's own setup are cleared so that open() sees only the
     * intent from the tap.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).clearNextStartedActivities() }

    @Test fun settingsOpenPolicyMailMoreAppsAndDefaultLauncher() {
        val s = open(main(), R.id.txtSettings, SettingsActivity::class.java).get()
        open(s, R.id.buttonPrivacyPolicy, PrivacyPolicyActivity::class.java)

        // No app yet handles mailto, so the bug report button starts nothing. Once a fake mail
        // activity with a SENDTO mailto filter is registered, the same tap yields a mailto link
        // carrying the report address and a subject.
        assertNull(tap(s, R.id.buttonBugReport))
        val mail = ComponentName("mail.app", "mail.app.Send")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        val m = tap(s, R.id.buttonBugReport)!!
        assertEquals(Intent.ACTION_SENDTO, m.action)
        assertTrue(m.data.toString().startsWith("mailto:" + s.getString(R.string.report_mail) + "?subject="))

        val v = tap(s, R.id.buttonMoreApps)!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse(s.getString(R.string.developer_page)), v.action to v.data)

        // Set-as-default starts no activity itself; it shows the default-launcher question dialog
        // instead.
        assertNull(tap(s, R.id.buttonSetAsDefaultLauncher))
        answerYesToDefaultLauncherQuestion(ShadowDialog.getLatestDialog())

        tap(s, R.id.imgBack)
        assertTrue(s.isFinishing)
    }

    @Test fun privacyPolicyShowsPolicyAndBackFinishes() {
        val p = open(main(), R.id.txtPrivacyPolicy, PrivacyPolicyActivity::class.java).get()
        val text = p.findViewById<TextView>(R.id.txtPrivacyPolicy)
        assertEquals(p.getString(R.string.privacy_policy_text), text.text.toString())
        assertTrue(text.isShown)
        tap(p, R.id.imgBack)
        assertTrue(p.isFinishing)
    }
}
