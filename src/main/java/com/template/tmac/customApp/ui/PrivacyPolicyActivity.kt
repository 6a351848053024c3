/*
 * Screen that inflates the policy layout and wires its back image.
 */
package com.template.tmac.customApp.ui

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.template.tmac.launcher3.R

/**
 * Shows the privacy policy held in the app's strings.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        // Tapping the back image calls finish(), returning to whatever screen opened this one;
        // nothing else is handled.
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
    }
}
