/*
 * Request token for the server: a 64-bit FNV-1a hash over every string, in order, each followed by a
 * 0 byte so that {"ab","c"} and {"a","bc"} differ; returned as 16 lowercase hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

JNIEXPORT jstring JNICALL
Java_com_dalsabex_hydetext_Native_CreateTokenFromNative(JNIEnv *env, jobject self, jobjectArray message)
{
    uint64_t hash = 14695981039346656037ULL;
    jsize count = message == NULL ? 0 : (*env)->GetArrayLength(env, message);
    char token[17];

    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, message, i);
        if (item != NULL) {
            const char *text = (*env)->GetStringUTFChars(env, item, NULL);
            for (const char *c = text; *c; c++) {
                hash ^= (unsigned char) *c;
                hash *= 1099511628211ULL;
            }
            (*env)->ReleaseStringUTFChars(env, item, text);
            (*env)->DeleteLocalRef(env, item);
        }
        hash *= 1099511628211ULL; /* the separator: xor with 0, then multiply */
    }
    snprintf(token, sizeof token, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, token);
}
