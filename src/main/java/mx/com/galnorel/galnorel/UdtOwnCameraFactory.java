/*
 * Builds one UdtOwnCameraView for each platform view the Flutter side creates. Every view gets the
 * same activity and messenger that were passed to the constructor.
 */
package mx.com.galnorel.galnorel;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/** Makes the "udt/camera_view" platform views; the creation params arrive as a map. */
public class UdtOwnCameraFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Activity activity;

    public UdtOwnCameraFactory(BinaryMessenger messenger, Activity activity) {
        // StandardMessageCodec decodes the creation params before create receives them.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The view gets the activity, not the context passed in. Args that are not a map fail the
        // cast with a ClassCastException, while null passes through as a null map.
        return new UdtOwnCameraView(activity, messenger, viewId, (Map<String, Object>) args);
    }
}
