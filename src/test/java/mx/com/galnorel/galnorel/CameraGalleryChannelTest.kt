/*
 * Robolectric tests for MainActivity's camera platform view, the flutter/udt_camera channel and
 * the gallery picker channel, driven through DartSide. Two shadows replace the camera hardware.
 * ShutterShadow makes each capture post a frame to its target surfaces and counts repeating
 * preview requests. JpegSensorShadow turns each image an ImageReader receives into a one-colour
 * JPEG, in a colour the test sets before each shot. Both tests compare files byte for byte with
 * JPEGs built by jpeg in the same colour. The camera test checks answers in a fixed order through
 * preview, capture, switching and release, and the gallery test feeds picked URIs back through the
 * activity-result path.
 */
package mx.com.galnorel.galnorel

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.util.Size
import android.view.TextureView
import android.view.ViewGroup
import io.flutter.embedding.engine.dart.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class CameraGalleryChannelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds and sets up a new MainActivity, so the camera test registers its cameras
     * before calling this.
     */
    private fun start(): Pair<MainActivity, DartSide> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to DartSide(activity.flutterEngine!!)
    }

    /**
     * Builds a 64x48 bitmap of one colour and compresses it as JPEG at quality 90.
     * JpegSensorShadow uses the same recipe, so captured photos and copied gallery files can be
     * compared with this byte for byte.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // Robolectric's ImageReader, which its camera fills
    @Config(shadows = [ShutterShadow::class, JpegSensorShadow::class])
    fun cameraViewPreviewsCapturesSwitchesAndReleases() {
        // Both cameras share one characteristics object that offers JPEG outputs of 1920x1080 and
        // 640x480.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21 /* BLOB: JPEG */, Size(1920, 1080)).addOutputSize(0x21, Size(640, 480)).build())
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics)
        cameras.addCamera("1", characteristics)
        val (activity, dart) = start()
        val camera = "flutter/udt_camera"
        // Creating platform view id 1 with cameraId "1" answers success with that id. The
        // TextureView is then found as the first child of the Flutter view.
        val create = mapOf("id" to 1, "viewType" to "udt/camera_view", "params" to mapOf("cameraId" to "1"))
        assertEquals(DartSide.Reply("success", 1), dart.call("flutter/platform_views", "create", create))
        val flutterView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val view = flutterView.getChildAt(0) as TextureView

        assertEquals(listOf("0", "1"), dart.call(camera, "listCameras")?.value)
        assertEquals("CAMERA_CLOSED", dart.call(camera, "capturePhoto")?.code)
        // startPreview fails because there is no texture yet, but it leaves camera "0" open, which
        // is why the next capture answers CAPTURE_FAILED and not CAMERA_CLOSED.
        assertEquals("TEXTURE_NULL", dart.call(camera, "startPreview", mapOf("cameraId" to "0"))?.code)
        // Camera "0" is open, with no preview session to capture from.
        assertEquals("CAPTURE_FAILED", dart.call(camera, "capturePhoto")?.code)
        // The screen hands the view its texture: the preview starts on camera "1" by itself.
        val texture = SurfaceTexture(false)
        view.setSurfaceTexture(texture)
        // The listener is called by hand with the texture and a 640x480 size, so that the view's
        // own callback starts the preview on the camera it was created with.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
        // One repeating request means the preview session is running.
        assertTrue(dart.awaitUntil { ShutterShadow.previews == 1 })
        JpegSensorShadow.color = Color.RED
        // With the sensor set to red, the capture answers a file path whose bytes equal
        // jpeg(Color.RED).
        val shot = dart.call(camera, "capturePhoto")!!
        assertEquals(shot.toString(), "success", shot.kind)
        val photo = File(shot.value as String)
        assertArrayEquals(jpeg(Color.RED), photo.readBytes())
        // A second tap before the first photo arrives: the first call is answered, not dropped.
        ShutterShadow.held = true
        val tapped = dart.send(camera, "capturePhoto")
        val waiting = dart.send(camera, "capturePhoto")
        assertTrue(dart.awaitUntil { tapped.isNotEmpty() })
        // The first pending tap is answered CAPTURE_FAILED, while the second stays unanswered
        // until the camera is released.
        assertEquals("CAPTURE_FAILED", tapped.single().code)
        ShutterShadow.held = false

        assertEquals(DartSide.Reply("success", null), dart.call(camera, "switchCamera", mapOf("cameraId" to "0")))
        // Switching releases the camera: the capture still waiting for its image is answered.
        assertTrue(dart.awaitUntil { waiting.isNotEmpty() })
        assertEquals("CAMERA_CLOSED", waiting.single().code)
        // The counter adds up every setRepeatingRequest across the whole test, for both cameras,
        // so this total depends on all the calls made before it.
        assertTrue(dart.awaitUntil { ShutterShadow.previews == 5 }) // capturePhoto restarts the preview too
        JpegSensorShadow.color = Color.BLUE
        // The second shot must land at a new path, and its file must hold blue bytes.
        val second = dart.call(camera, "capturePhoto")!!.value as String
        assertNotEquals(photo.path, second)
        assertArrayEquals(jpeg(Color.BLUE), File(second).readBytes())

        // After release, a capture answers CAMERA_CLOSED again, an unknown method answers
        // notImplemented, and disposing view 1 leaves the Flutter view with no children.
        assertEquals(DartSide.Reply("success", null), dart.call(camera, "releaseCamera"))
        assertEquals("CAMERA_CLOSED", dart.call(camera, "capturePhoto")?.code)
        assertEquals("notImplemented", dart.call(camera, "zoom")?.kind)
        assertEquals(DartSide.Reply("success", null), dart.call("flutter/platform_views", "dispose", mapOf("id" to 1)))
        assertEquals(0, flutterView.childCount)
    }

    @Test
    fun galleryCopiesPickedImagesAndLooksForFaces() {
        val (activity, dart) = start()
        val gallery = "flutter/udt_gallery_picker"
        val picked = listOf(Uri.parse("content://media/picker/1"), Uri.parse("content://media/picker/2"))
        // Each URI gets its own grey (Color.GRAY + i), so every copy can be matched with its
        // source by index.
        picked.forEachIndexed { i, uri -> shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg(Color.GRAY + i))) }

        val replies = dart.send(gallery, "pickImages")
        // The picker is launched with ACTION_PICK_IMAGES. The result carries both URIs as
        // ClipData, and the reply lists one copied file per URI, in the same order.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        })
        dart.awaitUntil { replies.isNotEmpty() }
        val paths = replies.single().value as List<*>
        assertEquals(2, paths.size)
        paths.forEachIndexed { i, path -> assertArrayEquals(jpeg(Color.GRAY + i), File(path as String).readBytes()) }

        // A cancelled pick answers success with an empty list, not an error.
        val cancelled = dart.send(gallery, "pickImages")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        dart.awaitUntil { cancelled.isNotEmpty() }
        assertEquals(DartSide.Reply("success", emptyList<String>()), cancelled.single())

        // The solid grey image has no face, so the answer is false. A missing path argument
        // answers NO_PATH, and a file that does not exist answers INVALID_IMAGE.
        assertEquals(DartSide.Reply("success", false), dart.call(gallery, "detectHasFace", mapOf("path" to paths[0])))
        assertEquals("NO_PATH", dart.call(gallery, "detectHasFace", emptyMap<String, Any>())?.code)
        assertEquals("INVALID_IMAGE", dart.call(gallery, "detectHasFace", mapOf("path" to "/no/such.jpg"))?.code)
        assertEquals("notImplemented", dart.call(gallery, "pickVideos")?.kind)
    }
}

/** The camera's shutter: a request posts a frame to each surface it targets; previews are counted. */
@Implements(CameraCaptureSessionImpl::class)
class ShutterShadow : ShadowCameraCaptureSessionImpl() {
    /**
     * Companion fields, so the test can read and set them without a reference to the session
     * object that Robolectric creates.
     */
    companion object {
        @Volatile var previews = 0
        /** A slow sensor: while held, no frame arrives. */
        @Volatile var held = false
    }

    /**
     * Keeps Robolectric's own repeating-request behaviour and only adds to the count.
     */
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        super.setRepeatingRequest(request, callback, handler).also { previews++ }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Posting a canvas to each target surface is what gives an ImageReader target its frame;
        // while held, nothing is posted. The returned 1 is the sequence id.
        if (!held) for (surface in request.targets) surface.unlockCanvasAndPost(surface.lockCanvas(null))
        return 1
    }
}

/** The camera's sensor: each still it hands to an ImageReader is a JPEG of one colour. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class JpegSensorShadow : ShadowImageReader.ShadowSurfaceImage() {
    companion object {
        /**
         * Shared by every image and never reset here, so the test sets it before each shot.
         */
        var color = Color.BLACK
    }

    /**
     * Every image reports JPEG, which matches the JPEG outputs offered in the camera
     * characteristics.
     */
    @Implementation
    override fun getFormat() = ImageFormat.JPEG

    /**
     * The shadowed SurfaceImage itself, needed as the outer instance when the plane constructor is
     * called.
     */
    @RealObject
    lateinit var image: Any

    /**
     * Replaces native plane creation. Through reflection on the hidden inner SurfacePlane class,
     * it builds one plane that wraps a fresh JPEG in the current colour, passing 0 for both int
     * arguments. It returns the plane in a one-element array of that class, whatever numPlanes
     * asks for.
     */
    @Implementation
    fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        val bytes = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val plane = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
            .apply { isAccessible = true }.newInstance(image, 0, 0, ByteBuffer.wrap(bytes))
        return java.lang.reflect.Array.newInstance(planeClass, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }
}
