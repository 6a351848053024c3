// Stand-in for the ad SDK's AdMob network (not the real SDK): only the class handed to AdManager.addNetwork.
package com.ads.admobadmanager

class AdMobAdNetwork
