// Stand-in for the Flutter engine's messenger: each channel under its name.
package io.flutter.plugin.common;

public class BinaryMessenger extends java.util.HashMap<String, Object> {}
