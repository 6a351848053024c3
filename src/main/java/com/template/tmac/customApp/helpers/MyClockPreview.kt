/*
 * An image view that the user can drag with a finger. It moves horizontally within the screen
 * width and vertically between two pixel borders. Callers must first call setWidthAndHeight and
 * setClockPreviewBoundaries. Until then all limits are zero, and every move is rejected.
 */
package com.template.tmac.customApp.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView

class MyClockPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private var widthPixels: Int = 0
    private var heightPixels: Int = 0
    private var delX = 0
    private var delY = 0
    private var clockHeaderBottomBorder=0
    private var clockFooterTopBorder=0

    fun setWidthAndHeight(context: Context){
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        widthPixels = metrics.widthPixels
        heightPixels =metrics.heightPixels
    }

    fun setClockPreviewBoundaries(clockHeaderBottomBorderInPx:Int,clockFooterTopBorderInPx:Int){
        clockHeaderBottomBorder = clockHeaderBottomBorderInPx
        clockFooterTopBorder = clockFooterTopBorderInPx
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        performClick()
        // ACTION_DOWN stores the offset from the raw touch point to the view's position.
        // ACTION_MOVE adds that offset back, so the view keeps its grip point. Example: x=100 and
        // rawX=150 give delX=-50. A move to rawX=300 puts x at 250.
        when (event.action and MotionEvent.ACTION_MASK) {

            MotionEvent.ACTION_DOWN ->{
                delX = (x - event.rawX).toInt()
                delY = (y - event.rawY).toInt()

                Log.e("TAG", x.toString() + " " + y.toString())
            }

            MotionEvent.ACTION_MOVE ->
            {
                // When a move would take the view out of bounds, it is skipped rather than
                // clamped, so the view stops short of the edge. Each axis is checked on its own.
                if (event.rawX + delX < widthPixels -width && event.rawX+delX>0)
                    x = (event.rawX + delX)
                // The top must stay below clockHeaderBottomBorder and the bottom above
                // clockFooterTopBorder.
                if (event.rawY + delY < clockFooterTopBorder -height && event.rawY + delY-clockHeaderBottomBorder>0)
                    y = (event.rawY + delY)
            }
        }
        invalidate()
        // Returning true consumes every event, including the ones after ACTION_DOWN.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
