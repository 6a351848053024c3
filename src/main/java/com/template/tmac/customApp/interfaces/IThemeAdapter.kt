/*
 * Callback that reports a clicked theme list item by its position.
 */
package com.template.tmac.customApp.interfaces

interface IThemeAdapter {
    fun onThemeAdapterItemClicked(position: Int)
}
