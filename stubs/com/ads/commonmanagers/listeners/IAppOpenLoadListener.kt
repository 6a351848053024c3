// Stand-in for the ad SDK's app-open load listener (not the real SDK).
package com.ads.commonmanagers.listeners

interface IAppOpenLoadListener {
    fun onAppOpenLoaded()
    fun onAppOpenFailedToLoad(error: String?)
}
