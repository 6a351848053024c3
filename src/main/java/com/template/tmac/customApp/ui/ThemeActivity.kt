package com.template.tmac.customApp.ui

import android.content.res.Resources

/**
 * Truncates toward zero, e.g. 300 px at density 2.0 gives 150 dp.
 */
fun getPxToDp(pxToDp: Int): Int {
    val dpToPx = (pxToDp / Resources.getSystem().displayMetrics.density).toInt()
    return dpToPx
}

/**
 * Truncates toward zero, e.g. 10 dp at density 1.5 gives 15 px.
 */
fun getDpToPx(dpToPx: Int): Int {
    val pxToDp = (dpToPx * Resources.getSystem().displayMetrics.density).toInt()
    return pxToDp
}
