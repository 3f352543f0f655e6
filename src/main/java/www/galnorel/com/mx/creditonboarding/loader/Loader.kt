package www.galnorel.com.mx.creditonboarding.loader

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

/**
 * The credit onboarding's loading overlay. The host activity registers its views; the steps show
 * and hide it. Callers run it on the UI thread.
 */
@SuppressLint("StaticFieldLeak")
object Loader {
    var loaderView: View? = null
        private set
    var message: TextView? = null
        private set
    var progress: View? = null
        private set

    fun setLoaderView(view: View?) {
        loaderView = view
    }

    fun setMessage(view: TextView?) {
        message = view
    }

    fun setProgress(view: View?) {
        progress = view
    }

    fun setLoaderMessage(text: String) {
        message?.text = text
    }

    fun show() {
        loaderView?.visibility = View.VISIBLE
        progress?.visibility = View.VISIBLE
    }

    fun hide() {
        loaderView?.visibility = View.GONE
    }
}
