// Stand-in for the ad SDK's init listener (not the real SDK).
package com.ads.admanager

interface IAdManagerListener {
    fun allAdNetworkInitialized()
}
