package www.galnorel.com.mx.helpers.utils

import android.text.TextPaint
import android.text.style.UnderlineSpan

/** Keeps a link's text without its underline. */
class NoUnderlineSpan : UnderlineSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
