/*
 * A text view that picks its typeface once, when it is constructed, from the device's default
 * language.
 */
package com.template.tmac.customApp.helpers

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.template.tmac.launcher3.R

import java.util.Locale

class FontTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        // Only the language code is compared, not the country. A locale change takes effect only
        // for views created after the change.
        if (listOf("ru", "hi", "ja", "tr").contains(Locale.getDefault().language))
            typeface = ResourcesCompat.getFont(context, R.font.caveat_medium)
        else
            typeface = ResourcesCompat.getFont(context, R.font.atlantis_hearth_free)
    }
}
