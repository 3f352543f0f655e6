/*
 * Exposes a Flutter method channel that lets Dart pick several images from the system photo picker
 * and check a saved image for a face. A pick stores its Result and launches the picker. The picker
 * callback then copies each chosen URI into the app cache on a single background thread and
 * answers with the list of file paths on the main thread. Face detection decodes the file at
 * reduced size on the same executor and answers true or false. Only one pick may be outstanding at
 * a time.
 */
package mx.com.galnorel.galnorel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdtGalleryPicker {

    /**
     * Dart must use this exact channel name; both method names are dispatched under it.
     */
    private static final String CHANNEL = "flutter/udt_gallery_picker";

    private final ComponentActivity activity;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMediaLauncher;
    /**
     * Result of the pick in progress. It is non-null from pickImages until the copy job answers
     * it, and while set it causes a second pick to be rejected.
     */
    private MethodChannel.Result pendingResult;

    /**
     * One worker thread, so URI copies and face checks run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UdtGalleryPicker(ComponentActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        // AndroidX requires registerForActivityResult before the activity is started, so this
        // object must be constructed early in the activity's life.
        initLauncher();

        MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler((call, result) -> {
            if ("pickImages".equals(call.method)) {
                pickImages(result);
            } else if ("detectHasFace".equals(call.method)) {
                String path = call.argument("path");
                if (path != null) {
                    detectHasFace(path, result);
                } else {
                    result.error("NO_PATH", "No image path provided", null);
                }
            } else {
                result.notImplemented();
            }
        });
    }

    private void initLauncher() {
        ActivityResultContracts.PickMultipleVisualMedia contract =
                new ActivityResultContracts.PickMultipleVisualMedia();

        // Runs on the main thread when the picker closes; an empty URI list is answered with an
        // empty path list.
        pickMultipleMediaLauncher = activity.registerForActivityResult(contract, uris -> {
            if (pendingResult != null) {
                executor.execute(() -> {
                    List<String> resultPaths = new ArrayList<>();

                    for (Uri uri : uris) {
                        // A URI that fails to copy is logged and skipped, so the answer can hold
                        // fewer paths than were picked.
                        try {
                            String filePath = copyUriToFile(uri);
                            if (filePath != null) {
                                resultPaths.add(filePath);
                            }
                        } catch (Exception e) {
                            Log.e("UdtGalleryPicker", "Failed to copy file from URI", e);
                        }
                    }

                    // The Result is answered and cleared on the main thread, which lets pickImages
                    // accept a new request.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        pendingResult.success(resultPaths);
                        pendingResult = null;
                    });
                });
            }
        });
    }

    private void pickImages(MethodChannel.Result result) {
        if (pendingResult != null) {
            result.error("ALREADY_ACTIVE", "A pick is already in progress", null);
            return;
        }
        this.pendingResult = result;
        // Restricts the picker to still images.
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();

        pickMultipleMediaLauncher.launch(request);
    }

    private String copyUriToFile(Uri uri) throws Exception {
        File dir = activity.getCacheDir();
        // A unique name per copy, so copies made in the same millisecond do not overwrite each other.
        File file = File.createTempFile("image_", ".jpg", dir);

        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            // With no stream to read, this URI yields null and the caller leaves it out of the
            // path list.
            if (in == null) return null;

            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }

        return file.getAbsolutePath();
    }

    // Detects on a background thread whether the image contains at least one face
    private void detectHasFace(String path, MethodChannel.Result result) {
        executor.execute(() -> {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            result.error("INVALID_IMAGE", "File not found", null)
                    );
                    return;
                }

                InputStream is = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to about
                // 2000x1500, a quarter of the pixels. RGB_565 is the format FaceDetector accepts.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();

                if (bitmap == null) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            result.error("INVALID_IMAGE", "Could not decode image", null)
                    );
                    return;
                }

                Bitmap rgbBitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
                // FaceDetector needs an even width, so an odd last column is left out.
                if (rgbBitmap.getWidth() % 2 != 0) {
                    rgbBitmap = Bitmap.createBitmap(rgbBitmap, 0, 0, rgbBitmap.getWidth() - 1, rgbBitmap.getHeight());
                }

                // At most one face is searched for, so found is 0 or 1 and a single face is enough
                // for true.
                FaceDetector faceDetector = new FaceDetector(rgbBitmap.getWidth(), rgbBitmap.getHeight(), 1);
                FaceDetector.Face[] faces = new FaceDetector.Face[1];
                int found = faceDetector.findFaces(rgbBitmap, faces);

                boolean hasFace = found > 0;

                new Handler(Looper.getMainLooper()).post(() -> result.success(hasFace));
            } catch (Exception e) {
                // Any failure in reading, decoding or detection is returned as DETECT_ERROR with
                // the exception message.
                new Handler(Looper.getMainLooper()).post(() ->
                        result.error("DETECT_ERROR", e.getMessage(), null)
                );
            }
        });
    }
}
