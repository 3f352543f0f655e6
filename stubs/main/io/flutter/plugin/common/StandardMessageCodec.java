// Stand-in for Flutter's embedding (not served here): the standard codec, whose decoded values
// (Map, List, String, numbers, byte[]) are what this stand-in's messages carry as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
