/*
 * libscanner: the native side of com.car.control.jni.MediaDirScanner.
 * Walks the given storage roots for audio files of at least the minimum size and reports each
 * file (FILE_STRING) and each folder that holds one (DIR_STRING) through postEventFromNative.
 */
#include <jni.h>
#include <dirent.h>
#include <string.h>
#include <strings.h>
#include <stdio.h>
#include <sys/stat.h>

#define DIR_STRING 1
#define FILE_STRING 2
#define MAX_DEPTH 16

static volatile int g_cancel_seq = -1;
static long long g_min_size = 0;

static const char *EXTS[] = { "mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma", "ape", NULL };

struct scan {
    JNIEnv *env;
    jclass cls;
    jmethodID post;
    int seq;
};

static int cancelled(const struct scan *s) {
    return g_cancel_seq == 0 || g_cancel_seq == s->seq;
}

static int is_audio(const char *name) {
    const char *dot = strrchr(name, '.');
    int i;
    if (dot == NULL) {
        return 0;
    }
    for (i = 0; EXTS[i] != NULL; i++) {
        if (strcasecmp(dot + 1, EXTS[i]) == 0) {
            return 1;
        }
    }
    return 0;
}

static void post(struct scan *s, int type, int arg1, int arg2, const char *path) {
    jstring str = (*s->env)->NewStringUTF(s->env, path);
    (*s->env)->CallStaticVoidMethod(s->env, s->cls, s->post, type, arg1, arg2, str);
    if ((*s->env)->ExceptionCheck(s->env)) {
        (*s->env)->ExceptionClear(s->env);
    }
    (*s->env)->DeleteLocalRef(s->env, str);
}

static void scan_dir(struct scan *s, const char *dir, int depth) {
    DIR *d;
    struct dirent *e;
    struct stat st;
    char path[4096];
    int found = 0;

    if (depth > MAX_DEPTH || (d = opendir(dir)) == NULL) {
        return;
    }
    while (!cancelled(s) && (e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') {
            continue;
        }
        if (snprintf(path, sizeof(path), "%s/%s", dir, e->d_name) >= (int) sizeof(path)) {
            continue;
        }
        if (lstat(path, &st) != 0) {
            continue;
        }
        if (S_ISDIR(st.st_mode)) {
            scan_dir(s, path, depth + 1);
        } else if (S_ISREG(st.st_mode) && st.st_size >= g_min_size && is_audio(e->d_name)) {
            if (!found) {
                found = 1;
                post(s, DIR_STRING, 0, s->seq, dir);
            }
            post(s, FILE_STRING, s->seq, 0, path);
        }
    }
    closedir(d);
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeCancelScanDir(JNIEnv *env, jclass cls, jint seq) {
    g_cancel_seq = seq;
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeSetMinSize(JNIEnv *env, jclass cls, jint size) {
    g_min_size = size;
}

/* roots: a java.util.List of MediaDirScanner.User, each naming a directory by getUserName() */
JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeScanDir(JNIEnv *env, jclass cls, jobject roots, jint seq) {
    struct scan s;
    jclass list_cls, user_cls;
    jmethodID size, get, name;
    jint i, n;

    s.env = env;
    s.cls = cls;
    s.seq = seq;
    s.post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(IIILjava/lang/String;)V");
    list_cls = (*env)->FindClass(env, "java/util/List");
    user_cls = (*env)->FindClass(env, "com/car/control/jni/MediaDirScanner$User");
    if (s.post == NULL || list_cls == NULL || user_cls == NULL) {
        return;
    }
    size = (*env)->GetMethodID(env, list_cls, "size", "()I");
    get = (*env)->GetMethodID(env, list_cls, "get", "(I)Ljava/lang/Object;");
    name = (*env)->GetMethodID(env, user_cls, "getUserName", "()Ljava/lang/String;");
    g_cancel_seq = -1;

    n = (*env)->CallIntMethod(env, roots, size);
    for (i = 0; i < n && !cancelled(&s); i++) {
        jobject user = (*env)->CallObjectMethod(env, roots, get, i);
        jstring root = (jstring) (*env)->CallObjectMethod(env, user, name);
        if (root != NULL) {
            const char *dir = (*env)->GetStringUTFChars(env, root, NULL);
            scan_dir(&s, dir, 0);
            (*env)->ReleaseStringUTFChars(env, root, dir);
            (*env)->DeleteLocalRef(env, root);
        }
        (*env)->DeleteLocalRef(env, user);
    }
}
