/*
 * Stand-in for the native library notes_keystore that com.draberen.keystore.SmartisanKeystore
 * loads, built by the build with this machine's gcc and found through java.library.path.
 * getKey: a key made on this machine the first time it is asked (30 random bytes as Base64), kept
 * in the app's files folder as notes_keystore.key. getGeo2Cert: the certificate of the test CA
 * that the local stand-in servers chain to, read from the PEM file that the system property
 * notes_keystore.cert names (the test harness sets it).
 */
#include <jni.h>
#include <stdio.h>

static jstring read_text(JNIEnv *env, const char *path)
{
    char buf[16384];
    size_t n = 0;
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f == NULL) {
        return NULL;
    }
    n = fread(buf, 1, sizeof(buf) - 1, f);
    fclose(f);
    buf[n] = 0;
    return (*env)->NewStringUTF(env, buf);
}

static jstring call_string(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (jstring) (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, c, name, sig));
}

JNIEXPORT jstring JNICALL Java_com_draberen_keystore_SmartisanKeystore_getKey(JNIEnv *env, jobject self,
        jobject context)
{
    static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char path[4096];
    const char *dir;
    jobject files;
    jstring dirName;
    FILE *f;
    if (context == NULL) {
        return NULL;
    }
    files = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getFilesDir", "()Ljava/io/File;"));
    if (files == NULL) {
        return NULL;
    }
    dirName = call_string(env, files, "getPath", "()Ljava/lang/String;");
    dir = (*env)->GetStringUTFChars(env, dirName, NULL);
    snprintf(path, sizeof(path), "%s/notes_keystore.key", dir);
    (*env)->ReleaseStringUTFChars(env, dirName, dir);
    f = fopen(path, "r");
    if (f == NULL) {
        unsigned char raw[30];
        char key[41];
        int i;
        FILE *r = fopen("/dev/urandom", "r");
        if (r == NULL || fread(raw, 1, sizeof(raw), r) != sizeof(raw)) {
            if (r != NULL) {
                fclose(r);
            }
            return NULL;
        }
        fclose(r);
        for (i = 0; i < 10; i++) {
            unsigned long v = (raw[3 * i] << 16) | (raw[3 * i + 1] << 8) | raw[3 * i + 2];
            key[4 * i] = b64[(v >> 18) & 63];
            key[4 * i + 1] = b64[(v >> 12) & 63];
            key[4 * i + 2] = b64[(v >> 6) & 63];
            key[4 * i + 3] = b64[v & 63];
        }
        key[40] = 0;
        f = fopen(path, "w");
        if (f == NULL) {
            return NULL;
        }
        fputs(key, f);
    }
    fclose(f);
    return read_text(env, path);
}

JNIEXPORT jstring JNICALL Java_com_draberen_keystore_SmartisanKeystore_getGeo2Cert(JNIEnv *env, jobject self,
        jobject context)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "notes_keystore.cert");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, name);
    const char *p;
    jstring cert;
    if (path == NULL) {
        return NULL;
    }
    p = (*env)->GetStringUTFChars(env, path, NULL);
    cert = read_text(env, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return cert;
}
