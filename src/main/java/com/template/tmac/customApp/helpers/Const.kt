/*
 * Holds the shared string keys for intent extras and preference entries, the integer codes for the
 * wallpaper types, a log tag and the product identifiers for in-app purchases. Every member is a
 * compile-time constant, so callers read them straight from the object and never create an
 * instance.
 */
package com.template.tmac.customApp.helpers

object Const {

    //intent
    const val SELECTED_THEME_INTENT_KEY = "SELECTED_THEME_INTENT_KEY"

    //shared preferences
    const val CHANGE_THEME = "CHANGE_THEME"
    const val RESET_WALLPAPER = "RESET_WALLPAPER"
    const val PARTICLE_DENSITY_PREF = "PARTICLE_DENSITY_PREF"
    const val PARTICLE_SPEED_PREF = "PARTICLE_SPEED_PREF"
    const val PARTICLE_SIZE_PREF = "PARTICLE_SIZE_PREF"
    const val WALLPAPER_TYPE_SELECTED_PREF = "WALLPAPER_TYPE_SELECTED_PREF"
    const val SELECTED_THEME_PREF = "SELECTED_THEME_PREF"
    const val PREVIOUS_THEME_PREF = "PREVIOUS_THEME_PREF"
    const val SELECTED_THEME_INDEX_IN_ADAPTER = "SELECTED_THEME_INDEX_IN_ADAPTER"
    const val POSITION_X_PREF = "POSITION_X_PREF"
    const val POSITION_Y_PREF = "POSITION_Y_PREF"
    const val WALLPAPER_SET_PREF = "WALLPAPER_SET_PREF"

    //wallpaper type
    const val WALLPAPER_TYPE_CLOCK = 1
    const val WALLPAPER_TYPE_PARTICLE = 2
    const val WALLPAPER_TYPE_STATIC = 3

    //tags
    const val TAG = "THALIA_LAUNCHER"

    //Inapp
    const val EXCLUSIVE_THEMES_IN_APP = "com.smooth_launcher.exclusive_themes"
    const val REMOVE_ADS_IN_APP = "com.smooth_launcher.remove_ads"
    const val PREMIUM_IN_APP = "removeads"

}
