// Stand-in for the ad SDK's full-screen ad listener (not the real SDK).
package com.ads.commonmanagers.listeners

interface IAdListener {
    fun onAdShowed(name: String)
    fun onAdDismissed(name: String)
    fun onAdFailedToShow(error: String?)
    fun onAdClicked(name: String)
    fun onAdNotShowed(message: String) {}
}
