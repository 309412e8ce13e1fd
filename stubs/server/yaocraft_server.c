/*
 * Stand-in for the game's native server library (libyaocraft_server.so), which is not rebuilt.
 * LocalServer's nativeStart/nativeStop hand over to the stand-in server in stubs/server (GameServer).
 */
#include <jni.h>

static jclass server(JNIEnv *env) { return (*env)->FindClass(env, "com/jaldafen/server/GameServer"); }

JNIEXPORT jint JNICALL Java_com_jaldafen_mobile_LocalServer_nativeStart(JNIEnv *env, jobject self,
        jstring name, jint port, jstring maps, jstring map, jint seed, jstring file, jint modern) {
    jclass c = server(env);
    if (!c) return 1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "start",
        "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;ILjava/lang/String;I)I");
    if (!m) return 1;
    return (*env)->CallStaticIntMethod(env, c, m, name, port, maps, map, seed, file, modern);
}

JNIEXPORT void JNICALL Java_com_jaldafen_mobile_LocalServer_nativeStop(JNIEnv *env, jobject self) {
    jclass c = server(env);
    if (!c) return;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "stop", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, c, m);
}
