/*
 * Forwards each activity's resume and pause to the Adjust SDK so it can track foreground sessions;
 * the other lifecycle callbacks do nothing.
 */
package www.galnorel.com.mx.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.adjust.sdk.Adjust

/**
 * Has no effect until passed to Application.registerActivityLifecycleCallbacks.
 */
class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * When one activity opens another, Android pauses the first before resuming the second, so
     * Adjust sees a pause and then a resume.
     */
    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }
}
