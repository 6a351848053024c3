/*
 * Thin wrapper forwarding bug reports to sendEmail with the given activity.
 */
package com.template.tmac.customApp.helpers

import android.app.Activity

object BugReport {
    fun reportBug(activity: Activity) {
        sendEmail(activity)
    }
}
