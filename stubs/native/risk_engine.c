/*
 * Stand-in for the SDK's native engine, which can't be had. One shared library serves both names
 * that RiskSdkImpl loads. It keeps the engine's state (strings stored by key, the privacy bits) and
 * writes each report and record through android.util.Log, never to stdout.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "RiskEngine"
#define OP_INIT 89

struct entry {
    char *key;
    char *value;
    struct entry *next;
};

struct engine {
    struct entry *store;
};

static struct engine *current;
/* Kept apart from the engine: the switch may be set before the engine starts. */
static jlong privacy_bits;

static void log_info(JNIEnv *env, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);
    char *text = malloc(length + 1);
    va_start(args, format);
    vsnprintf(text, length + 1, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log != NULL) {
        jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, TAG);
        jstring message = (*env)->NewStringUTF(env, text);
        (*env)->CallStaticIntMethod(env, log, info, tag, message);
        (*env)->DeleteLocalRef(env, message);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, log);
    }
    free(text);
}

static struct engine *engine_of(JNIEnv *env, jlong handle) {
    if (handle == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "engine not started");
        return NULL;
    }
    return (struct engine *) (intptr_t) handle;
}

/* The entry stored under key, or NULL. */
static struct entry *find(JNIEnv *env, struct engine *engine, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    struct entry *e = engine->store;
    while (e != NULL && strcmp(e->key, k) != 0) {
        e = e->next;
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    return e;
}

/* What the static method clazz.method(object) returns, as C text the caller frees. */
static char *text_of(JNIEnv *env, jobject object, const char *clazz, const char *method, const char *signature) {
    jclass type = (*env)->FindClass(env, clazz);
    jstring value = (*env)->CallStaticObjectMethod(env, type, (*env)->GetStaticMethodID(env, type, method, signature), object);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_engine_NativeDispatcher_v(JNIEnv *env, jclass clazz, jint code, jobject arg) {
    if (code != OP_INIT) {
        return;
    }
    struct engine *engine = calloc(1, sizeof(struct engine));
    if (current != NULL) {
        struct entry *e = current->store;
        while (e != NULL) {
            struct entry *next = e->next;
            free(e->key);
            free(e->value);
            free(e);
            e = next;
        }
        free(current);
    }
    current = engine;

    jclass sdkClass = (*env)->FindClass(env, "com/dx/mobile/risk/engine/RiskSdkImpl");
    jobject sdk = (*env)->GetStaticObjectField(env, sdkClass,
            (*env)->GetStaticFieldID(env, sdkClass, "instance", "Lcom/dx/mobile/risk/engine/RiskSdkImpl;"));
    (*env)->SetLongField(env, sdk, (*env)->GetFieldID(env, sdkClass, "handle", "J"), (jlong) (intptr_t) engine);
    (*env)->SetObjectField(env, sdk, (*env)->GetFieldID(env, sdkClass, "context", "Landroid/content/Context;"), arg);
    log_info(env, "engine started");
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_engine_NativeBridge_eda9fef(JNIEnv *env, jclass clazz, jlong handle,
        jstring key, jstring value) {
    struct engine *engine = engine_of(env, handle);
    if (engine == NULL) {
        return;
    }
    struct entry *e = find(env, engine, key);
    if (e == NULL) {
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        e = calloc(1, sizeof(struct entry));
        e->key = strdup(k);
        e->next = engine->store;
        engine->store = e;
        (*env)->ReleaseStringUTFChars(env, key, k);
    } else {
        free(e->value);
    }
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    e->value = strdup(v);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_engine_NativeBridge_ef13fa9(JNIEnv *env, jclass clazz, jlong handle,
        jstring key) {
    struct engine *engine = engine_of(env, handle);
    if (engine == NULL) {
        return NULL;
    }
    struct entry *e = find(env, engine, key);
    return e == NULL ? NULL : (*env)->NewStringUTF(env, e->value);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_engine_NativeBridge_e5ba099(JNIEnv *env, jclass clazz, jlong handle,
        jstring eventId, jobjectArray params, jlong reserved) {
    if (engine_of(env, handle) == NULL) {
        return;
    }
    jclass sdkClass = (*env)->FindClass(env, "com/dx/mobile/risk/engine/RiskSdkImpl");
    jobject headers = (*env)->GetStaticObjectField(env, sdkClass,
            (*env)->GetStaticFieldID(env, sdkClass, "globalExtraHeaders", "Ljava/util/Map;"));
    char *paramText = text_of(env, params, "java/util/Arrays", "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
    char *headerText = text_of(env, headers, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    const char *id = (*env)->GetStringUTFChars(env, eventId, NULL);
    log_info(env, "event %s params %s headers %s reserved %lld", id, paramText, headerText, (long long) reserved);
    (*env)->ReleaseStringUTFChars(env, eventId, id);
    free(headerText);
    free(paramText);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_engine_NativeBridge_e513ceb(JNIEnv *env, jclass clazz, jint type,
        jint code, jstring message) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    log_info(env, "risk %d/%d %s", type, code, text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_engine_NativeBridge_e63ee40(JNIEnv *env, jclass clazz, jlong bits) {
    privacy_bits = bits;
    log_info(env, "privacy 0x%llx", (unsigned long long) bits);
}
