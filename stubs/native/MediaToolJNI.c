/*
 * Stand-in for the vendor's libMediaToolJNI.so (not available): WebSocketUtil.nativeGetHash, the signature the
 * car cloud login and the vendor API requests carry. The stand-in servers check it with the same hash
 * (com.car.stub.StubHash): 64-bit FNV-1a over the UTF-8 bytes, as 16 lowercase hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

JNIEXPORT jstring JNICALL Java_com_car_cloud_WebSocketUtil_nativeGetHash(JNIEnv *env, jobject thiz, jstring guid) {
    uint64_t h = 0xcbf29ce484222325ULL;
    char out[17];
    if (guid != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, guid, NULL);
        for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
            h = (h ^ *p) * 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, guid, s);
    }
    snprintf(out, sizeof(out), "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}
