// Stand-in for the JNI glue that gomobile bind generates, built with -buildmode=c-shared into libgojni.so.
package main

/*
#include <jni.h>

jstring dispatch(JNIEnv*, char*, jstring*, jlong);
jstring setBus(JNIEnv*, JavaVM*, jobject);

// Defined weak, as cgo compiles this preamble twice.
#define JNI(m) __attribute__((weak)) JNIEXPORT jstring JNICALL Java_briviren_Briviren_##m
#define GO(m, q, ...) { jstring a[4] = {__VA_ARGS__}; return dispatch(e, #m, a, q); }
#define F0(m) JNI(m)(JNIEnv* e, jclass c) GO(m, 0, 0)
#define F1(m) JNI(m)(JNIEnv* e, jclass c, jstring s) GO(m, 0, s)
#define F2(m) JNI(m)(JNIEnv* e, jclass c, jstring s, jstring k) GO(m, 0, s, k)
F0(unSubscribeAllMQTT) F0(disconnectMQTT)
F1(subscribeMQTT) F1(unSubscribeMQTT) F1(khBase64Encode) F1(khBase64Decode)
F2(khRsaEncrypt) F2(khAesEncrypt) F2(khAesDecrypt) F2(khAesEncryptHex) F2(khAesDecryptHex)
JNI(connectMQTT)(JNIEnv* e, jclass c, jstring s, jstring i, jstring u, jstring p) GO(connectMQTT, 0, s, i, u, p)
JNI(publishMQTT)(JNIEnv* e, jclass c, jstring s, jstring m, jlong q) GO(publishMQTT, q, s, m)
JNI(setEventBus)(JNIEnv* e, jclass c, jobject bus) {
	JavaVM* vm;
	(*e)->GetJavaVM(e, &vm);
	return setBus(e, vm, (*e)->NewGlobalRef(e, bus));
}
__attribute__((weak)) JNIEXPORT void JNICALL Java_briviren_Briviren__1init(JNIEnv* e, jclass c) {}

static jsize strLen(JNIEnv* e, jstring s) { return s ? (*e)->GetStringLength(e, s) : 0; }
static void strCopy(JNIEnv* e, jstring s, jchar* p) { if (s) (*e)->GetStringRegion(e, s, 0, strLen(e, s), p); }
static jstring newStr(JNIEnv* e, const jchar* p, jsize n) { return (*e)->NewString(e, p, n); }

// Runs on a Go thread, attached to the JVM for the call.
static void sendEvent(JavaVM* vm, jobject bus, const jchar* t, jsize tn, const jchar* m, jsize mn) {
	JNIEnv* e;
	(*vm)->AttachCurrentThread(vm, (void**)&e, NULL);
	jmethodID id = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, bus), "sendEvent",
		"(Ljava/lang/String;Ljava/lang/String;)V");
	(*e)->CallVoidMethod(e, bus, id, newStr(e, t, tn), newStr(e, m, mn));
	(*vm)->DetachCurrentThread(vm);
}
*/
import "C"

import (
	"../../src/main/go/briviren"
	"unicode/utf16"
	"unsafe"
)

//export dispatch
func dispatch(env *C.JNIEnv, name *C.char, args *C.jstring, n C.jlong) C.jstring {
	a := []string{}
	for _, s := range unsafe.Slice(args, 4) {
		a = append(a, goString(env, s))
	}
	r := ""
	switch C.GoString(name) {
	case "connectMQTT":
		r = briviren.ConnectMQTT(a[0], a[1], a[2], a[3])
	case "subscribeMQTT":
		r = briviren.SubscribeMQTT(a[0])
	case "publishMQTT":
		r = briviren.PublishMQTT(a[0], a[1], int(n))
	case "unSubscribeMQTT":
		r = briviren.UnSubscribeMQTT(a[0])
	case "unSubscribeAllMQTT":
		r = briviren.UnSubscribeAllMQTT()
	case "disconnectMQTT":
		r = briviren.DisconnectMQTT()
	case "khRsaEncrypt":
		r = briviren.KhRsaEncrypt(a[0], a[1])
	case "khAesEncrypt":
		r = briviren.KhAesEncrypt(a[0], a[1])
	case "khAesDecrypt":
		r = briviren.KhAesDecrypt(a[0], a[1])
	case "khAesEncryptHex":
		r = briviren.KhAesEncryptHex(a[0], a[1])
	case "khAesDecryptHex":
		r = briviren.KhAesDecryptHex(a[0], a[1])
	case "khBase64Encode":
		r = briviren.KhBase64Encode(a[0])
	case "khBase64Decode":
		r = briviren.KhBase64Decode(a[0])
	}
	return javaString(env, r)
}

func goString(env *C.JNIEnv, s C.jstring) string {
	u := make([]uint16, C.strLen(env, s)+1)
	C.strCopy(env, s, (*C.jchar)(&u[0]))
	return string(utf16.Decode(u[:len(u)-1]))
}

func utf16Of(s string) (*C.jchar, C.jsize) {
	u := append(utf16.Encode([]rune(s)), 0)
	return (*C.jchar)(unsafe.Pointer(&u[0])), C.jsize(len(u) - 1)
}

func javaString(env *C.JNIEnv, s string) C.jstring {
	p, n := utf16Of(s)
	return C.newStr(env, p, n)
}

var vm *C.JavaVM

type javaBus C.jobject // a global reference to a Java EventBus

func (b javaBus) SendEvent(tag, message string) {
	t, tn := utf16Of(tag)
	m, mn := utf16Of(message)
	C.sendEvent(vm, C.jobject(b), t, tn, m, mn)
}

//export setBus
func setBus(env *C.JNIEnv, jvm *C.JavaVM, bus C.jobject) C.jstring {
	vm = jvm
	return javaString(env, briviren.SetEventBus(javaBus(bus)))
}

func main() {}
