/*
 * Wraps one row view and caches its exclusiveThemePreview ImageView so each bind skips the lookup.
 */
package com.template.tmac.customApp.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.template.tmac.launcher3.R;

class ViewHolderItem extends RecyclerView.ViewHolder {
    ImageView exclusiveThemePreview;

    public ViewHolderItem(@NonNull View itemView) {
        super(itemView);
        // Null if the layout lacks this id, and binding would then fail.
        exclusiveThemePreview = itemView.findViewById(R.id.exclusiveThemePreview);
    }
}
