// Stand-in for Flutter's embedding (not served here): the platform view factories by view type.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  final Map<String, PlatformViewFactory> factories = new HashMap<>();

  /** Returns false, keeping the first, when viewTypeId already has a factory. */
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (factories.containsKey(viewTypeId)) return false;
    factories.put(viewTypeId, factory);
    return true;
  }
}
