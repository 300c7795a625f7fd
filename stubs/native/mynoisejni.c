/*
 * Stand-in for the app's native audio engine, the JNI library mynoisejni that
 * SuperPoweredAudioManager loads and SuperPoweredGeneratorPlayer calls. It renders no sound.
 * It keeps each player by its id in a small fixed table, with a global ref to its Java object and
 * a copy of its equaliser (band i is what getBandVolume(i) reads). createGeneratorSingleFile opens
 * <root>/<code>/<code>.bin (root from initializeAudioEngine) and fails when the file cannot be
 * opened or a chunk (offset + length) does not fit in it. Every state change is reported back
 * through the player's updateState(counter, oldState, newState, progress), synchronously on the
 * calling thread, with PlayerState's native codes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* PlayerState's native codes (service/audio/api/PlayerState.java). */
enum { LOADING = 1, PLAYING = 2, STOPPING = 4, STOPPED = 5, DYING = 6, DEAD = 7 };

#define MAX_PLAYERS 64

typedef struct {
    int used;
    jint id;
    jobject player; /* global ref to the Java SuperPoweredGeneratorPlayer */
    int state;
    float progress;
    jsize bands;
    float *eq;
} Player;

static Player players[MAX_PLAYERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* guards the table and equalisers */
static char *root;
static jmethodID updateState;
static jint counter;

/* Call with lock held. */
static Player *find(jint id) {
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].used && players[i].id == id) return &players[i];
    }
    return NULL;
}

static Player *lookup(jint id) {
    pthread_mutex_lock(&lock);
    Player *p = find(id);
    pthread_mutex_unlock(&lock);
    return p;
}

/* A malloc'ed copy of eq; *bands gets its length (0 for null). */
static float *copy_eq(JNIEnv *env, jfloatArray eq, jsize *bands) {
    *bands = eq == NULL ? 0 : (*env)->GetArrayLength(env, eq);
    float *copy = malloc(sizeof(float) * (*bands + 1));
    if (*bands > 0) (*env)->GetFloatArrayRegion(env, eq, 0, *bands, copy);
    return copy;
}

/* Moves the player to newState and tells its Java object. */
static void report(JNIEnv *env, Player *p, int newState) {
    int oldState = p->state;
    p->state = newState;
    (*env)->CallVoidMethod(env, p->player, updateState, ++counter, oldState, newState, p->progress);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env); /* prints and clears it */
}

JNIEXPORT jboolean JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredAudioManager_initializeAudioEngine(
        JNIEnv *env, jobject thiz, jint sampleRate, jint bufferSize, jstring path, jclass playerClass) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    free(root);
    root = strdup(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    updateState = (*env)->GetMethodID(env, playerClass, "updateState", "(IIIF)V");
    return updateState != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_createGeneratorSingleFile(
        JNIEnv *env, jobject thiz, jint id, jstring code, jfloatArray equalizer, jfloatArray stretch,
        jintArray syncGroups, jintArray offsets, jintArray lengths) {
    if (root == NULL) return JNI_FALSE;
    char path[4096];
    const char *c = (*env)->GetStringUTFChars(env, code, NULL);
    snprintf(path, sizeof path, "%s/%s/%s.bin", root, c, c);
    (*env)->ReleaseStringUTFChars(env, code, c);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return JNI_FALSE;
    fseek(f, 0, SEEK_END);
    long long size = ftell(f);
    fclose(f);

    jsize n = (*env)->GetArrayLength(env, offsets);
    if ((*env)->GetArrayLength(env, lengths) < n) n = (*env)->GetArrayLength(env, lengths);
    jint *off = (*env)->GetIntArrayElements(env, offsets, NULL);
    jint *len = (*env)->GetIntArrayElements(env, lengths, NULL);
    int fits = 1;
    for (jsize i = 0; i < n; i++) {
        if ((long long) off[i] + len[i] > size) fits = 0;
    }
    (*env)->ReleaseIntArrayElements(env, offsets, off, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, lengths, len, JNI_ABORT);
    if (!fits) return JNI_FALSE;

    jsize bands;
    float *eq = copy_eq(env, equalizer, &bands);
    jobject ref = (*env)->NewGlobalRef(env, thiz);
    Player *p = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PLAYERS && p == NULL; i++) {
        if (!players[i].used) p = &players[i];
    }
    if (p != NULL) *p = (Player) {1, id, ref, LOADING, 1.0f, bands, eq};
    pthread_mutex_unlock(&lock);
    if (p == NULL) {
        free(eq);
        (*env)->DeleteGlobalRef(env, ref);
        return JNI_FALSE;
    }
    report(env, p, STOPPED); /* loaded */
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_play(
        JNIEnv *env, jobject thiz, jint id) {
    Player *p = lookup(id);
    if (p != NULL) report(env, p, PLAYING);
}

JNIEXPORT void JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_stop(
        JNIEnv *env, jobject thiz, jint id, jfloat fadeTime) {
    Player *p = lookup(id);
    if (p == NULL) return;
    report(env, p, STOPPING);
    report(env, p, STOPPED);
}

JNIEXPORT void JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_destroy(
        JNIEnv *env, jobject thiz, jint id) {
    Player *p = lookup(id);
    if (p == NULL) return;
    report(env, p, DYING);
    report(env, p, DEAD);
    pthread_mutex_lock(&lock);
    (*env)->DeleteGlobalRef(env, p->player);
    free(p->eq);
    memset(p, 0, sizeof *p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloatArray JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_getEqualizer(
        JNIEnv *env, jobject thiz, jint id) {
    jfloatArray out = NULL;
    pthread_mutex_lock(&lock);
    Player *p = find(id);
    if (p != NULL) {
        out = (*env)->NewFloatArray(env, p->bands);
        (*env)->SetFloatArrayRegion(env, out, 0, p->bands, p->eq);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_setEqualizer(
        JNIEnv *env, jobject thiz, jint id, jfloatArray eq) {
    jsize bands;
    float *copy = copy_eq(env, eq, &bands);
    pthread_mutex_lock(&lock);
    Player *p = find(id);
    if (p != NULL) {
        free(p->eq);
        p->eq = copy;
        p->bands = bands;
    } else {
        free(copy);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_getBandVolume(
        JNIEnv *env, jobject thiz, jint id, jint band) {
    float vol = 0.0f;
    pthread_mutex_lock(&lock);
    Player *p = find(id);
    if (p != NULL && band >= 0 && band < p->bands) vol = p->eq[band];
    pthread_mutex_unlock(&lock);
    return vol;
}

JNIEXPORT void JNICALL
Java_com_dorrifen_dorrifen_service_audio_superpowered_SuperPoweredGeneratorPlayer_setBandVolume(
        JNIEnv *env, jobject thiz, jint id, jint band, jfloat vol) {
    pthread_mutex_lock(&lock);
    Player *p = find(id);
    if (p != NULL && band >= 0 && band < p->bands) p->eq[band] = vol;
    pthread_mutex_unlock(&lock);
}
