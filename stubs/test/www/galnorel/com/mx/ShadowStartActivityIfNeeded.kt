package www.galnorel.com.mx

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity

/**
 * Robolectric's system service answers startActivityIfNeeded without recording the intent; this
 * shadow starts it the usual way, so a test reads it with nextStartedActivity.
 */
@Implements(Activity::class)
class ShadowStartActivityIfNeeded : ShadowActivity() {
    @RealObject private lateinit var activity: Activity

    @Implementation
    protected fun startActivityIfNeeded(intent: Intent, requestCode: Int, options: Bundle?): Boolean {
        activity.startActivityForResult(intent, requestCode, options)
        return true
    }
}
