// Stand-in for Flutter's DartExecutor: no Dart code runs. It is the engine's messenger, and its caller (a test, the
// start example) plays the Dart side with invokeMethod. Calls run on the caller's thread, as the platform
// thread would run them.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    /**
     * Plays Dart's {@code invokeMethod(method, arguments)} on channel. The returned Reply holds the answer once the
     * handler gives it (at once, or later for calls answered from a callback). With no handler on channel it answers
     * notImplemented, as Dart then sees MissingPluginException.
     */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Drops every handler: after the engine is destroyed no call reaches the platform side. */
    public void detach() {
        methodHandlers.clear();
    }

    /** The Dart side's view of one call's answer; a second answer throws, as in Flutter. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        private void answer() {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
        }
    }
}
