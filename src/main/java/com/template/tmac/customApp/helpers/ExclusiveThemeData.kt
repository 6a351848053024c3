package com.template.tmac.customApp.helpers

/**
 * A drawable of an exclusive theme preview: its resource name (exclusive_theme_N) and id.
 */
class ExclusiveThemeData(@JvmField val resourceName: String, @JvmField val resourceId: Int)
