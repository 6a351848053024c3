package com.template.tmac.customApp.helpers

import android.app.Activity

/**
 * Empty activity
 */
class FakeLauncherActivity : Activity()
