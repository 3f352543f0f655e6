// Stand-in for Flutter's embedding (not served here). Messages pass as Java objects in this
// stand-in (see BinaryMessenger), so a codec only names the encoding a factory expects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
