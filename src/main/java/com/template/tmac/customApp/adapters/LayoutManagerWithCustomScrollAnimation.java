/*
 * Vertical, non-reversed linear layout manager whose smooth scrolls run at a fixed, slower pace
 * set by a LinearSmoothScroller built on each call.
 */
package com.template.tmac.customApp.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LayoutManagerWithCustomScrollAnimation extends LinearLayoutManager {

    /**
     * Milliseconds to scroll one inch of screen; dividing by densityDpi turns it into milliseconds
     * per pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 300.0f;
    private Context mContext;

    public LayoutManagerWithCustomScrollAnimation(Context context) {
        super(context);

        mContext = context;

        setOrientation(LinearLayoutManager.VERTICAL);
        setReverseLayout(false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction lookup is delegated to the outer manager, so the scroller follows its
                // vertical, non-reversed layout.
                return LayoutManagerWithCustomScrollAnimation.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // At 480 dpi: 300 / 480 = 0.625 ms per pixel, so a 1000 px scroll takes about 625
                // ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        // The target must be set before startSmoothScroll hands the scroller to the RecyclerView.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
