// Stand-in for Flutter's embedding (not served here): the engine's message executor, platform
// views and plugins. No Dart code runs: the Dart side is played through
// getDartExecutor().getDartMessenger().
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewsController platformViewsController =
      new PlatformViewsController(dartExecutor.getBinaryMessenger());
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(context, dartExecutor.getBinaryMessenger());
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public void destroy() {
    plugins.removeAll();
    platformViewsController.detach();
  }
}
