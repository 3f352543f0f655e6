// Stand-in for Flutter's embedding (not served here). It carries the messages between this code
// and the Dart side. No Dart program runs here: whoever plays the Dart side (a test, the start
// command) uses getDartMessenger(), the other end of the same channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
  private final BinaryMessenger dartMessenger =
      new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, MethodChannel.Result reply) {
          deliver(platformHandlers, channel, message, reply);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
          register(dartHandlers, channel, handler);
        }
      };

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  /** The Dart side's end: what it sends reaches the handlers registered through this executor. */
  public BinaryMessenger getDartMessenger() {
    return dartMessenger;
  }

  @Override
  public void send(String channel, Object message, MethodChannel.Result reply) {
    deliver(dartHandlers, channel, message, reply);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    register(platformHandlers, channel, handler);
  }

  private static void register(
      Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** A message with no handler on the channel is answered as not implemented, as in Flutter. */
  private static void deliver(
      Map<String, BinaryMessageHandler> handlers,
      String channel,
      Object message,
      MethodChannel.Result reply) {
    MethodChannel.Result answer = reply != null ? reply : IGNORED;
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) answer.notImplemented();
    else handler.onMessage(message, answer);
  }

  private static final MethodChannel.Result IGNORED =
      new MethodChannel.Result() {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
      };
}
