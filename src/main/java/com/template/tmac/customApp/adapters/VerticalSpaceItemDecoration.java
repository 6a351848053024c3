/*
 * Item decoration whose only offset is a dp-converted bottom gap.
 */
package com.template.tmac.customApp.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import static com.template.tmac.customApp.ui.ThemeActivityKt.getDpToPx;

/**
 * Puts 10 dp of space below every row.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Set for every item, the last one included, so the list ends with the same gap.
        outRect.bottom = getDpToPx(10);
    }
}
