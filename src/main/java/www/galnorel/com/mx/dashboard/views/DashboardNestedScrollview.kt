/*
 * A NestedScrollView whose scrolling can be turned off at run time. While scrollable is false, it
 * neither takes touches from its children nor handles its own, so drags do not scroll it.
 */
package www.galnorel.com.mx.dashboard.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class DashboardNestedScrollview: NestedScrollView {
    private var scrollable: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves touch events with child views instead of claiming them for a
        // scroll.
        return if (scrollable) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollable) super.onTouchEvent(ev) else false
    }

    /**
     * Scrolling is on until this is called with false, and the change applies from the next touch
     * event.
     */
    fun setScrollingEnabled(enabled: Boolean) {
        scrollable = enabled
    }
}
