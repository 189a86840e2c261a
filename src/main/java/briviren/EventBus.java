/*
 * Callback taking a tag and message; the registrant's implementation forwards each message to
 * Flutter.
 */
package briviren;

/**
 * MQTT事件推送通道
 *
 */
public interface EventBus {
	void sendEvent(String tag, String message);
}
