/*
 * Drives one camera2 device that shows a preview on a TextureView and saves still JPEG captures to
 * the app cache, answering Flutter method calls. The caller sets an id with configureCamera, then
 * onSurfaceReady opens the device. The open callback builds the preview session, and the call is
 * answered once the repeating preview request is running. capturePhoto stores its Result and sends
 * one still request to an ImageReader, whose listener writes the file and answers with its path.
 * Camera callbacks run on a private HandlerThread, results are posted to the main looper, and
 * release tears down the session, device, reader and thread.
 */
package mx.com.galnorel.galnorel;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UdtOwnCamera {

    private static final String TAG = "UdtOwnCamera";

    private final CameraManager cameraManager;
    /**
     * Set only in onConfigured, and by then the open call has been answered; onError and
     * capturePhoto both test it for null.
     */
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private final TextureView textureView;
    /**
     * Handler of the camera thread on which the device, session and reader callbacks run; it is
     * null while no thread exists.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private ImageReader imageReader;
    private String currentCameraId;
    /**
     * Kept so capturePhoto can restart the preview after a still capture.
     */
    private CaptureRequest.Builder previewBuilder;

    /**
     * Result of the one capture waiting for its JPEG; cleared whenever it is answered, by the
     * listener, a failed capture, a newer capture or release.
     */
    private MethodChannel.Result pendingResultForCapture;

    /**
     * Set and cleared by the device callbacks on the camera thread, together with cameraDevice.
     */
    private boolean isCameraOpen = false;

    public UdtOwnCamera(Activity activity, TextureView textureView) {
        this.textureView = textureView;
        cameraManager = (CameraManager) activity.getSystemService(Activity.CAMERA_SERVICE);
    }

    public List<String> listCameras() {
        List<String> cameras = new ArrayList<>();
        try {
            // On CameraAccessException the stack trace is printed and an empty list is returned.
            Collections.addAll(cameras, cameraManager.getCameraIdList());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return cameras;
    }

    /**
     * Must come before onSurfaceReady, because openCamera and createPreviewSession read
     * currentCameraId.
     */
    public void configureCamera(@NonNull String cameraId) {
        currentCameraId = cameraId;
        startBackgroundThread();
    }

    public void onSurfaceReady(SurfaceTexture surface, int width, int height,
                               MethodChannel.Result result) {
        // The result is answered later, from the open and preview callbacks, not on return.
        openCamera(result);
    }

    private String saveImageTemporarily(byte[] data) throws IOException {
        // createTempFile gives each capture its own name in the cache dir, so one capture does not
        // overwrite another.
        File tempFile = File.createTempFile("captured_", ".jpg", textureView.getContext().getCacheDir());
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(data);
        }
        return tempFile.getAbsolutePath();
    }

    private void openCamera(MethodChannel.Result result) {
        try {
            release();
            // release() also stops the camera thread that configureCamera started; the callbacks
            // below run on it.
            startBackgroundThread();

            // The outcome arrives in these callbacks on backgroundHandler; onOpened goes on to
            // build the preview, which answers result.
            cameraManager.openCamera(currentCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    isCameraOpen = true;
                    cameraDevice = camera;
                    createPreviewSession(result);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    isCameraOpen = false;
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    isCameraOpen = false;
                    camera.close();
                    cameraDevice = null;
                    // Once the preview session is set, the call has already been answered.
                    if (captureSession == null) {
                        postResultError(result, "CAMERA_OPEN_FAILED", "Failed to open camera");
                    }
                }
            }, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            // A missing camera permission surfaces as SecurityException and is reported like an
            // access error.
            postResultError(result, "CAMERA_ACCESS", e.getMessage());
        }
    }

    private void createPreviewSession(MethodChannel.Result result) {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                postResultError(result, "TEXTURE_NULL", "SurfaceTexture is null");
                return;
            }

            // The size comes from the JPEG output list and is reused for the preview buffer, so
            // preview and capture share one size.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(currentCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size jpegSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), 1280, 720);
            previewSize = jpegSize;

            // The device can be closed by onError or release after onOpened, so it is checked
            // before requests are built.
            if (cameraDevice == null || !isCameraOpen) {
                postResultError(result, "CAMERA_CLOSED", "CameraDevice is null or closed");
                return;
            }

            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            previewBuilder.addTarget(previewSurface);

            // With maxImages 2, one image can be held while the next arrives; acquireLatestImage
            // returns the newest one.
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                    ImageFormat.JPEG, 2);
            // Only still-capture requests target this reader's surface, so images here come from
            // capturePhoto; the listener runs on the camera thread.
            imageReader.setOnImageAvailableListener(reader -> {
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    if (image == null) return;

                    // A JPEG Image carries the whole compressed file in its single plane, so the
                    // remaining bytes are the file content.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    // The file is written whether or not a Result is waiting; only a waiting one
                    // is answered with the path.
                    String filePath = saveImageTemporarily(bytes);
                    if (pendingResultForCapture != null) {
                        postResultSuccess(pendingResultForCapture, filePath);
                        pendingResultForCapture = null;
                    }
                } catch (Exception e) {
                    if (pendingResultForCapture != null) {
                        postResultError(pendingResultForCapture, "IMAGE_ERROR", e.getMessage());
                        pendingResultForCapture = null;
                    }
                } finally {
                    // Closing the image gives its slot back to the reader; otherwise the two slots
                    // stay taken.
                    if (image != null) image.close();
                }
            }, backgroundHandler);

            // Every surface a request may target must be listed when the session is created, so
            // both the preview and the reader go in here.
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The session can finish configuring after release() has cleared the device.
                    // In that case no preview is started and the call gets an error.
                    if (cameraDevice == null) {
                        Log.w(TAG, "onConfigured: cameraDevice is null, aborting");
                        postResultError(result, "CAMERA_CLOSED", "CameraDevice is null or closed");
                        return;
                    }

                    try {
                        captureSession = session;
                        // A fresh builder with only the preview target starts the preview here;
                        // previewBuilder is the one capturePhoto uses to restart it.
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(previewSurface);

                        // safe check to avoid sending requests on already closed session
                        if (!captureSessionIsClosed(captureSession)) {
                            captureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            // A null success value tells Dart the preview is running.
                            postResultSuccess(result, null);
                        } else {
                            Log.w(TAG, "onConfigured: session already closed, skipping repeating request");
                            postResultError(result, "CONFIGURE_FAILED", "Preview session already closed");
                        }
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, "Tried to configure a closed session: " + ise.getMessage());
                        postResultError(result, "CONFIGURE_FAILED", ise.getMessage());
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "Camera access error onConfigured", e);
                        postResultError(result, "PREVIEW_ERROR", e.getMessage());
                    }
                }

                // helper to check if session is closed
                private boolean captureSessionIsClosed(CameraCaptureSession session) {
                    // Treats an IllegalStateException from getDevice as a closed session and a
                    // normal return as open.
                    try {
                        session.getDevice();
                        return false;
                    } catch (IllegalStateException e) {
                        return true;
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // Only the call is answered; the open device is closed later by release or the
                    // next openCamera.
                    postResultError(result, "CONFIGURE_FAILED", "Preview session config failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            postResultError(result, "PREVIEW_ERROR", e.getMessage());
        }
    }

    public void capturePhoto(MethodChannel.Result result) {
        try {
            if (cameraDevice == null || !isCameraOpen) {
                postResultError(result, "CAMERA_CLOSED", "CameraDevice is null or closed");
                return;
            }
            // The device opens before its preview session is configured.
            if (captureSession == null) {
                postResultError(result, "CAPTURE_FAILED", "Preview session is not configured");
                return;
            }

            // A capture still waiting for its image is answered with an error, not dropped.
            if (pendingResultForCapture != null) {
                postResultError(pendingResultForCapture, "CAPTURE_FAILED", "Superseded by a new capture");
            }
            this.pendingResultForCapture = result;

            // The still request targets only the reader's surface; its image reaches the listener,
            // which answers pendingResultForCapture, so nothing is answered here on success.
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            // The preview's repeating request is stopped for the single still request and
            // restarted right after with previewBuilder; these calls only queue work, so the image
            // arrives later.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {}, backgroundHandler);

            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // This call's Result was already stored as pending, so it is answered here and then
            // cleared, which keeps release from answering it a second time.
            postResultError(result, "CAPTURE_FAILED", e.getMessage());
            pendingResultForCapture = null;
        }
    }

    /**
     * Does a full release, then runs the normal configure and open sequence for the new id; result
     * is answered as for onSurfaceReady.
     */
    public void switchCamera(String cameraId, SurfaceTexture surface, int width, int height,
                             MethodChannel.Result result) {
        release();
        configureCamera(cameraId);
        onSurfaceReady(surface, width, height, result);
    }

    public void release() {
        try {
            // Closed in the order session, device, reader, and each field is nulled, so a second
            // release skips what is already gone.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            // No image comes after the reader is closed, so a waiting capture is answered here.
            if (pendingResultForCapture != null) {
                postResultError(pendingResultForCapture, "CAMERA_CLOSED", "Camera released before the image arrived");
                pendingResultForCapture = null;
            }
            // The thread goes last, after every camera object that posts to it has been closed.
            stopBackgroundThread();
        } catch (Exception ignored) {}
    }

    private void startBackgroundThread() {
        // Any earlier thread is stopped first, so at most one camera thread exists.
        stopBackgroundThread();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages already queued run, and join waits for the thread to end
            // before the fields are cleared.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException ignored) {}
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Flutter Results are answered on the platform thread, so this helper and postResultError post
     * to the main looper instead of calling result directly.
     */
    private void postResultSuccess(MethodChannel.Result result, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> result.success(value));
    }

    private void postResultError(MethodChannel.Result result, String code, String message) {
        new Handler(Looper.getMainLooper()).post(() -> result.error(code, message, null));
    }

    /**
     * Returns the smallest-area size that is at least width by height. For example, from 640x480,
     * 1280x720 and 1920x1080 with a 1280x720 request, two sizes qualify and 1280x720 (921600
     * pixels) wins. If none qualifies, the first listed size is used; a null or empty list gives
     * the requested size itself.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        if (choices == null || choices.length == 0) return new Size(width, height);
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, Comparator.comparingLong(s -> s.getWidth() * s.getHeight()));
        } else {
            return choices[0];
        }
    }
}
