// Stand-in for Flutter's embedding (not served here): Flutter is the host program, and this is the
// part of it that the app's code calls. Messages pass as the Java objects that the codec would
// decode (Map, List, String, Integer/Long, Double, Boolean, byte[]), not as bytes.
package io.flutter.plugin.common;

/** One end of the messaging between the Dart side and this code, by channel name. */
public interface BinaryMessenger {
  /** Receives what the other end sends on one channel and answers through reply. */
  interface BinaryMessageHandler {
    void onMessage(Object message, MethodChannel.Result reply);
  }

  /** Sends a message to the handler that the other end registered for channel. */
  void send(String channel, Object message, MethodChannel.Result reply);

  /** Registers (or, with null, removes) this end's handler for channel. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);
}
