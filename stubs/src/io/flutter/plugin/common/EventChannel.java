// Stand-in for Flutter's EventChannel: a named event channel on a messenger. Nothing here sets a stream handler,
// so the channel is only created.
package io.flutter.plugin.common;

public final class EventChannel {
    public EventChannel(BinaryMessenger messenger, String name) {
    }
}
