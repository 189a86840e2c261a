// Package briviren introduces KH plugins - api for flutter
package briviren

import (
	"sync"
	"sync/atomic"

	mqtt "github.com/eclipse/paho.mqtt.golang"
)

type EventBus interface {
	SendEvent(tag, message string)
}

var (
	mu     sync.Mutex // guards client and topics
	client mqtt.Client
	topics map[string]bool
	bus    atomic.Pointer[EventBus] // apart from mu: delivery never waits on a call
)

func SetEventBus(b EventBus) string {
	bus.Store(&b)
	return ""
}

func onMessage(_ mqtt.Client, m mqtt.Message) {
	if b := bus.Load(); b != nil {
		(*b).SendEvent("briviren", string(m.Payload()))
	}
}

// wait skips a token that Paho rejected at once: it never completes.
func wait(t mqtt.Token) error {
	if t.Error() == nil {
		t.Wait()
	}
	return t.Error()
}

// connected answers the text of f's error on the client, or of ErrNotConnected.
func connected(f func(c mqtt.Client) error) string {
	mu.Lock()
	defer mu.Unlock()
	err := mqtt.ErrNotConnected
	if client != nil {
		err = f(client)
	}
	if err != nil {
		return err.Error()
	}
	return ""
}

func ConnectMQTT(mqttUrl, clientId, u, p string) string {
	DisconnectMQTT()
	c := mqtt.NewClient(mqtt.NewClientOptions().AddBroker(mqttUrl).SetClientID(clientId).SetUsername(u).SetPassword(p))
	if err := wait(c.Connect()); err != nil {
		return err.Error()
	}
	mu.Lock()
	defer mu.Unlock()
	client, topics = c, map[string]bool{}
	return ""
}

func SubscribeMQTT(subTopic string) string {
	return connected(func(c mqtt.Client) error {
		err := wait(c.Subscribe(subTopic, 0, onMessage))
		if err == nil {
			topics[subTopic] = true
		}
		return err
	})
}

func PublishMQTT(topic, message string, qos int) string {
	return connected(func(c mqtt.Client) error { return wait(c.Publish(topic, byte(qos), false, message)) })
}

func UnSubscribeMQTT(subTopic string) string {
	return connected(func(c mqtt.Client) error {
		delete(topics, subTopic)
		return wait(c.Unsubscribe(subTopic))
	})
}

func UnSubscribeAllMQTT() string {
	return connected(func(c mqtt.Client) error {
		all := []string{}
		for s := range topics {
			all = append(all, s)
		}
		topics = map[string]bool{}
		if len(all) == 0 {
			return nil
		}
		return wait(c.Unsubscribe(all...))
	})
}

func DisconnectMQTT() string {
	return connected(func(c mqtt.Client) error {
		c.Disconnect(250)
		client = nil
		return nil
	})
}
