/*
 * Native side of com.meldeto.dl.nativeLibs.DmSakti.
 *
 * Every hash goes through Java (java.security.MessageDigest and javax.crypto.Mac) by JNI
 * up-calls; this file only joins strings and turns digests into lowercase hex.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NC "00000001"
#define DIGEST_URI "/oauth/token"

// Java's UTF-8 bytes of a string, or NULL with the exception left pending.
static jbyteArray utf8Bytes(JNIEnv *env, jstring text) {
    jclass stringClass = (*env)->GetObjectClass(env, text);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes == NULL) return NULL;
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) return NULL;
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, charset);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return bytes;
}

// Lowercase hex of a byte array as a Java string.
static jstring hex(JNIEnv *env, jbyteArray data) {
    static const char digits[] = "0123456789abcdef";
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return NULL;

    char *out = malloc((size_t) length * 2 + 1);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        return NULL;
    }
    for (jsize i = 0; i < length; i++) {
        unsigned char b = (unsigned char) bytes[i];
        out[i * 2] = digits[b >> 4];
        out[i * 2 + 1] = digits[b & 0x0f];
    }
    out[length * 2] = '\0';
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

// MessageDigest.getInstance(algorithm).digest(data), or NULL with the exception left pending.
static jbyteArray messageDigest(JNIEnv *env, const char *algorithm, jbyteArray data) {
    jclass mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
    if (mdClass == NULL) return NULL;
    jmethodID getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, mdClass, "digest", "([B)[B");
    if (getInstance == NULL || digest == NULL) return NULL;

    jstring name = (*env)->NewStringUTF(env, algorithm);
    if (name == NULL) return NULL;
    jobject md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance, name);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray result = (jbyteArray) (*env)->CallObjectMethod(env, md, digest, data);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return result;
}

// Lowercase hex digest of the UTF-8 bytes of text.
static jstring hexDigest(JNIEnv *env, const char *algorithm, jstring text) {
    jbyteArray bytes = utf8Bytes(env, text);
    if (bytes == NULL) return NULL;
    jbyteArray digest = messageDigest(env, algorithm, bytes);
    if (digest == NULL) return NULL;
    return hex(env, digest);
}

// Same as hexDigest for a C string (modified UTF-8, as the JNI gives and takes it).
// Its local references are dropped on return, only the result stays.
static jstring hexDigestChars(JNIEnv *env, const char *algorithm, const char *text) {
    if ((*env)->PushLocalFrame(env, 16) < 0) return NULL;
    jstring result = NULL;
    jstring jtext = (*env)->NewStringUTF(env, text);
    if (jtext != NULL) result = hexDigest(env, algorithm, jtext);
    return (jstring) (*env)->PopLocalFrame(env, result);
}

// HMAC-SHA256 of message under key, through javax.crypto.Mac; NULL with the exception left pending.
static jbyteArray hmacSha256(JNIEnv *env, jbyteArray key, jbyteArray message) {
    jstring algorithm = (*env)->NewStringUTF(env, "HmacSHA256");
    if (algorithm == NULL) return NULL;

    jclass keyClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    if (keyClass == NULL) return NULL;
    jmethodID keyInit = (*env)->GetMethodID(env, keyClass, "<init>", "([BLjava/lang/String;)V");
    if (keyInit == NULL) return NULL;
    jobject secretKey = (*env)->NewObject(env, keyClass, keyInit, key, algorithm);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass macClass = (*env)->FindClass(env, "javax/crypto/Mac");
    if (macClass == NULL) return NULL;
    jmethodID getInstance = (*env)->GetStaticMethodID(env, macClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;");
    jmethodID init = (*env)->GetMethodID(env, macClass, "init", "(Ljava/security/Key;)V");
    jmethodID doFinal = (*env)->GetMethodID(env, macClass, "doFinal", "([B)[B");
    if (getInstance == NULL || init == NULL || doFinal == NULL) return NULL;

    jobject mac = (*env)->CallStaticObjectMethod(env, macClass, getInstance, algorithm);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, mac, init, secretKey);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray result = (jbyteArray) (*env)->CallObjectMethod(env, mac, doFinal, message);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return result;
}

// Copy of a Java string as modified UTF-8 (a null string counts as ""); free it with free().
static char *copyChars(JNIEnv *env, jstring text) {
    if (text == NULL) {
        char *empty = malloc(1);
        if (empty != NULL) empty[0] = '\0';
        return empty;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) return NULL;
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

// C copy of a Java string the JNI produced, dropping its local reference; NULL when there is none.
static char *javaToChars(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    char *copy = copyChars(env, text);
    (*env)->DeleteLocalRef(env, text);
    return copy;
}

// A fresh client nonce: MD5 of the current time and a random UUID, both from Java.
static char *clientNonce(JNIEnv *env) {
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    if (systemClass == NULL) return NULL;
    jmethodID currentTimeMillis = (*env)->GetStaticMethodID(env, systemClass, "currentTimeMillis", "()J");
    if (currentTimeMillis == NULL) return NULL;
    jlong now = (*env)->CallStaticLongMethod(env, systemClass, currentTimeMillis);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass uuidClass = (*env)->FindClass(env, "java/util/UUID");
    if (uuidClass == NULL) return NULL;
    jmethodID randomUUID = (*env)->GetStaticMethodID(env, uuidClass, "randomUUID", "()Ljava/util/UUID;");
    jmethodID toString = (*env)->GetMethodID(env, uuidClass, "toString", "()Ljava/lang/String;");
    if (randomUUID == NULL || toString == NULL) return NULL;
    jobject uuid = (*env)->CallStaticObjectMethod(env, uuidClass, randomUUID);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jstring uuidText = (jstring) (*env)->CallObjectMethod(env, uuid, toString);
    if ((*env)->ExceptionCheck(env)) return NULL;
    char *random = javaToChars(env, uuidText);
    if (random == NULL) return NULL;

    size_t size = strlen(random) + 32;
    char *seed = malloc(size);
    if (seed == NULL) {
        free(random);
        return NULL;
    }
    snprintf(seed, size, "%lld:%s", (long long) now, random);
    free(random);

    char *cnonce = javaToChars(env, hexDigestChars(env, "MD5", seed));
    free(seed);
    return cnonce;
}

/*
 * Ad ids reach the ad SDKs as they are stored.
 */
JNIEXPORT jstring JNICALL
Java_com_meldeto_dl_nativeLibs_DmSakti_ads(JNIEnv *env, jobject thiz, jobject context, jstring ads) {
    return ads;
}

/*
 * Signature of the config request: lowercase hex HMAC-SHA256 of unixTime under keysakti, both
 * taken as UTF-8 bytes.
 */
JNIEXPORT jstring JNICALL
Java_com_meldeto_dl_nativeLibs_DmSakti_sign(JNIEnv *env, jobject thiz, jobject context, jstring unixTime, jstring keysakti) {
    if (unixTime == NULL || keysakti == NULL) return NULL;
    jbyteArray key = utf8Bytes(env, keysakti);
    if (key == NULL) return NULL;
    jbyteArray message = utf8Bytes(env, unixTime);
    if (message == NULL) return NULL;
    jbyteArray mac = hmacSha256(env, key, message);
    if (mac == NULL) return NULL;
    return hex(env, mac);
}

/*
 * Answer to the Digest challenge of POST /oauth/token (RFC 2617 with qop):
 * HA1 = MD5(username:realm:dmkey), HA2 = MD5(POST:/oauth/token),
 * response = MD5(HA1:nonce:nc:cnonce:qop:HA2).
 */
JNIEXPORT jstring JNICALL
Java_com_meldeto_dl_nativeLibs_DmSakti_authorization(JNIEnv *env, jobject thiz, jobject context, jstring keysakti,
                                                     jstring username, jstring dmkey, jstring drealm, jstring qop,
                                                     jstring nonce, jstring opaque) {
    jstring result = NULL;
    char *cUser = copyChars(env, username);
    char *cKey = copyChars(env, dmkey);
    char *cRealm = copyChars(env, drealm);
    char *cQop = copyChars(env, qop);
    char *cNonce = copyChars(env, nonce);
    char *cOpaque = copyChars(env, opaque);
    char *ha1 = NULL, *ha2 = NULL, *cnonce = NULL, *response = NULL, *buffer = NULL;

    if (cUser == NULL || cKey == NULL || cRealm == NULL || cQop == NULL || cNonce == NULL || cOpaque == NULL) goto done;

    // One buffer large enough for every joined string below.
    size_t size = strlen(cUser) + strlen(cKey) + strlen(cRealm) + strlen(cQop) + strlen(cNonce) + strlen(cOpaque) + 512;
    buffer = malloc(size);
    if (buffer == NULL) goto done;

    snprintf(buffer, size, "%s:%s:%s", cUser, cRealm, cKey);
    ha1 = javaToChars(env, hexDigestChars(env, "MD5", buffer));
    if (ha1 == NULL) goto done;

    snprintf(buffer, size, "POST:%s", DIGEST_URI);
    ha2 = javaToChars(env, hexDigestChars(env, "MD5", buffer));
    if (ha2 == NULL) goto done;

    cnonce = clientNonce(env);
    if (cnonce == NULL) goto done;

    snprintf(buffer, size, "%s:%s:%s:%s:%s:%s", ha1, cNonce, NC, cnonce, cQop, ha2);
    response = javaToChars(env, hexDigestChars(env, "MD5", buffer));
    if (response == NULL) goto done;

    snprintf(buffer, size,
             "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", qop=%s, nc=%s, cnonce=\"%s\", response=\"%s\", opaque=\"%s\"",
             cUser, cRealm, cNonce, DIGEST_URI, cQop, NC, cnonce, response, cOpaque);
    result = (*env)->NewStringUTF(env, buffer);

    done:
    free(cUser);
    free(cKey);
    free(cRealm);
    free(cQop);
    free(cNonce);
    free(cOpaque);
    free(ha1);
    free(ha2);
    free(cnonce);
    free(response);
    free(buffer);
    return result;
}

// Lowercase hex SHA-256 of the app's first signing certificate, or NULL (exceptions cleared).
static jstring certificateDigest(JNIEnv *env, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageManager = (*env)->GetMethodID(env, contextClass, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    if (getPackageManager == NULL) return NULL;
    jmethodID getPackageName = (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    if (getPackageName == NULL) return NULL;

    jobject packageManager = (*env)->CallObjectMethod(env, context, getPackageManager);
    if ((*env)->ExceptionCheck(env) || packageManager == NULL) return NULL;
    jobject packageName = (*env)->CallObjectMethod(env, context, getPackageName);
    if ((*env)->ExceptionCheck(env) || packageName == NULL) return NULL;

    // PackageManager.GET_SIGNATURES
    jclass pmClass = (*env)->GetObjectClass(env, packageManager);
    jmethodID getPackageInfo = (*env)->GetMethodID(env, pmClass, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    if (getPackageInfo == NULL) return NULL;
    jobject packageInfo = (*env)->CallObjectMethod(env, packageManager, getPackageInfo, packageName, (jint) 64);
    if ((*env)->ExceptionCheck(env) || packageInfo == NULL) return NULL;

    jclass infoClass = (*env)->GetObjectClass(env, packageInfo);
    jfieldID signaturesField = (*env)->GetFieldID(env, infoClass, "signatures", "[Landroid/content/pm/Signature;");
    if (signaturesField == NULL) return NULL;
    jobjectArray signatures = (jobjectArray) (*env)->GetObjectField(env, packageInfo, signaturesField);
    if (signatures == NULL || (*env)->GetArrayLength(env, signatures) < 1) return NULL;
    jobject signature = (*env)->GetObjectArrayElement(env, signatures, 0);
    if ((*env)->ExceptionCheck(env) || signature == NULL) return NULL;

    jclass signatureClass = (*env)->GetObjectClass(env, signature);
    jmethodID toByteArray = (*env)->GetMethodID(env, signatureClass, "toByteArray", "()[B");
    if (toByteArray == NULL) return NULL;
    jbyteArray certificate = (jbyteArray) (*env)->CallObjectMethod(env, signature, toByteArray);
    if ((*env)->ExceptionCheck(env) || certificate == NULL || (*env)->GetArrayLength(env, certificate) < 1) return NULL;

    jbyteArray digest = messageDigest(env, "SHA-256", certificate);
    if (digest == NULL) return NULL;
    return hex(env, digest);
}

/*
 * Licence-type device check: true only when keysakti is the lowercase hex SHA-256 digest of the
 * app's first signing certificate. Anything missing or failing answers false.
 */
JNIEXPORT jboolean JNICALL
Java_com_meldeto_dl_nativeLibs_DmSakti_devSakti(JNIEnv *env, jobject thiz, jobject context, jstring keysakti) {
    if (context == NULL || keysakti == NULL) return JNI_FALSE;

    jstring expected = certificateDigest(env, context);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    if (expected == NULL) return JNI_FALSE;

    char *digest = copyChars(env, expected);
    char *key = copyChars(env, keysakti);
    jboolean valid = JNI_FALSE;
    if (digest != NULL && key != NULL && digest[0] != '\0' && strcmp(digest, key) == 0) {
        valid = JNI_TRUE;
    }
    free(digest);
    free(key);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return valid;
}
