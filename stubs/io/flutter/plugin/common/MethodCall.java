// Stand-in for the Flutter engine's MethodCall.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;
    private final java.util.Map<String, ?> arguments;

    public MethodCall(String method, java.util.Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Null arguments throw here; Flutter returns null.
     */
    public <T> T argument(String key) {
        return (T) arguments.get(key);
    }
}
