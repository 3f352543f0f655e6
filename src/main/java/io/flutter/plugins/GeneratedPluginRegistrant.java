/*
 * Adds three plugins to the given engine's plugin registry in a fixed order: Conekta, Identifiers,
 * then Openpay. Each call builds new plugin instances, and the engine's registry keeps them.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine. FlutterFragmentActivity's
 * configureFlutterEngine calls registerWith.
 */
@Keep
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new mx.com.galnorel.conekta.ConektaPlugin());
    flutterEngine.getPlugins().add(new mx.com.galnorel.identifiers.IdentifiersPlugin());
    flutterEngine.getPlugins().add(new mx.com.galnorel.openpay.OpenpayPlugin());
  }
}
