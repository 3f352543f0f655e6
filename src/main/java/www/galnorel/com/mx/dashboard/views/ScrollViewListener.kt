/*
 * Callback for reporting a ScrollView's new and previous scroll offsets.
 */
package www.galnorel.com.mx.dashboard.views

import android.widget.ScrollView

interface ScrollViewListener {
    fun onScrollChanged(scrollview: ScrollView, x: Int, y: Int, oldX: Int, oldY: Int)
}
