/*
 * Tests the bill-scanning camera screen, which reads a provider's service number from text
 * recognised in camera frames and returns it to MainActivity. Before each test a back camera with
 * orientation 90 is registered. After each test the activity controller is torn down, which
 * releases the camera. scanner grants the camera permission, swaps in a detector that returns
 * fixed text blocks, and creates the preview surface. scan then feeds one frame and polls for the
 * launched activity. Other tests cover the permission dialogs, the overlay image chosen for each
 * provider, and each provider's number rule.
 */
package www.galnorel.com.mx

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.util.SparseArray
import android.view.SurfaceView
import android.widget.ImageView
import android.widget.ToggleButton
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.ScannedBlock
import com.google.android.gms.vision.text.TextBlock
import mx.com.galnorel.galnorel.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStartActivityIfNeeded::class])
class OCRActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so close can pause, stop and destroy the activity. open calls close first, so at most
     * one camera screen is alive.
     */
    private var controller: ActivityController<OCRActivity>? = null

    @Before fun backCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    }

    @After fun close() {
        // The safe calls make teardown do nothing when no controller was opened or a test already
        // destroyed it and cleared the field.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    private fun open(camFor: String): OCRActivity {
        // inputElement is handed back unchanged in the result intent, as the first test checks.
        val intent = Intent(app, OCRActivity::class.java).putExtra("camFor", camFor).putExtra("inputElement", "serviceNumber")
        close()
        controller = Robolectric.buildActivity(OCRActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun createSurface(activity: OCRActivity) {
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        // Calling surfaceCreated on every registered callback plays the part of the surface
        // appearing, which the camera preview needs. toList makes the loop run over a copy in case
        // a callback changes the set.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    /**
     * The cast is unchecked, and the field is looked up by name. Renaming customTextRecognizer,
     * cameraSource or camera in the activity breaks these tests.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** Opens the scanner for camFor, whose recogniser "sees" these blocks in the cropped frame. */
    private fun scanner(camFor: String, vararg blocks: String): OCRActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = open(camFor)
        val recognizer = field<Detector<TextBlock>>(activity, "customTextRecognizer")
        // Replacing the recogniser's private mDelegate makes every detect return the given strings
        // as blocks keyed 0, 1, 2 and so on, whatever the frame's pixels hold.
        recognizer.javaClass.getDeclaredField("mDelegate").apply { isAccessible = true }.set(recognizer, object : Detector<TextBlock>() {
            override fun detect(frame: Frame) = SparseArray<TextBlock>().apply { blocks.forEachIndexed { i, b -> put(i, ScannedBlock(b)) } }
        })
        createSurface(activity)
        return activity
    }

    /** Hands the camera one preview frame and returns the activity started with its result. */
    private fun scan(activity: OCRActivity): Intent? {
        val camera = field<Camera>(field<Any>(activity, "cameraSource"), "camera")
        val size = camera.parameters.previewSize
        // The buffer has the size of a YUV 4:2:0 (NV21) frame at the preview size: a 640x480
        // preview gives 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
        var started: Intent? = null
        // Polls every 20 ms for up to 10 s, idling the main looper each time so posted work runs.
        // null means no activity was started in that time.
        val end = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
        }
        return started
    }

    @Test
    fun recognisedNumberGoesBackToMainActivityAndTheFlashToggles() {
        // A flash is declared so the flashlight toggle has a flash to drive.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // Here the recogniser "sees" a bill's telephone line.
        val activity = scanner("Telmex", "Total a pagar 389.00", "(55) 1234 5678")

        val camera = field<Camera>(field<Any>(activity, "cameraSource"), "camera")
        assertTrue(shadowOf(camera).isPreviewing)
        // The display orientation of 90 matches the orientation registered for the back camera.
        assertEquals(90, shadowOf(camera).displayOrientation)
        // Torch and off are made supported modes, and the parameters are assigned back to the
        // camera so the toggle can choose between them.
        camera.parameters = camera.parameters.apply { shadowOf(this).setSupportedFlashModes("off", "torch") }
        activity.findViewById<ToggleButton>(R.id.flashlight).performClick()
        assertEquals("torch", camera.parameters.flashMode)
        activity.findViewById<ToggleButton>(R.id.flashlight).performClick()
        assertEquals("off", camera.parameters.flashMode)

        // Of the two recognised lines, only the parenthesised phone line fits the Telmex rule,
        // which gives 5512345678.
        val started = scan(activity)
        assertNotNull(started)
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertEquals("ocr", started.getStringExtra("purpose"))
        assertEquals("String", started.getStringExtra("FORMAT"))
        assertEquals("5512345678", started.getStringExtra("CONTENT"))
        assertEquals("serviceNumber", started.getStringExtra("inputElement"))

        // The activity is destroyed here, and the field cleared so close does not repeat it, so
        // the test can check that the camera was released.
        controller!!.pause().stop().destroy()
        controller = null
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun cellPlanScanReturnsTheNumber() {
        // For att the unparenthesised "55 1234 5678" is accepted and yields the ten digits.
        assertEquals("5512345678", scan(scanner("att", "55 1234 5678"))?.getStringExtra("CONTENT"))
    }

    @Test
    fun withoutThePermissionTheDialogsAskAgainOrLeave() {
        // No permission has been granted, so the screen requests CAMERA instead of opening the
        // camera. The request object is kept to compare with a later one.
        val activity = open("cfe")
        createSurface(activity)
        val firstRequest = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), firstRequest.requestedPermissions)

        // Denied: the notice, whose only button goes back to MainActivity.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val denied = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Permiso Denegado", shadowOf(denied).title)
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // After a denial the rationale comes first: "Si" asks again, "No ahora" shows the notice.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.checkAndAskForCamera()
        ShadowAlertDialog.getLatestAlertDialog().apply { assertEquals("Bill Details Scan", shadowOf(this).title) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A different request object shows that the rationale's Si button asked again.
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)
        activity.checkAndAskForCamera()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Permiso Denegado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Granted at last: the camera opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted before the result is delivered, so opening the camera succeeds
        // and its preview runs.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(shadowOf(field<Camera>(field<Any>(activity, "cameraSource"), "camera")).isPreviewing)
    }

    @Test
    fun eachProviderHasItsOverlayAndNumberRule() {
        val cfe = open("CFE")
        // Each provider's overlay is identified by the resource its drawable was created from.
        assertEquals(R.mipmap.cfe_bill_new, shadowOf(cfe.findViewById<ImageView>(R.id.imageView2).drawable).createdFromResId)
        val activity = open("megacable")
        assertEquals(R.mipmap.megacable_bill, shadowOf(activity.findViewById<ImageView>(R.id.imageView2).drawable).createdFromResId)

        // telmex: the area code in parentheses, 10 digits in all
        assertEquals("5512345678", activity.getTelmexCuenta("(55) 1234 5678"))
        // Without parentheses, or with only nine digits, the Telmex rule returns an empty string.
        assertEquals("", activity.getTelmexCuenta("55 1234 5678"))
        assertEquals("", activity.getTelmexCuenta("(55) 1234 567"))
        // cfe and sky: exactly 12 digits, spaces dropped
        assertEquals("123456789012", activity.getCFENumeroServicio("1234 5678 9012"))
        // Hyphens are not dropped under the CFE rule, so the same twelve digits written with
        // hyphens give an empty string.
        assertEquals("", activity.getCFENumeroServicio("1234-5678-9012"))
        assertEquals("123456789012", activity.getSkyNumeroServicio("123456789012"))
        // A plus sign makes the Sky rule fail, although the string is twelve characters long.
        assertEquals("", activity.getSkyNumeroServicio("+12345678901"))
        // megacable: 26 digits, of which characters 2 to 12 are the account
        assertEquals("3456789012", activity.getMegacableNumeroServicio("12" + "3456789012" + "34567890123456", 10))
        assertEquals("", activity.getMegacableNumeroServicio("1234567890", 10))
        // izzi: 8 to 10 digits, hyphens dropped; the others an exact length (dish 14)
        assertEquals("12345678", activity.getGenericNumeroServicio("1234-5678", 8, 10))
        // Seven digits fall below the minimum of 8, and eleven exceed the maximum of 10, so both
        // give "".
        assertEquals("", activity.getGenericNumeroServicio("1234567", 8, 10))
        assertEquals("", activity.getGenericNumeroServicio("12345678901", 8, 10))
        // With one length the count must be exact: 14 digits pass once the hyphens are dropped,
        // and 13 give "".
        assertEquals("12345678901234", activity.getGenericNumeroServicio("1234-5678-9012-34", 14))
        assertEquals("", activity.getGenericNumeroServicio("1234-5678-9012-3", 14))
    }
}
