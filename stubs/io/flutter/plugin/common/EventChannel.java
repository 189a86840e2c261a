// Stand-in for the Flutter engine's EventChannel.
package io.flutter.plugin.common;

public class EventChannel {
    public StreamHandler handler;

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    /**
     * Registers when built; Flutter's registers in setStreamHandler.
     */
    public EventChannel(BinaryMessenger messenger, String name) {
        messenger.put(name, this);
    }

    public void setStreamHandler(StreamHandler handler) {
        this.handler = handler;
    }
}
