// Stand-in for the ad SDK's banner listener (not the real SDK).
package com.ads.commonmanagers.listeners

interface IBannerListener {
    fun bannerLoaded(name: String)
    fun bannerError(error: String?)
}
