// Stand-in for Flutter's embedding (not served here): the host activity. onCreate makes the
// engine, attaches it (its plugins and platform views) to this activity and calls
// configureFlutterEngine. The screen holds the Flutter view, which here shows only platform views.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout flutterView = new FrameLayout(this);
    setContentView(flutterView);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlatformViewsController().attach(this, flutterView);
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  /**
   * As in Flutter, registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant
   * when the app has that class.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    Class<?> registrant;
    try {
      registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
    } catch (ClassNotFoundException e) {
      return;
    }
    try {
      registrant.getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      Log.e("FlutterFragmentActivity", "GeneratedPluginRegistrant.registerWith failed", e);
    }
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (flutterEngine != null) flutterEngine.destroy();
  }
}
