/*
 * Connects Flutter to the native Briviren calls: a MethodChannel handler maps each method name to
 * a private wrapper, reads that method's arguments by key and replies with the returned string,
 * while an EventChannel stores the listener's sink in a static field. SetEventBus gives Briviren
 * an EventBus whose sendEvent posts each message to the main thread and delivers it through that
 * sink, so events reach Flutter once SetEventBus has run and a listener is attached; messages
 * arriving while sink is null are dropped.
 */
package io.flutter.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import briviren.EventBus;
import briviren.Briviren;

/**
 * Bridges the Flutter method channel and event channel to the native Briviren calls. Every reply
 * is a string returned by the native side.
 */
public class KhMqPluginRegistrant {
    /**
     * Written by onListen and read on the main thread by the EventBus from SetEventBus; null until
     * the first listen.
     */
    private static EventChannel.EventSink sink;
    /**
     * Must match the channel name used on the Dart side, or calls never reach this handler.
     */
    private static String ChannelName = "com.kh.kh_plugins/mq";
    private static String ChannelNameEvent = "com.kh.kh_plugins/mq_event";
    /**
     * Public and mutable so outside code can set it; GetImei returns whatever value it holds at
     * call time.
     */
    public static String LOCAL_IMEI = "";

    public static void register(final Context ctx, BinaryMessenger binaryMessenger) {
        MethodChannel channel = new MethodChannel(binaryMessenger, ChannelName);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Default reply; a method name matching no branch leaves it unchanged and it is
                // still sent through result.success.
                String r = "";
                if (call.method.equals("ConnectMQTT")){
                    // call.argument returns the value stored under each key cast to String; a
                    // missing key gives null, which is passed on as is.
                    final String mqttUrl = call.argument("mqttUrl");
                    final String clientId = call.argument("clientId");
                    final String u = call.argument("u");
                    final String p = call.argument("p");
                    r = ConnectMQTT(mqttUrl, clientId, u, p);
                } else if (call.method.equals("SubscribeMQTT")) {
                    String topic =  call.argument("topic");
                    r = SubscribeMQTT(topic);
                } else if (call.method.equals("PublishMQTT")) {
                    String topic =  call.argument("topic");
                    String message =  call.argument("message");
                    // The boxed argument is unboxed to int here, then widened to long when passed
                    // to Briviren.publishMQTT.
                    int qos =  call.argument("qos");
                    r = PublishMQTT(topic, message, qos);
                } else if (call.method.equals("UnSubscribeMQTT")) {
                    String topic =  call.argument("topic");
                    r = UnSubscribeMQTT(topic);
                } else if (call.method.equals("UnSubscribeAllMQTT")) {
                    r = UnSubscribeAllMQTT();
                } else if (call.method.equals("DisconnectMQTT")) {
                    r = DisconnectMQTT();
                } else if (call.method.equals("GetImei")) {
                    r = GetImei();
                } else if (call.method.equals("SetEventBus")) {
                    r = SetEventBus();
                } else if (call.method.equals("KhRsaEncrypt")) {
                    Log.i("KH","begin KhRsaEncrypt");
                    String src =  call.argument("src");
                    String rsa_pub_key_base64 =  call.argument("rsa_pub_key_base64");
                    r = KhRsaEncrypt(src, rsa_pub_key_base64);
                    Log.i("KH","end KhRsaEncrypt");
                } else if (call.method.equals("KhAesEncrypt")) {
                    String src =  call.argument("src");
                    String aes_key =  call.argument("aes_key");
                    r = KhAesEncrypt(src, aes_key);
                } else if (call.method.equals("KhAesDecrypt")) {
                    r = KhAesDecrypt(call.argument("src"), call.argument("aes_key"));
                } else if (call.method.equals("KhAesEncryptHex")) {
                    r = KhAesEncryptHex(call.argument("src"), call.argument("aes_key"));
                } else if (call.method.equals("KhAesDecryptHex")) {
                    r = KhAesDecryptHex(call.argument("src"), call.argument("aes_key"));
                } else if (call.method.equals("KhBase64Encode")) {
                    r = KhBase64Encode(call.argument("src"));
                } else if (call.method.equals("KhBase64Decode")) {
                    r = KhBase64Decode(call.argument("src"));
                }
                // Every branch ends in this single success reply; nothing here calls result.error
                // or notImplemented.
                result.success(r);
            }
        });

        // Stream that carries the messages the EventBus delivers.
        final EventChannel eventChannel = new EventChannel(binaryMessenger, ChannelNameEvent);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {

            // Keeps the latest sink in the static sink field, so only one listener receives events.
            // A later listen replaces the earlier one.
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                //回推 Event，例如MQTT的推送
                sink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                // Cancelling the stream unsubscribes every MQTT topic through the native call; the
                // returned string is discarded.
                UnSubscribeAllMQTT();
            }
        });
    }

    private static String SetEventBus() {
        // Creates a new EventBus on each call and passes it to the native side; the returned
        // string becomes the method reply.
        return Briviren.setEventBus(new EventBus() {

            @Override
            public void sendEvent(final String tag, final String message) {
                // The event's tag is used only as the log tag; only message is forwarded to
                // Flutter.
                Log.i(tag, message);
                // Flutter requires EventSink calls on the platform thread, so delivery is posted
                // to the main looper whatever thread sendEvent runs on.
                Handler uiThreadHandler = new Handler(Looper.getMainLooper());
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads sink when the runnable runs, not when it is posted, so a listener
                        // attached in between still receives the message.
                        if (sink != null) sink.success(message);
                    }
                });
            }
        });
    }

    private static String ConnectMQTT(String mqttUrl, String clientId, String u, String p) {
        return Briviren.connectMQTT(mqttUrl, clientId, u, p);
    }

    private static String SubscribeMQTT(String topic) {
        return Briviren.subscribeMQTT(topic);
    }

    private static String PublishMQTT(String topic, String message, int qos) {
        // The int qos widens to long for the native signature, for example 1 becomes 1L.
        return Briviren.publishMQTT(topic, message, qos);
    }

    private static String UnSubscribeMQTT(String topic) {
        return Briviren.unSubscribeMQTT(topic);
    }

    public static String UnSubscribeAllMQTT() {
        // Public, unlike most wrappers here, so other code can call it; onCancel uses it too.
        return Briviren.unSubscribeAllMQTT();
    }

    public static String DisconnectMQTT() {
        return Briviren.disconnectMQTT();
    }

    /**
     * Reads LOCAL_IMEI on every call rather than caching it, so later assignments are seen.
     */
    private static String GetImei() {
        return LOCAL_IMEI;
    }

    private static String KhRsaEncrypt(String src, String rsa_pub_key_base64) {
        Log.i("KH"," ==> " + rsa_pub_key_base64);
        return Briviren.khRsaEncrypt(src, rsa_pub_key_base64);
    }

    /**
     * Passes src and aes_key straight through; how the key and result are encoded is decided by
     * the native side.
     */
    private static String KhAesEncrypt(String src, String aes_key) {
        return Briviren.khAesEncrypt(src, aes_key);
    }

    private static String KhAesDecrypt(String src, String aes_key) {
        return Briviren.khAesDecrypt(src, aes_key);
    }

    /**
     * The Hex variants differ from the plain ones only in which native function they call.
     */
    private static String KhAesEncryptHex(String src, String aes_key) {
        return Briviren.khAesEncryptHex(src, aes_key);
    }

    private static String KhAesDecryptHex(String src, String aes_key) {
        return Briviren.khAesDecryptHex(src, aes_key);
    }

    /**
     * The Base64 conversions take only src and return the native result unchanged.
     */
    private static String KhBase64Encode(String src) {
        return Briviren.khBase64Encode(src);
    }

    private static String KhBase64Decode(String src) {
        return Briviren.khBase64Decode(src);
    }
}
