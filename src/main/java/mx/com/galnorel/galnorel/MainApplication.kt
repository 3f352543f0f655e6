package mx.com.galnorel.galnorel

import android.app.Application
import www.galnorel.com.mx.helpers.AdjustLifecycleCallbacks

/**
 * The app's Application: every activity reports its pause and resume to Adjust.
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }
}
