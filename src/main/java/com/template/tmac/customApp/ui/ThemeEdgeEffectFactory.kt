/*
 * Tints a RecyclerView's overscroll glow with a color resource looked up by name from the theme
 * number, and gives every edge direction that same color.
 */
package com.template.tmac.customApp.ui

import android.widget.EdgeEffect

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

open class ThemeEdgeEffectFactory(private val theme: Int) : RecyclerView.EdgeEffectFactory() {

    protected override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        return EdgeEffect(view.context).apply {
            setColor(
                ContextCompat.getColor(
                    view.context,
                    view.context.resources.getIdentifier(
                        "edge_effect_color_$theme",
                        "color",
                        view.context.packageName
                    )
                )
            )
        }
    }
}
