/*
 * Shows a camera preview to Flutter as a platform view drawn on a TextureView, and drives one
 * UdtOwnCamera object from two sides. When the surface becomes available, the listener sets the
 * camera id from the creation params and starts the camera on that surface. When the surface is
 * destroyed or the view is disposed, the camera is released. A method channel lets Dart list
 * cameras, start the preview, switch camera, take a photo or release the camera. Each call goes to
 * the same camera object with the texture's current surface and size.
 */
package mx.com.galnorel.galnorel;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class UdtOwnCameraView implements PlatformView {
    private final TextureView textureView;
    private final UdtOwnCamera udtCamera;

    public UdtOwnCameraView(Activity activity, BinaryMessenger messenger, int id, Map<String, Object> params) {
        textureView = new TextureView(activity);
        udtCamera = new UdtOwnCamera(activity, textureView);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // If the map or the key is missing, the id falls back to "0". Any other value
                // becomes text through toString, so a number 1 becomes "1".
                String cameraId = params != null && params.containsKey("cameraId") ? params.get("cameraId").toString() : "0";
                udtCamera.configureCamera(cameraId);
                // The result callbacks do nothing, so Dart never hears how this automatic start
                // turned out.
                udtCamera.onSurfaceReady(surface, width, height, new MethodChannel.Result() {
                    @Override public void success(Object result) { }
                    @Override public void error(String errorCode, String errorMessage, Object errorDetails) { }
                    @Override public void notImplemented() { }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                udtCamera.release();
                // Returning true lets TextureView free the SurfaceTexture right away, so the
                // camera must stop using it before this returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });

        // The Dart side must open a channel with this exact name to reach this handler.
        MethodChannel channel = new MethodChannel(messenger, "flutter/udt_camera");
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "listCameras":
                    result.success(udtCamera.listCameras());
                    break;
                case "startPreview":
                    String startCameraId = call.argument("cameraId");
                    udtCamera.configureCamera(startCameraId);
                    // Surface and size are read when the call arrives, so they match the view's
                    // current layout.
                    udtCamera.onSurfaceReady(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight(), result);
                    break;
                case "switchCamera":
                    String switchCameraId = call.argument("cameraId");
                    udtCamera.switchCamera(switchCameraId, textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight(), result);
                    break;
                case "capturePhoto":
                    udtCamera.capturePhoto(result);
                    break;
                case "releaseCamera":
                    udtCamera.release();
                    // Answers with no value once release has returned.
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public void dispose() {
        udtCamera.release();
    }
}
