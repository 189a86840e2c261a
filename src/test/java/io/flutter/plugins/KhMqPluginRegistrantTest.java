/*
 * Drives the plugin that KhMqPluginRegistrant.register installs, with a mosquitto broker running
 * on the port of URL for the whole class. send calls the method channel by name and records each
 * string reply, and publish and awaitEvents use it with the event sink to check which MQTT
 * messages reach Flutter. start expects an empty reply for each successful call and a non-empty
 * one for each failure, checked by position in replies; the crypto test compares replies with the
 * JDK's RSA and fixed AES and Base64 results.
 */
package io.flutter.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.*;
import java.security.*;
import java.util.*;
import javax.crypto.Cipher;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The Flutter engine's part, printing each reply and event; start() is the project's start. */
@RunWith(RobolectricTestRunner.class)
public class KhMqPluginRegistrantTest {
    /**
     * The port is the third piece split on colons, so the default gives 1883.
     */
    private static final String URL = System.getProperty("mqttUrl", "tcp://localhost:1883");
    private static Process broker;
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<Object> events = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private EventChannel.StreamHandler stream;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Needs mosquitto on the path; the one-second sleep gives it time to listen before any
        // test connects.
        broker = new ProcessBuilder("mosquitto", "-p", URL.split(":")[2]).start();
        Thread.sleep(1000);
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void register() {
        KhMqPluginRegistrant.register(RuntimeEnvironment.getApplication(), messenger);
        stream = ((EventChannel) messenger.get("com.kh.kh_plugins/mq_event")).handler;
    }

    private String send(String method, Object... args) {
        Map<String, Object> map = new HashMap<>();
        // args alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) {
            map.put((String) args[i], args[i + 1]);
        }
        String[] reply = new String[1];
        MethodChannel channel = (MethodChannel) messenger.get("com.kh.kh_plugins/mq");
        // The handler must reply before returning, or reply[0] is still null when it is printed
        // and recorded.
        channel.handler.onMethodCall(new MethodCall(method, map), r -> reply[0] = (String) r);
        System.out.println(method + " -> \"" + reply[0] + "\"");
        replies.add(reply[0]);
        return reply[0];
    }

    private void publish(String topic, String message) {
        send("PublishMQTT", "topic", topic, "message", message, "qos", 1);
    }

    private void awaitEvents(int n) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper so posted
        // events run; it never fails when fewer than n arrive.
        for (int i = 0; i < 100 && events.size() < n; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("pushed: " + events);
    }

    @Test
    public void start() throws Exception {
        KhMqPluginRegistrant.LOCAL_IMEI = "86000";
        // Port 1 is expected to refuse the connection, giving a non-empty error as replies[0].
        assertNotEquals("", send("ConnectMQTT", "mqttUrl", "tcp://localhost:1", "clientId", "kh", "u", "", "p", ""));
        send("SetEventBus");
        send("ConnectMQTT", "mqttUrl", URL, "clientId", "kh", "u", "", "p", "");
        send("SubscribeMQTT", "topic", "kh/a");
        publish("kh/a", "before listen");
        // Nothing listens yet, so this waits the full time and the message must not appear in
        // events.
        awaitEvents(1);
        stream.onListen(null, events::add);
        send("SubscribeMQTT", "topic", "kh/b");
        send("UnSubscribeMQTT", "topic", "kh/b");
        publish("kh/a", "one");
        publish("kh/b", "unsubscribed");
        publish("kh/a", "two");
        awaitEvents(2);
        send("SubscribeMQTT", "topic", "kh/b");
        // After cancelling, the asserts expect kh/a and kh/b messages to be dropped but kh/c,
        // subscribed afterwards, still pushed to the same sink.
        stream.onCancel(null);
        send("SubscribeMQTT", "topic", "kh/c");
        publish("kh/a", "unsubscribed");
        publish("kh/b", "cancelled");
        publish("kh/c", "three");
        awaitEvents(3);
        send("DisconnectMQTT");
        assertEquals(List.of("one", "two", "three"), events);
        // Every call from SetEventBus to DisconnectMQTT, fifteen replies, must be empty.
        assertEquals(Collections.nCopies(15, ""), replies.subList(1, 16));
        publish("kh/c", "disconnected");
        assertNotEquals("", replies.get(16));
        assertEquals("86000", send("GetImei"));
        assertEquals("", send("NoSuchMethod"));
    }

    @Test
    public void cryptoAnswersAsJavaAndEmptyForUnusableKeyOrInput() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // The reply must decrypt under the JDK's PKCS1 padding with the matching private key.
        String encrypted = send("KhRsaEncrypt", "src", "hi", "rsa_pub_key_base64", pub);
        assertEquals("hi", new String(rsa.doFinal(Base64.getDecoder().decode(encrypted))));

        String key = "0123456789abcdef", aes = "Z0x+8454yr2c7JwSWCOmOQ==", hex = "674c7ef38e78cabd9cec9c125823a639";
        // Each row's reply is asserted under its method name; every call also passes the same
        // fixed RSA key, which the last row expects to give an empty reply.
        String[][] calls = { // reply (Java's for "hello"), method, src, aes_key
            {aes, "KhAesEncrypt", "hello", key}, {hex, "KhAesEncryptHex", "hello", key},
            {"hello", "KhAesDecrypt", aes, key}, {"hello", "KhAesDecryptHex", hex, key},
            {"aGVsbG8=", "KhBase64Encode", "hello", null}, {"hello", "KhBase64Decode", "aGVsbG8=", null},
            {"", "KhAesEncrypt", "hello", "short"}, {"", "KhAesDecrypt", aes, "fedcba9876543210"},
            {"", "KhAesDecryptHex", "zz" + hex, key}, {"", "KhBase64Decode", "not base64!", null},
            {"", "KhRsaEncrypt", "hi", null}};
        for (String[] c : calls) {
            assertEquals(c[1], c[0], send(c[1], "src", c[2], "aes_key", c[3], "rsa_pub_key_base64", "bm8="));
        }
    }
}
