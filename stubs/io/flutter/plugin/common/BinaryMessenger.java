// Stand-in for the Flutter embedding's BinaryMessenger: it keeps the handler that each channel name
// has and delivers the calls of whoever plays the Dart side to it, with the reply going back to
// that caller. A channel with no handler answers notImplemented, as Flutter does.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call as the Dart side does; arguments are the types Flutter's codec delivers. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // Arguments reach the handler as passed, with none of the codec encoding and decoding
            // that Flutter's channels apply.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }
}
