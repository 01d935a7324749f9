/*
 * Stand-in for the game's native engine (libnier.so), which is not part of this project and is not
 * rebuilt here. It takes every call GameActivity makes into the engine, prints one line per call to
 * stderr with the values it got, and keeps the last line of each call so that tests can read what
 * the engine received (Engine.last, on the test side). The only state it keeps is the touch turbo
 * switch, which nativeTurboState reports in bit 0.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define CALLS 8
static const char *names[CALLS] = { "nativeTouch", "nativePad", "nativeTouchPoint", "nativeTurbo",
    "nativeTurboSet", "nativeTurboState", "keyboardResult", "" };
static char last[CALLS][4096];
static int turbo;

static void said(int call, const char *line) {
    snprintf(last[call], sizeof last[call], "%s", line);
    fprintf(stderr, "[engine] %s %s\n", names[call], line);
}

static int longs(JNIEnv *env, jlongArray a, char *out, int room) {
    int n = 0;
    out[0] = 0;
    if (a == NULL) return snprintf(out, room, "null");
    jsize len = (*env)->GetArrayLength(env, a);
    jlong *v = (*env)->GetLongArrayElements(env, a, NULL);
    n += snprintf(out + n, room - n, "[");
    for (jsize i = 0; i < len && n < room - 24; i++)
        n += snprintf(out + n, room - n, i ? " %lld" : "%lld", (long long) v[i]);
    n += snprintf(out + n, room - n, "]");
    (*env)->ReleaseLongArrayElements(env, a, v, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL Java_io_github_lanberen_mhs2port_GameActivity_nativeTouch(JNIEnv *env,
        jclass c, jlong buttons, jint sticks, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    char s[256];
    snprintf(s, sizeof s, "buttons=%lld sticks=%d lx=%g ly=%g rx=%g ry=%g", (long long) buttons,
             sticks, lx, ly, rx, ry);
    said(0, s);
}

JNIEXPORT void JNICALL Java_io_github_lanberen_mhs2port_GameActivity_nativePad(JNIEnv *env,
        jclass c, jfloat deadzone, jfloat trigger, jint rightAxes, jlongArray combos,
        jlongArray mapping) {
    char s[4096], a[1800], b[1800];
    longs(env, combos, a, sizeof a);
    longs(env, mapping, b, sizeof b);
    snprintf(s, sizeof s, "deadzone=%g trigger=%g rightAxes=%d combos=%s mapping=%s", deadzone,
             trigger, rightAxes, a, b);
    said(1, s);
}

JNIEXPORT void JNICALL Java_io_github_lanberen_mhs2port_GameActivity_nativeTouchPoint(JNIEnv *env,
        jclass c, jint action, jfloat x, jfloat y, jlong eventTimeNs, jint w, jint h) {
    char s[256];
    snprintf(s, sizeof s, "action=%d x=%g y=%g time=%lld w=%d h=%d", action, x, y,
             (long long) eventTimeNs, w, h);
    said(2, s);
}

JNIEXPORT void JNICALL Java_io_github_lanberen_mhs2port_GameActivity_nativeTurbo(JNIEnv *env,
        jclass c, jboolean perf) {
    said(3, perf ? "perf=1" : "perf=0");
}

JNIEXPORT void JNICALL Java_io_github_lanberen_mhs2port_GameActivity_nativeTurboSet(JNIEnv *env,
        jclass c, jboolean on) {
    turbo = on ? 1 : 0;
    said(4, turbo ? "on=1" : "on=0");
}

JNIEXPORT jlong JNICALL Java_io_github_lanberen_mhs2port_GameActivity_nativeTurboState(JNIEnv *env,
        jclass c) {
    snprintf(last[5], sizeof last[5], "state=%d", turbo);
    return turbo;
}

JNIEXPORT void JNICALL Java_io_github_lanberen_mhs2port_GameActivity_keyboardResult(JNIEnv *env,
        jclass c, jint status, jstring text) {
    char s[2048];
    const char *t = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(s, sizeof s, "status=%d text=%s", status, t == NULL ? "null" : t);
    if (t != NULL) (*env)->ReleaseStringUTFChars(env, text, t);
    said(6, s);
}

/* The test side's accessor: the last line of the named call, or null when it never came. */
JNIEXPORT jstring JNICALL Java_io_github_lanberen_mhs2port_Engine_last(JNIEnv *env, jclass c,
        jstring call) {
    const char *n = (*env)->GetStringUTFChars(env, call, NULL);
    jstring out = NULL;
    for (int i = 0; i < CALLS - 1; i++)
        if (strcmp(n, names[i]) == 0 && last[i][0]) out = (*env)->NewStringUTF(env, last[i]);
    (*env)->ReleaseStringUTFChars(env, call, n);
    return out;
}
