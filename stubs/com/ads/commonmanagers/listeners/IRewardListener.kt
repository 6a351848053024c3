// Stand-in for the ad SDK's rewarded ad listener (not the real SDK).
package com.ads.commonmanagers.listeners

interface IRewardListener : IAdListener {
    fun onEarnedReward(adTypeName: String)
}
