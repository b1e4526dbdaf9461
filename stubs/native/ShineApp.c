/* Stand-in for the game's native engine, libShineApp: it reports each call TheActivity makes
   through android.util.Log, tag ShineApp (standard output would corrupt the test runner's
   channel), draws nothing and returns neutral values. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_alrilin_sdk_TheActivity_##name

static void report(JNIEnv *env, const char *format, ...) {
	char text[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ShineApp"),
			(*env)->NewStringUTF(env, text));
}

static void reportString(JNIEnv *env, const char *call, jstring string) {
	const char *chars = string ? (*env)->GetStringUTFChars(env, string, NULL) : "null";
	report(env, "%s %s", call, chars);
	if (string) (*env)->ReleaseStringUTFChars(env, string, chars);
}

NATIVE(jboolean, nativeOnCreate)(JNIEnv *env, jclass c) { report(env, "nativeOnCreate"); return JNI_TRUE; }
NATIVE(void, nativeOnResume)(JNIEnv *env, jclass c) { report(env, "nativeOnResume"); }
NATIVE(void, nativeOnPause)(JNIEnv *env, jclass c) { report(env, "nativeOnPause"); }
NATIVE(void, nativeOnStop)(JNIEnv *env, jclass c) { report(env, "nativeOnStop"); }

NATIVE(void, surfaceCreated)(JNIEnv *env, jobject self, jobject holder) { report(env, "surfaceCreated"); }
NATIVE(void, surfaceDestroyed)(JNIEnv *env, jobject self, jobject holder) { report(env, "surfaceDestroyed"); }
NATIVE(void, surfaceChanged)(JNIEnv *env, jobject self, jobject holder, jint f, jint w, jint h) {
	report(env, "surfaceChanged");
}

NATIVE(void, nativeOnTouch)(JNIEnv *env, jclass c, jint actionType, jint actionId, jfloat x, jfloat y) {
	report(env, "nativeOnTouch %d %d %.1f %.1f", actionType, actionId, x, y);
}
NATIVE(void, nativeOnKey)(JNIEnv *env, jclass c, jint sourceDevice, jint action, jint keyCode) {
	report(env, "nativeOnKey %d %d %d", sourceDevice, action, keyCode);
}
NATIVE(void, nativeOnJoystickMove)(JNIEnv *env, jclass c, jint padId, jfloat x, jfloat y) {
	report(env, "nativeOnJoystickMove %d %.1f %.1f", padId, x, y);
}
NATIVE(void, nativeAssertResult)(JNIEnv *env, jclass c, jint result) { report(env, "nativeAssertResult %d", result); }

NATIVE(void, nativeDownloadResult)(JNIEnv *env, jclass c, jboolean success, jstring filePath) {
	reportString(env, success ? "nativeDownloadResult true" : "nativeDownloadResult false", filePath);
}
NATIVE(void, nativeFacebookLoginCallback)(JNIEnv *env, jclass c, jint code) {
	report(env, "nativeFacebookLoginCallback %d", code);
}
/* The engine's ptr buffer is reported by its first byte. */
NATIVE(void, nativeFacebookGraphRequestCallback)(JNIEnv *env, jclass c, jobject ptr, jstring result) {
	char call[64];
	unsigned char *bytes = ptr ? (*env)->GetDirectBufferAddress(env, ptr) : NULL;
	snprintf(call, sizeof call, "nativeFacebookGraphRequestCallback %d", bytes ? bytes[0] : -1);
	reportString(env, call, result);
}
NATIVE(jint, purchaseResult)(JNIEnv *env, jobject self, jint itemId, jstring name) {
	char call[64];
	snprintf(call, sizeof call, "purchaseResult %d", itemId);
	reportString(env, call, name);
	return 0;
}
