/*
 * Every getter is an extension on any Activity and calls findViewById anew on each read, with
 * nothing cached; the result is typed View, so callers needing a TextView or similar must cast.
 */
package kotlinx.android.synthetic.main.activity_particle_settings

import android.app.Activity
import android.view.View

import com.template.tmac.launcher3.R

// The views of activity_particle_settings, looked up by id as ParticleSettingsActivity uses them.
val Activity.loadingHolder: View get() = findViewById(R.id.loadingHolder)
/**
 * Works on any activity that has a view with this id, since the getter only looks up the shared
 * R.id value.
 */
val Activity.imgBack: View get() = findViewById(R.id.imgBack)
val Activity.imgNext: View get() = findViewById(R.id.imgNext)
val Activity.txtSizeSmall: View get() = findViewById(R.id.txtSizeSmall)
val Activity.txtSizeMedium: View get() = findViewById(R.id.txtSizeMedium)
val Activity.txtSizeLarge: View get() = findViewById(R.id.txtSizeLarge)
val Activity.txtDensityLow: View get() = findViewById(R.id.txtDensityLow)
val Activity.txtDensityMedium: View get() = findViewById(R.id.txtDensityMedium)
val Activity.txtDensityHigh: View get() = findViewById(R.id.txtDensityHigh)
val Activity.txtSpeedSlow: View get() = findViewById(R.id.txtSpeedSlow)
val Activity.txtSpeedMedium: View get() = findViewById(R.id.txtSpeedMedium)
val Activity.txtSpeedFast: View get() = findViewById(R.id.txtSpeedFast)
