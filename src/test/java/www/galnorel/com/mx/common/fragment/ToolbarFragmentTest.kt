/*
 * Checks that ToolbarFragment's static mode picks which icons it shows and that its return button
 * finishes the host activity. A Robolectric shadow records the static lifecycle calls made to the
 * Adjust SDK. This is used to check that even a plain AppCompatActivity reports resume and pause.
 */
package www.galnorel.com.mx.common.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.adjust.sdk.Adjust
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import www.galnorel.com.mx.R

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToolbarFragmentTest.RecordingAdjust::class], instrumentedPackages = ["com.adjust.sdk"])
class ToolbarFragmentTest {

    /** Records the lifecycle calls the app hands to Adjust. */
    @Implements(Adjust::class)
    class RecordingAdjust {
        companion object {
            /**
             * This list sits in a companion object, so it lives across tests, and the test that
             * reads it clears it first.
             */
            val calls = mutableListOf<String>()
            @JvmStatic @Implementation fun onResume() { calls.add("resume") }
            @JvmStatic @Implementation fun onPause() { calls.add("pause") }
        }
    }

    private fun show(mode: Int): Pair<AppCompatActivity, ToolbarFragment> {
        // The mode is a static field read by the fragment, so it has to be set before the fragment
        // is fetched and attached.
        ToolbarFragment.close_or_chat = mode
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val toolbar = ToolbarFragment.instance
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, toolbar).commitNow()
        return activity to toolbar
    }

    @Test
    fun iconModesAndBack() {
        val (closeActivity, close) = show(ToolbarFragment.ONLY_CLOSE_ICON)
        assertEquals(View.VISIBLE, close.icon!!.visibility)
        close.view!!.findViewById<View>(R.id.return_button).performClick()
        assertTrue(closeActivity.isFinishing)

        val (_, chatOnly) = show(ToolbarFragment.ONLY_CHAT_ICON)
        // Chat-only mode hides the close icon as INVISIBLE rather than GONE, so the icon keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, chatOnly.icon!!.visibility)
        assertEquals(View.VISIBLE, chatOnly.iconChat!!.visibility)
    }

    @Test
    fun everyActivityReportsPauseAndResumeToAdjust() {
        RecordingAdjust.calls.clear()
        // setup() resumes the activity and pause() then pauses it, so exactly one resume followed
        // by one pause is expected. The activity class has no app code of its own.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().pause()
        assertEquals(listOf("resume", "pause"), RecordingAdjust.calls)
    }
}
