// Stand-in for Flutter's BinaryMessenger: carries decoded calls (no codec) from the Dart side to the
// handlers that MethodChannel registers; the Dart side is played by DartExecutor's callers.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets, or with null removes, the handler of the method calls the Dart side makes on channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
