// Stand-in for Flutter's embedding (not served here). As in Flutter, the Dart side creates and
// disposes platform views on the channel "flutter/platform_views": "create" {id, viewType, params}
// and "dispose" {id}. A created view is added to the host activity's Flutter view.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ViewGroup;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class PlatformViewsController {
  private final PlatformViewRegistry registry = new PlatformViewRegistry();
  private final SparseArray<PlatformView> views = new SparseArray<>();
  private Activity activity;
  private ViewGroup flutterView;

  public PlatformViewsController(BinaryMessenger messenger) {
    new MethodChannel(messenger, "flutter/platform_views")
        .setMethodCallHandler(
            (call, result) -> {
              Integer id = call.argument("id");
              if ("create".equals(call.method)) {
                PlatformViewFactory factory = registry.factories.get(call.<String>argument("viewType"));
                if (factory == null || activity == null || id == null || views.get(id) != null) {
                  result.error("error", "Cannot create platform view " + call.arguments, null);
                  return;
                }
                PlatformView view = factory.create(activity, id, call.argument("params"));
                views.put(id, view);
                if (flutterView != null) {
                  flutterView.addView(
                      view.getView(),
                      new ViewGroup.LayoutParams(
                          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                result.success(id);
              } else if ("dispose".equals(call.method)) {
                PlatformView view = id == null ? null : views.get(id);
                if (view == null) {
                  result.error("error", "No platform view " + id, null);
                  return;
                }
                views.remove(id);
                if (flutterView != null) flutterView.removeView(view.getView());
                view.dispose();
                result.success(null);
              } else {
                result.notImplemented();
              }
            });
  }

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  /** Called by the host activity: platform views are made with it and shown in flutterView. */
  public void attach(Activity activity, ViewGroup flutterView) {
    this.activity = activity;
    this.flutterView = flutterView;
  }

  public void detach() {
    for (int i = 0; i < views.size(); i++) views.valueAt(i).dispose();
    views.clear();
    activity = null;
    flutterView = null;
  }
}
