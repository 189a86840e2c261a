// Stand-in for the Flutter engine's MethodChannel.
package io.flutter.plugin.common;

public class MethodChannel {
    public MethodCallHandler handler;

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
    }

    /**
     * Registers when built; Flutter's registers in setMethodCallHandler.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        messenger.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }
}
