/*
 * Three hooks for a listener, named for ad removal and unlocks.
 */
package com.template.tmac.customApp.interfaces

interface StatusInfoEventsListener {
    fun justCalledRemoveAds()
    fun justCalledUnlockAllItems()
    fun justCalledUnlockExclusiveThemes()
}
