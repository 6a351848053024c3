package com.template.tmac

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ads.admanager.AdManager
import com.template.tmac.customApp.helpers.FakeLauncherActivity
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.launcher3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Puts the app's singletons back as a fresh start leaves them: ads enabled and configured from
 * assets/ads.json (as StartLoadingActivity does), no StatusInfo instance, analytics not yet made.
 */
fun resetAppState() {
    val app = RuntimeEnvironment.getApplication()
    StatusInfo.instance.exitApp()
    AdManager.setAdsEnabled(app)
    AdManager.loadJson(app.assets.open("ads.json").bufferedReader().use { it.readText() })
    SLApplication.APP_FOR_RELEASE = true
    SLApplication.firebaseAnalytics = null
}

/** Taps [id] on [from], checks that it starts [type] and sets that activity up. */
fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): ActivityController<T> {
    from.findViewById<View>(id).performClick()
    val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(type.name, i.component!!.className)
    return Robolectric.buildActivity(type, i).setup().also { shadowOf(Looper.getMainLooper()).idle() }
}

/** Checks the default-launcher question; its Yes asks for HOME and leaves FakeLauncherActivity disabled again. */
fun answerYesToDefaultLauncherQuestion(d: Dialog) {
    val app = RuntimeEnvironment.getApplication()
    assertEquals(app.getString(R.string.set_default_launcher_question),
        d.findViewById<TextView>(R.id.txtDialogUniversalTittle).text.toString())
    d.findViewById<View>(R.id.btnDialogUniversalYes).performClick()
    val home = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_MAIN, home.action)
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        app.packageManager.getComponentEnabledSetting(ComponentName(app, FakeLauncherActivity::class.java)))
}
