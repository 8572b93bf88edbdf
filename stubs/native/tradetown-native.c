/* Stand-in for the game's native engine (libtradetown-native): it logs every native call it
 * receives, with its arguments, through android.util.Log.i under the tag "tradetown-native". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *text; size_t len, cap; } Line;

static void put(Line *line, const char *text)
{
    size_t n = strlen(text);
    if (line->len + n + 1 > line->cap) {
        line->cap = (line->len + n + 1) * 2;
        line->text = realloc(line->text, line->cap);
    }
    memcpy(line->text + line->len, text, n + 1);
    line->len += n;
}

static void putString(JNIEnv *env, Line *line, jstring value)
{
    if (value == NULL) {
        put(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    put(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void putBytes(JNIEnv *env, Line *line, jbyteArray value)
{
    char buf[64];
    if (value == NULL) {
        put(line, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, value);
    jbyte head[2] = {0, 0};
    (*env)->GetByteArrayRegion(env, value, 0, n < 2 ? n : 2, head);
    snprintf(buf, sizeof buf, "byte[%d]", (int) n);
    put(line, buf);
    for (jsize i = 0; i < n && i < 2; i++) {
        snprintf(buf, sizeof buf, "%s%02x", i == 0 ? ":" : "", (unsigned char) head[i]);
        put(line, buf);
    }
}

/* Each product as [productId|title|desc|price|unit], its fields read by name. */
static void putProducts(JNIEnv *env, Line *line, jobjectArray value)
{
    static const char *names[] = {"productId", "title", "desc"};
    char buf[64];
    if (value == NULL) {
        put(line, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, value);
    snprintf(buf, sizeof buf, "%d", (int) n);
    put(line, buf);
    for (jsize i = 0; i < n; i++) {
        jobject product = (*env)->GetObjectArrayElement(env, value, i);
        jclass cls = (*env)->GetObjectClass(env, product);
        put(line, " [");
        for (int f = 0; f < 3; f++) {
            jfieldID id = (*env)->GetFieldID(env, cls, names[f], "Ljava/lang/String;");
            putString(env, line, (jstring) (*env)->GetObjectField(env, product, id));
            put(line, "|");
        }
        snprintf(buf, sizeof buf, "%f|", (double) (*env)->GetFloatField(env, product,
                (*env)->GetFieldID(env, cls, "price", "F")));
        put(line, buf);
        putString(env, line, (jstring) (*env)->GetObjectField(env, product,
                (*env)->GetFieldID(env, cls, "unit", "Ljava/lang/String;")));
        put(line, "]");
    }
}

/* types: s String, z boolean, i int, j long, f float, b byte[], p xtPurchase.Product[] */
static void logCall(JNIEnv *env, const char *name, const char *types, ...)
{
    Line line = {NULL, 0, 0};
    char buf[64];
    va_list args;
    put(&line, name);
    va_start(args, types);
    for (const char *t = types; *t; t++) {
        put(&line, " ");
        switch (*t) {
        case 's': putString(env, &line, va_arg(args, jstring)); break;
        case 'z': put(&line, va_arg(args, int) ? "true" : "false"); break;
        case 'i': snprintf(buf, sizeof buf, "%d", va_arg(args, int)); put(&line, buf); break;
        case 'j': snprintf(buf, sizeof buf, "%lld", (long long) va_arg(args, jlong)); put(&line, buf); break;
        case 'f': snprintf(buf, sizeof buf, "%f", va_arg(args, double)); put(&line, buf); break;
        case 'b': putBytes(env, &line, va_arg(args, jbyteArray)); break;
        case 'p': putProducts(env, &line, va_arg(args, jobjectArray)); break;
        }
    }
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "tradetown-native");
    jstring msg = (*env)->NewStringUTF(env, line.text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(line.text);
}

#define NATIVE(cls, name) JNIEXPORT void JNICALL Java_io_bravaria_##cls##_##name

/* xtActivity */
NATIVE(xtActivity, FBLoginCallbackOnLoginSuccess)(JNIEnv *e, jclass c, jstring id, jstring name, jstring token)
{ logCall(e, "FBLoginCallbackOnLoginSuccess", "sss", id, name, token); }
NATIVE(xtActivity, FBLoginCallbackOnLogout)(JNIEnv *e, jclass c)
{ logCall(e, "FBLoginCallbackOnLogout", ""); }
NATIVE(xtActivity, FBLoginCallbackOnLoginError)(JNIEnv *e, jclass c, jstring desc)
{ logCall(e, "FBLoginCallbackOnLoginError", "s", desc); }
NATIVE(xtActivity, FBLoginCallbackOnLoginCancelled)(JNIEnv *e, jclass c, jstring desc)
{ logCall(e, "FBLoginCallbackOnLoginCancelled", "s", desc); }
NATIVE(xtActivity, FBLoginCallbackOnPhotoLoadSuccess)(JNIEnv *e, jclass c, jstring id, jbyteArray jpeg, jint w, jint h)
{ logCall(e, "FBLoginCallbackOnPhotoLoadSuccess", "sbii", id, jpeg, w, h); }
NATIVE(xtActivity, FBLoginCallbackOnPhotoLoadFailed)(JNIEnv *e, jclass c, jstring id)
{ logCall(e, "FBLoginCallbackOnPhotoLoadFailed", "s", id); }
NATIVE(xtActivity, XTSetupPlatformDetails)(JNIEnv *e, jclass c, jfloat x, jfloat y, jint rate, jint frames)
{ logCall(e, "XTSetupPlatformDetails", "ffii", (double) x, (double) y, rate, frames); }
NATIVE(xtActivity, UserConsentInitialResultAvailable)(JNIEnv *e, jclass c, jboolean required)
{ logCall(e, "UserConsentInitialResultAvailable", "z", (int) required); }
NATIVE(xtActivity, AppsFlyerReferralLinkGenerationComplete)(JNIEnv *e, jclass c, jstring token, jstring campaign, jstring link)
{ logCall(e, "AppsFlyerReferralLinkGenerationComplete", "sss", token, campaign, link); }
NATIVE(xtActivity, unlockCallback)(JNIEnv *e, jclass c, jboolean ok, jstring id, jlong data)
{ logCall(e, "unlockCallback", "zsj", (int) ok, id, data); }
NATIVE(xtActivity, GPGSConnectionSucceeded)(JNIEnv *e, jclass c, jstring id, jstring name, jstring token)
{ logCall(e, "GPGSConnectionSucceeded", "sss", id, name, token); }
NATIVE(xtActivity, GPGSConnectionLogout)(JNIEnv *e, jclass c)
{ logCall(e, "GPGSConnectionLogout", ""); }
NATIVE(xtActivity, GPGSConnectionError)(JNIEnv *e, jclass c, jstring desc)
{ logCall(e, "GPGSConnectionError", "s", desc); }
NATIVE(xtActivity, GPGSConnectionCancel)(JNIEnv *e, jclass c)
{ logCall(e, "GPGSConnectionCancel", ""); }
NATIVE(xtActivity, GPGSAvatarFetchCallback)(JNIEnv *e, jclass c, jstring id, jboolean ok, jbyteArray data, jint w, jint h)
{ logCall(e, "GPGSAvatarFetchCallback", "szbii", id, (int) ok, data, w, h); }
NATIVE(xtActivity, XTSetSpeculativeActivityPauseForDuration)(JNIEnv *e, jclass c, jint ms)
{ logCall(e, "XTSetSpeculativeActivityPauseForDuration", "i", ms); }

/* xtSystem */
NATIVE(xtSystem, appsFlyerReferralTokenQueryComplete)(JNIEnv *e, jclass c, jstring token)
{ logCall(e, "appsFlyerReferralTokenQueryComplete", "s", token); }
NATIVE(xtSystem, xtTextInputUpdateText)(JNIEnv *e, jclass c, jstring text)
{ logCall(e, "xtTextInputUpdateText", "s", text); }
NATIVE(xtSystem, xtTextInputUpdateIsFocused)(JNIEnv *e, jclass c, jboolean focused)
{ logCall(e, "xtTextInputUpdateIsFocused", "z", (int) focused); }
NATIVE(xtSystem, xtTextInputOver)(JNIEnv *e, jclass c, jint reason)
{ logCall(e, "xtTextInputOver", "i", reason); }

/* xtPurchase */
NATIVE(xtPurchase, queryInventorySucceeded)(JNIEnv *e, jclass c, jobjectArray products)
{ logCall(e, "queryInventorySucceeded", "p", products); }
NATIVE(xtPurchase, queryInventoryFailed)(JNIEnv *e, jclass c, jstring message)
{ logCall(e, "queryInventoryFailed", "s", message); }
NATIVE(xtPurchase, purchaseSucceeded)(JNIEnv *e, jclass c, jstring json, jstring pkg, jstring sku, jstring id, jstring sig)
{ logCall(e, "purchaseSucceeded", "sssss", json, pkg, sku, id, sig); }
NATIVE(xtPurchase, purchaseFailed)(JNIEnv *e, jclass c, jstring sku, jboolean cancelled, jstring message)
{ logCall(e, "purchaseFailed", "szs", sku, (int) cancelled, message); }
NATIVE(xtPurchase, connectionSucceeded)(JNIEnv *e, jclass c)
{ logCall(e, "connectionSucceeded", ""); }
NATIVE(xtPurchase, connectionFailed)(JNIEnv *e, jclass c, jstring message)
{ logCall(e, "connectionFailed", "s", message); }

/* push messages */
NATIVE(xtFirebaseMessagingService, handleRemoteMessage)(JNIEnv *e, jclass c, jstring from, jstring msg)
{ logCall(e, "handleRemoteMessage", "ss", from, msg); }
NATIVE(xtFirebaseInstanceIdService, handleTokenRefresh)(JNIEnv *e, jclass c, jstring token)
{ logCall(e, "handleTokenRefresh", "s", token); }
