// Stand-in for the ad SDK's native ad listener (not the real SDK).
package com.ads.commonmanagers.listeners

interface INativeListener {
    fun onNativeReady(numberOfAds: Int)
    fun onNativeNotReady()
}
