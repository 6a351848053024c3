/*
 * Redraws every RecyclerView row once native ads report ready, ignoring the ad count; a not-ready
 * signal does nothing.
 */
package com.template.tmac.customApp.ui

import androidx.recyclerview.widget.RecyclerView

import com.ads.commonmanagers.listeners.INativeListener

class ThemeNativeListener(val recyclerView: RecyclerView) :
    INativeListener {

    override fun onNativeReady(numberOfAds: Int) {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onNativeNotReady() {
    }

}
