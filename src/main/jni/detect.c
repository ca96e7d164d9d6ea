/*
 * libdetect: reads the version text of an OpenSSL library for HeartbleedDetector.
 */
#include <dlfcn.h>
#include <jni.h>

typedef const char *(*version_func)(int);

/*
 * Loads the library at path and returns the text of its version call: OpenSSL_version(0) from
 * 1.1.0 on, SSLeay_version(0) up to 1.0.x. Null when the library or the call can't be had.
 */
JNIEXPORT jstring JNICALL
Java_com_dorrarex_lightscanner_agent_HeartbleedDetector_getOpenSslVer(JNIEnv *env, jobject thiz, jstring path)
{
    jstring result = NULL;
    const char *libPath;
    void *library;
    version_func version;

    if (path == NULL) {
        return NULL;
    }
    libPath = (*env)->GetStringUTFChars(env, path, NULL);
    if (libPath == NULL) {
        return NULL;
    }
    library = dlopen(libPath, RTLD_NOW | RTLD_LOCAL);
    (*env)->ReleaseStringUTFChars(env, path, libPath);
    if (library == NULL) {
        return NULL;
    }

    version = (version_func) dlsym(library, "OpenSSL_version");
    if (version == NULL) {
        version = (version_func) dlsym(library, "SSLeay_version");
    }
    if (version != NULL && version(0) != NULL) {
        result = (*env)->NewStringUTF(env, version(0));
    }
    dlclose(library);
    return result;
}
