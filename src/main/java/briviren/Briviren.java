/*
 * Declares the static native entry points for MQTT connection, subscription and publishing, for
 * event-bus registration, and for encryption and Base64 conversion, each returning a string.
 * Loading the class first loads the shared libraries through Seq and then runs _init, so both
 * steps have happened before any other native method here can be called.
 */
package briviren;

import go.Seq;

/**
 * Package briviren introduces KH plugins - api for flutter
 * 
 */
public abstract class Briviren {
    static {
        Seq.touch(); // for loading the shared libs.
        // Runs only after Seq.touch has loaded the libraries, since _init is itself native.
        _init();
    }

    private Briviren() {} // uninstantiable

    private static native void _init();

    /**
     * Empty body; calling it forces class initialization and so runs the static block above.
     */
    public static void touch() {}

    public static native String setEventBus(EventBus bus);

    public static native String connectMQTT(String mqttUrl, String clientId, String u, String p);

    public static native String subscribeMQTT(String subTopic);

    public static native String publishMQTT(String topic, String message, long qos);

    public static native String unSubscribeAllMQTT();

    public static native String unSubscribeMQTT(String subTopic);

    public static native String disconnectMQTT();

    public static native String khRsaEncrypt(String src, String rsaPublicKeyB64);

    public static native String khAesEncrypt(String src, String aesKey);

    public static native String khAesDecrypt(String src, String aesKey);

    public static native String khAesEncryptHex(String src, String aesKey);

    public static native String khAesDecryptHex(String src, String aesKey);

    public static native String khBase64Encode(String src);

    public static native String khBase64Decode(String src);

    // Java-side handle for an EventBus implemented in Go
    private static final class proxyEventBus implements Seq.Proxy, EventBus {
        /**
         * Number by which Seq identifies the Go-side object this proxy stands for.
         */
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Registers one more reference to this proxy with Seq and hands back the same number.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventBus(int refnum) {
            this.refnum = refnum;
            // Tracks the proxy with Seq from construction, keyed by refnum.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void sendEvent(String tag, String message);
    }
}
