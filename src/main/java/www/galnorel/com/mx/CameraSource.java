/*
 * Streams camera preview frames into a detector. The Builder fills one private instance with
 * requested settings. start opens the camera, applies the supported size, rate and modes closest
 * to the request, sets the rotation, and installs a preview callback that only stores the latest
 * frame. It then launches a worker thread that runs processFrames. frameLock guards the state
 * shared between the callback, the worker and stop, while start, stop and setFlashMode lock the
 * instance. Callers build, start with a ready surface holder, and end with stop or release.
 */
package www.galnorel.com.mx;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens an android.hardware.Camera on a preview surface and hands its preview frames (NV21) to a
 * vision Detector on a background thread. Frames that arrive while the detector is still busy are
 * dropped, so only the newest one is processed.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * These defaults apply when the Builder leaves them unchanged. start only asks for the closest
     * supported size and rate, so the real preview may differ.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    /**
     * These stay null unless set, and a null mode is never applied to the camera.
     */
    private String focusMode;
    private String flashMode;

    /**
     * start sets this once the camera opens and stop clears it. start returns early while it is
     * set.
     */
    private Camera camera;
    /**
     * These hold the preview size the camera actually accepted and the rotation from setRotation.
     * The frame thread reads them to describe every frame.
     */
    private int previewWidth;
    private int previewHeight;
    private int rotation;

    /**
     * This guards active, pendingFrame and frameId and is the monitor the frame thread waits on.
     * The preview callback and stop notify through it.
     */
    private final Object frameLock = new Object();
    private Thread processingThread;
    private boolean active;
    /**
     * This holds only the newest frame not yet taken. A new frame overwrites one the detector has
     * not reached, which is how frames that arrive while it is busy are dropped.
     */
    private byte[] pendingFrame;
    /**
     * Counts frames actually handed over, starting at 0, so dropped frames leave no gaps in the
     * ids.
     */
    private int frameId;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Each setter writes straight into the one CameraSource made in the constructor, and build
     * returns that same object, so setters called after build still change it.
     */
    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera facing the requested way, shows its preview on the holder's surface and
     * starts handing frames to the detector. A second call while running does nothing.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        // Takes the first camera whose facing matches. A result of -1 means none, and it is
        // reported as an IOException so callers handle it like an open failure.
        int cameraId = findCameraId();
        if (cameraId < 0) {
            throw new IOException("No camera facing " + facing);
        }
        // Camera.open reports a camera it cannot open with a RuntimeException. Wrapping it keeps
        // IOException as the only checked failure of start.
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // NV21 is the format processFrames tells the detector the bytes are in, so it is set
        // explicitly.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (isSupported(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        // The size is read back after setParameters so the frames are described with the size the
        // camera reports. The requested size is only a fallback when none is reported.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize != null ? previewSize.width : requestedWidth;
        previewHeight = previewSize != null ? previewSize.height : requestedHeight;
        setRotation(cameraId);

        camera.setPreviewDisplay(holder);
        // The callback only stores the frame and wakes the worker, so detection stays off the
        // camera's callback thread.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera ignored) {
                synchronized (frameLock) {
                    pendingFrame = data;
                    frameLock.notifyAll();
                }
            }
        });
        // active is set under frameLock before the worker starts, so the worker's first check sees
        // true instead of exiting at once.
        synchronized (frameLock) {
            active = true;
        }
        processingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processFrames();
            }
        }, TAG);
        processingThread.start();
        // Frames that arrive before the worker reaches its wait are not lost, because the callback
        // leaves the latest one in pendingFrame.
        camera.startPreview();
        return this;
    }

    /** Stops the preview and the frame thread and closes the camera; it may be started again. */
    public synchronized void stop() {
        // Clearing active and notifying wakes the waiting worker so its loop returns. join then
        // waits for any detector call in progress before the camera is released.
        synchronized (frameLock) {
            active = false;
            pendingFrame = null;
            frameLock.notifyAll();
        }
        if (processingThread != null) {
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                // This restores the interrupt flag. The camera is still closed below even if the
                // join was cut short.
                Thread.currentThread().interrupt();
            }
            processingThread = null;
        }
        if (camera != null) {
            camera.stopPreview();
            // The callback is removed before release, so no more frames reach pendingFrame.
            camera.setPreviewCallback(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.e(TAG, "Could not clear the preview display", e);
            }
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the detector; the source is not used afterwards. */
    public void release() {
        // stop runs first, so the worker can no longer call the detector once the detector is
        // released.
        stop();
        detector.release();
    }

    /** Takes effect at once on a running camera and is kept for the next start. */
    public synchronized void setFlashMode(String mode) {
        // The mode is stored even when it is unsupported or no camera is open, so start tries it
        // again on the next open.
        flashMode = mode;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (isSupported(parameters.getSupportedFlashModes(), mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private void processFrames() {
        while (true) {
            byte[] data;
            int id;
            synchronized (frameLock) {
                // The worker waits while running with nothing pending. Both the callback and stop
                // notify it, and an interrupt ends the thread.
                while (active && pendingFrame == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // After stop, a frame still pending is not processed.
                if (!active) {
                    return;
                }
                data = pendingFrame;
                pendingFrame = null;
                id = frameId++;
            }
            // Every frame carries the preview size and rotation recorded by the last start.
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), previewWidth, previewHeight, ImageFormat.NV21)
                    .setId(id)
                    .setTimestampMillis(System.currentTimeMillis())
                    .setRotation(rotation)
                    .build();
            try {
                detector.receiveFrame(frame);
            } catch (RuntimeException e) {
                Log.e(TAG, "The detector failed on frame " + id, e);
            }
        }
    }

    private int findCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /** Turns the preview upright for the display and records the frames' rotation in quarter turns. */
    private void setRotation(int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        // Example: a front camera with orientation 270 at ROTATION_0 gives angle 270, so rotation
        // is 3 and displayAngle is 90 to undo the mirror. A back camera with orientation 90 at
        // ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }

    /**
     * Each size is scored by its summed width and height distance from the request. With 1024x768
     * requested, 960x720 scores 64+48=112 and beats 1280x720 at 256+48=304. A tie keeps the
     * earlier size, and a null list returns null, so start keeps the camera's size.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The supported range whose ends lie closest to the requested rate (ranges are in fps * 1000). */
    private int[] closestFpsRange(List<int[]> ranges) {
        // With 30 fps the target is 30000. A range of [15000, 30000] scores 15000, while [30000,
        // 30000] scores 0 and wins. A null list returns null, and start then leaves the rate
        // unchanged.
        int target = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges == null) {
            return null;
        }
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * A null mode, or a camera that reports no list of modes, means the setting is skipped rather
     * than sent to the camera.
     */
    private static boolean isSupported(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }
}
