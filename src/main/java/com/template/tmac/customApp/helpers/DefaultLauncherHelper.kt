package com.template.tmac.customApp.helpers

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager

import com.template.tmac.customApp.dialogs.UniversalDialog
import com.template.tmac.customApp.interfaces.OnDialogClickInterface
import com.template.tmac.launcher3.R

object DefaultLauncherHelper {

    /**
     * Asks whether to set the app as the default launcher; the answer goes to the listener.
     */
    fun StartDialogDefaultLauncher(activity: Activity, listener: OnDialogClickInterface) {
        UniversalDialog(activity, listener, activity.getString(R.string.set_default_launcher_question)).show()
    }

    /**
     * Enabling the fake HOME activity while HOME is asked for makes the system show its chooser
     * of home apps instead of opening the current default.
     */
    fun StartDialogForHtc(activity: Activity) {
        val fakeLauncher = ComponentName(activity, FakeLauncherActivity::class.java)
        val packageManager = activity.packageManager
        packageManager.setComponentEnabledSetting(fakeLauncher,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        packageManager.setComponentEnabledSetting(fakeLauncher,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }
}
