/*
 * Stand-in for libpsp, the softphone engine (MES/SIP stack, native logger, audio and video
 * engine) that the package com.prisavik.portablesoftphonepackage reaches through JNI. The real
 * engine can't be had here. This plain stand-in exports every native the Java code declares, with
 * its exact signature:
 * - engine control (NativeInitializer) is accepted and answered as a running engine that reports
 *   success: a control message gets its bottom-up success event. The answer to the SIP stack's
 *   initialization (0) names two FIFOs the engine makes in its state file's folder (PipePathUp 26,
 *   PipePathDown 27); the engine reads the page's messages from the down pipe on its own thread.
 *   What a message brings about goes back the way the message came: through the up pipe, or
 *   through NativeInitializer.gotJsonMessageJNI;
 * - the engine plays its part in calls from the messages it gets, handing out the calls' uids:
 *   Call (3000) to a number reports the outgoing call and its ringing (ringback), then the far
 *   end's answer (call active); a registration (2000) whose push carries a callId is followed by
 *   that call arriving from the push's loc-args (ringing); Answer, Reject, Terminate, Hold and
 *   Resume, like NativeCallManager's answerCall, terminateCall, holdCall and retrieveCall, report
 *   the answered, ended (idle once no call is left) or held call. Each call event goes to
 *   NativeCallManager.onPSPEvent, then to AudioHandler, then to the page with the call's uid (4),
 *   number (2), state (17) and hold state (18);
 * - the native logger writes the lines LogHandler hands it (FILE mode) and the engine's own trace
 *   lines to the file LogHandler.initialize names, and hands them to the registered
 *   ITraceOutputHandler;
 * - the audio engine loops the frames Recorder pushes back to the Player's reads (silence when
 *   none are queued) and keeps the jitter and loss figures of the last call for CallStatistics;
 * - the video engine takes the encoded NAL units and the render surfaces; YUVHelper's conversion
 *   rotates a YV12 frame into the encoder's planar or semi-planar layout.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/time.h>

#define PKG "com/prisavik/portablesoftphonepackage/"
#define FN(cls, name) Java_com_prisavik_portablesoftphonepackage_##cls##_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- logger */

enum { L_ERROR, L_WARNING, L_INFO, L_DEBUG };       /* LogHandler.LogLevel ordinals */
enum { A_OFF, A_TERMINAL, A_FILE };                 /* LogHandler.LogActivationLevel ordinals */

static FILE *log_file;
static int log_level = L_DEBUG, log_activation = A_TERMINAL;
static int show_millis, show_time, show_thread;
static jobject trace_handler;

static const char INDICATOR[] = "EWID";
static const int ANDROID_LEVEL[] = { 6, 5, 4, 3 };  /* android.util.Log ERROR, WARN, INFO, DEBUG */

static int enum_ordinal(JNIEnv *env, jobject e)
{
    if (e == NULL) return -1;
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, c, "ordinal", "()I");
    return (*env)->CallIntMethod(env, e, m);
}

static jbyteArray bytes(JNIEnv *env, const char *s, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) s);
    return a;
}

/* One line of the native logger: "tag | message" or an engine trace with tag "psp". */
static void emit(JNIEnv *env, int level, const char *tag, const char *msg)
{
    if (log_activation == A_OFF || level > log_level) return;
    pthread_mutex_lock(&lock);
    if (log_activation == A_FILE && log_file != NULL) {
        char prefix[96] = "";
        size_t n = 0;
        if (show_time || show_millis) {
            struct timeval tv;
            struct tm tm;
            gettimeofday(&tv, NULL);
            localtime_r(&tv.tv_sec, &tm);
            if (show_time) n += strftime(prefix, sizeof prefix, "%Y-%m-%d %H:%M:%S", &tm);
            if (show_millis) n += snprintf(prefix + n, sizeof prefix - n, "%s%03ld", show_time ? "." : "", (long) tv.tv_usec / 1000);
            n += snprintf(prefix + n, sizeof prefix - n, " ");
        }
        if (show_thread) {
            char name[32] = "?";
            pthread_getname_np(pthread_self(), name, sizeof name);
            snprintf(prefix + n, sizeof prefix - n, "[%s] ", name);
        }
        if (strcmp(tag, "") == 0) fprintf(log_file, "%s%c %s\n", prefix, INDICATOR[level], msg);
        else fprintf(log_file, "%s%c %s | %s\n", prefix, INDICATOR[level], tag, msg);
        fflush(log_file);
    }
    jobject handler = trace_handler ? (*env)->NewLocalRef(env, trace_handler) : NULL;
    pthread_mutex_unlock(&lock);
    if (handler != NULL) {
        jclass c = (*env)->GetObjectClass(env, handler);
        jmethodID m = (*env)->GetMethodID(env, c, "log", "(I[B[B)V");
        if (m != NULL) {
            (*env)->CallVoidMethod(env, handler, m, ANDROID_LEVEL[level],
                                   bytes(env, tag, strlen(tag)), bytes(env, msg, strlen(msg)));
        }
    }
}

/* The engine's own trace lines. */
static void trace(JNIEnv *env, int level, const char *fmt, ...)
{
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    emit(env, level, "psp", msg);
}

/* A line from LogHandler, already formatted as "tag | msg[ | stacktrace]". */
static void java_line(JNIEnv *env, int level, jstring line)
{
    if (line == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, line, NULL);
    const char *sep = strstr(s, " | ");
    if (sep != NULL) {
        char tag[128];
        size_t n = (size_t) (sep - s) < sizeof tag - 1 ? (size_t) (sep - s) : sizeof tag - 1;
        memcpy(tag, s, n);
        tag[n] = 0;
        emit(env, level, tag, sep + 3);
    } else {
        emit(env, level, "", s);
    }
    (*env)->ReleaseStringUTFChars(env, line, s);
}

JNIEXPORT jint JNICALL FN(util_LogHandler, initialize)(JNIEnv *env, jobject self, jstring file, jstring backup)
{
    if (file == NULL) return -1;
    const char *f = (*env)->GetStringUTFChars(env, file, NULL);
    const char *b = backup ? (*env)->GetStringUTFChars(env, backup, NULL) : NULL;
    pthread_mutex_lock(&lock);
    if (log_file != NULL) fclose(log_file);
    /* the log of the previous session becomes the backup */
    FILE *old = fopen(f, "r");
    if (old != NULL) {
        int empty = fgetc(old) == EOF;
        fclose(old);
        if (!empty && b != NULL) rename(f, b);
    }
    log_file = fopen(f, "w");
    int rc = log_file != NULL ? 0 : -1;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, file, f);
    if (b != NULL) (*env)->ReleaseStringUTFChars(env, backup, b);
    return rc;
}

JNIEXPORT jint JNICALL FN(util_LogHandler, finishNative)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int rc = log_file != NULL ? fclose(log_file) : -1;
    log_file = NULL;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT void JNICALL FN(util_LogHandler, configureLogLevel)(JNIEnv *env, jobject self, jobject level)
{
    int o = enum_ordinal(env, level);
    if (o >= L_ERROR && o <= L_DEBUG) log_level = o;
}

JNIEXPORT void JNICALL FN(util_LogHandler, configureLogActivationLevel)(JNIEnv *env, jobject self, jobject level)
{
    int o = enum_ordinal(env, level);
    if (o >= A_OFF && o <= A_FILE) log_activation = o;
}

JNIEXPORT void JNICALL FN(util_LogHandler, setTraceDetailsNative)(JNIEnv *env, jobject self, jboolean millis, jboolean timestamp, jboolean thread)
{
    show_millis = millis;
    show_time = timestamp;
    show_thread = thread;
}

JNIEXPORT void JNICALL FN(util_LogHandler, registerExtTraceOutputHandler)(JNIEnv *env, jobject self, jobject handler)
{
    pthread_mutex_lock(&lock);
    if (trace_handler != NULL) (*env)->DeleteGlobalRef(env, trace_handler);
    trace_handler = handler != NULL ? (*env)->NewGlobalRef(env, handler) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(util_LogHandler, debug)(JNIEnv *env, jobject self, jstring m) { java_line(env, L_DEBUG, m); }
JNIEXPORT void JNICALL FN(util_LogHandler, info)(JNIEnv *env, jobject self, jstring m) { java_line(env, L_INFO, m); }
JNIEXPORT void JNICALL FN(util_LogHandler, warning)(JNIEnv *env, jobject self, jstring m) { java_line(env, L_WARNING, m); }
JNIEXPORT void JNICALL FN(util_LogHandler, error)(JNIEnv *env, jobject self, jstring m) { java_line(env, L_ERROR, m); }

/* ---------------------------------------------------------------- engine and MES */

static int running;
static JavaVM *vm;
static jclass engine_cls, calls_cls, audio_cls;    /* NativeInitializer, NativeCallManager, AudioHandler */
static char folder[512], pipe_up[600], pipe_down[600];
static int up_fd = -1, down_fd = -1;
static pthread_t pipe_thread;
static volatile int pipe_stop;

static void handle(JNIEnv *env, int pipe, int id, const char *json);
static void end_all_calls(void);

/* The bottom-up event that reports a top-down control message as done (IMessageIds). */
static int success_event(int top_down)
{
    switch (top_down) {
    case 0: return 4;        /* PmesInitializeSipStack -> EvMesSipStackInitialized */
    case 1: return 0;        /* PmesFinalizeSipStack -> EvMesSipStackFinalized */
    case 2: return 3;        /* PmesPing -> EvMesPong */
    case 3: return 5;        /* PmesConfigState -> EvPmesConfigState */
    case 1000: return 1000;  /* Config -> EvConfigSuccess */
    case 2000: return 2000;  /* RegistrationRegister -> EvRegistrationRegistered */
    case 2001: return 2001;  /* RegistrationUnregister -> EvRegistrationUnregistered */
    default: return -1;
    }
}

/* Reports and clears what a Java up-call threw, so the engine goes on. */
static void upcall_done(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Past the JSON string that starts at s (its opening quote). */
static const char *skip_string(const char *s)
{
    for (s++; *s && *s != '"'; s++) {
        if (*s == '\\' && s[1]) s++;
    }
    return *s ? s + 1 : s;
}

/* The text of the first member named key, at any depth (a string's without its quotes, as
   written), or "" when there is none or it is an object or array. */
static const char *value(const char *json, const char *key, char *out, size_t n)
{
    size_t len = strlen(key);
    out[0] = 0;
    for (const char *s = json; *s; ) {
        if (*s != '"') { s++; continue; }
        const char *name = s + 1, *v = skip_string(s);
        s = v;
        while (isspace((unsigned char) *v)) v++;
        if (*v != ':' || (size_t) (s - name - 1) != len || strncmp(name, key, len) != 0) continue;
        for (v++; isspace((unsigned char) *v); v++) {}
        const char *end = *v == '"' ? skip_string(v++) - 1 : v + strcspn(v, ",}] \t\r\n");
        if (*v == '{' || *v == '[' || end < v) return out;
        len = (size_t) (end - v) < n - 1 ? (size_t) (end - v) : n - 1;
        memcpy(out, v, len);
        out[len] = 0;
        return out;
    }
    return out;
}

/* A bottom-up message with its properties (a JSON object): through the up pipe when the message it
   answers came through the pipes, else through NativeInitializer.gotJsonMessageJNI. */
static void up(JNIEnv *env, int pipe, int id, const char *props)
{
    if (pipe && up_fd >= 0) {
        char msg[1024];
        int n = snprintf(msg, sizeof msg, "{\"messageId\":%d,\"properties\":%s}", id, props);
        if (write(up_fd, msg, n) != n) trace(env, L_WARNING, "message %d not written to the up pipe", id);
    } else {
        jmethodID m = (*env)->GetStaticMethodID(env, engine_cls, "gotJsonMessageJNI", "(I[BZ)Z");
        (*env)->CallStaticBooleanMethod(env, engine_cls, m, id, bytes(env, props, strlen(props)), JNI_TRUE);
        upcall_done(env);
    }
}

/* Reads the page's messages from the down pipe (objects one after another) and plays each. */
static void *serve_pipe(void *unused)
{
    JNIEnv *env;
    char *buf = malloc(65536);
    size_t len = 0;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    for (ssize_t n; !pipe_stop && (n = read(down_fd, buf + len, 65535 - len)) > 0 && !pipe_stop; ) {
        len += n;
        buf[len] = 0;
        char *s = buf, *start;
        while ((start = strchr(s, '{')) != NULL) {
            int depth = 0;
            char *e = start;
            for (; *e; e++) {
                if (*e == '"') e = (char *) skip_string(e) - 1;
                else if (*e == '{') depth++;
                else if (*e == '}' && --depth == 0) break;
            }
            if (*e == 0) break;                      /* the rest of it is still to come */
            char id[16], keep = e[1];
            e[1] = 0;
            (*env)->PushLocalFrame(env, 64);
            handle(env, 1, atoi(value(start, "messageId", id, sizeof id)), start);
            (*env)->PopLocalFrame(env, NULL);
            e[1] = keep;
            s = e + 1;
        }
        if (start == NULL) s = buf + len;
        len -= s - buf;
        memmove(buf, s, len);
        if (len == 65535) len = 0;                   /* no message is that long */
    }
    free(buf);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* The FIFOs the engine and the app talk through, made in the state file's folder. Opened for
   reading and writing, a FIFO opens without waiting for its other end. */
static int open_pipes(JNIEnv *env)
{
    if (up_fd >= 0) return 1;
    snprintf(pipe_up, sizeof pipe_up, "%s/psp_up", folder);
    snprintf(pipe_down, sizeof pipe_down, "%s/psp_down", folder);
    unlink(pipe_up);
    unlink(pipe_down);
    if (mkfifo(pipe_up, 0600) == 0 && mkfifo(pipe_down, 0600) == 0
            && (up_fd = open(pipe_up, O_RDWR | O_NONBLOCK)) >= 0 && (down_fd = open(pipe_down, O_RDWR)) >= 0) {
        pipe_stop = 0;
        if (pthread_create(&pipe_thread, NULL, serve_pipe, NULL) == 0) return 1;
        close(down_fd);
        down_fd = -1;
    }
    trace(env, L_ERROR, "no pipes in %s", folder);
    if (up_fd >= 0) close(up_fd);
    up_fd = -1;
    return 0;
}

static void close_pipes(void)
{
    if (up_fd < 0) return;
    pipe_stop = 1;
    if (write(down_fd, "", 1) < 0) {}              /* wakes the reader */
    pthread_join(pipe_thread, NULL);
    close(down_fd);
    close(up_fd);
    up_fd = down_fd = -1;
    unlink(pipe_up);
    unlink(pipe_down);
}

JNIEXPORT jboolean JNICALL FN(engine_NativeInitializer, initialize)(JNIEnv *env, jclass cls, jstring state, jstring product, jstring version)
{
    const char *f = state ? (*env)->GetStringUTFChars(env, state, NULL) : NULL;
    const char *p = product ? (*env)->GetStringUTFChars(env, product, NULL) : NULL;
    const char *v = version ? (*env)->GetStringUTFChars(env, version, NULL) : NULL;
    if (vm == NULL) {
        (*env)->GetJavaVM(env, &vm);
        engine_cls = (*env)->NewGlobalRef(env, cls);
        calls_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "calls/NativeCallManager"));
        audio_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "media/audio/AudioHandler"));
    }
    close_pipes();
    end_all_calls();
    const char *slash = f ? strrchr(f, '/') : NULL;
    snprintf(folder, sizeof folder, "%.*s", slash ? (int) (slash - f) : 1, slash ? f : ".");
    running = 1;
    trace(env, L_INFO, "engine started: %s %s", p ? p : "", v ? v : "");
    if (f) (*env)->ReleaseStringUTFChars(env, state, f);
    if (p) (*env)->ReleaseStringUTFChars(env, product, p);
    if (v) (*env)->ReleaseStringUTFChars(env, version, v);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(engine_NativeInitializer, destroy)(JNIEnv *env, jclass cls, jstring cp, jstring model)
{
    running = 0;
    close_pipes();
    end_all_calls();
    trace(env, L_INFO, "engine stopped");
}

JNIEXPORT jboolean JNICALL FN(engine_NativeInitializer, sendJsonMessage)(JNIEnv *env, jclass cls, jint id, jstring json)
{
    if (!running) {
        trace(env, L_ERROR, "sendJsonMessage(%d) engine not running", id);
        return JNI_FALSE;
    }
    trace(env, L_DEBUG, "sendJsonMessage(%d)", id);
    const char *s = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    handle(env, 0, id, s ? s : "{}");
    if (s) (*env)->ReleaseStringUTFChars(env, json, s);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- audio engine */

#define RING 48000
static short ring[RING];
static int ring_read, ring_count;
static int mic_gain, speaker_gain;                   /* dB, 0 = off */

/* figures of the running call and of the last ended one */
static double jitter_sum, jitter_max, jitter_min, frames_total, frames_lost;
static double last_interval_ms, last_push_ms, jitter_count;
static double last_jitter[4], last_loss[3];

static double now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static short scaled(short s, int db)
{
    if (db == 0) return s;
    double v = s;                                    /* one dB is a factor of 10^(1/20) */
    for (int i = 0; i < (db < 0 ? -db : db); i++) v = db < 0 ? v / 1.1220184543 : v * 1.1220184543;
    return v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
}

JNIEXPORT void JNICALL FN(media_audio_Recorder, pushAudio)(JNIEnv *env, jobject self, jlong engine, jshortArray samples, jint begin, jint size)
{
    if (size <= 0) return;
    short *buf = malloc(sizeof(short) * size);
    (*env)->GetShortArrayRegion(env, samples, begin, size, buf);
    if ((*env)->ExceptionCheck(env)) { free(buf); return; }
    pthread_mutex_lock(&lock);
    double t = now_ms();
    if (last_push_ms > 0) {
        double interval = t - last_push_ms;
        if (last_interval_ms > 0) {
            double j = interval > last_interval_ms ? interval - last_interval_ms : last_interval_ms - interval;
            jitter_sum += j;
            jitter_count += 1;
            if (j > jitter_max) jitter_max = j;
            if (jitter_count == 1 || j < jitter_min) jitter_min = j;
        }
        last_interval_ms = interval;
    }
    last_push_ms = t;
    for (int i = 0; i < size; i++) {
        ring[(ring_read + ring_count) % RING] = scaled(buf[i], mic_gain);
        if (ring_count < RING) ring_count++;
        else ring_read = (ring_read + 1) % RING;
    }
    pthread_mutex_unlock(&lock);
    free(buf);
}

JNIEXPORT jint JNICALL FN(media_audio_AudioBufferInputStream, read)(JNIEnv *env, jobject self, jlong engine, jshortArray buffer, jint offset, jint len)
{
    if (len <= 0) return 0;
    short *buf = malloc(sizeof(short) * len);
    pthread_mutex_lock(&lock);
    int have = ring_count < len ? ring_count : len;
    for (int i = 0; i < len; i++) {
        buf[i] = i < have ? scaled(ring[(ring_read + i) % RING], speaker_gain) : 0;
    }
    ring_read = (ring_read + have) % RING;
    ring_count -= have;
    frames_total += 1;
    if (have < len) frames_lost += 1;                /* concealed with silence */
    pthread_mutex_unlock(&lock);
    (*env)->SetShortArrayRegion(env, buffer, offset, len, buf);
    free(buf);
    return (*env)->ExceptionCheck(env) ? 0 : len;
}

JNIEXPORT void JNICALL FN(media_audio_Recorder, setMicGain)(JNIEnv *env, jobject self, jlong engine, jboolean enabled, jbyte gain)
{
    mic_gain = enabled ? gain : 0;
    trace(env, L_DEBUG, "setMicGain(%d)", mic_gain);
}

JNIEXPORT void JNICALL FN(media_audio_Player, setSpeakerGain)(JNIEnv *env, jobject self, jlong engine, jboolean enabled, jbyte gain)
{
    speaker_gain = enabled ? gain : 0;
    trace(env, L_DEBUG, "setSpeakerGain(%d)", speaker_gain);
}

JNIEXPORT void JNICALL FN(media_audio_AudioHandler, pushAvailableAudioPaths)(JNIEnv *env, jobject self, jstring paths)
{
    const char *s = paths ? (*env)->GetStringUTFChars(env, paths, NULL) : NULL;
    trace(env, L_DEBUG, "pushAvailableAudioPaths(%s)", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, paths, s);
}

JNIEXPORT void JNICALL FN(media_audio_AudioHandler, pushCurrentAudioPath)(JNIEnv *env, jobject self, jint path)
{
    trace(env, L_DEBUG, "pushCurrentAudioPath(%d)", path);
}

JNIEXPORT void JNICALL FN(media_audio_AudioHandler, pushHeadsetButtonClick)(JNIEnv *env, jobject self, jboolean longClick)
{
    trace(env, L_DEBUG, "pushHeadsetButtonClick(%s)", longClick ? "long" : "short");
}

/* ---------------------------------------------------------------- calls */

static void end_of_call(void)
{
    pthread_mutex_lock(&lock);
    last_jitter[0] = jitter_count > 0 ? jitter_sum / jitter_count : 0;
    last_jitter[1] = jitter_max;
    last_jitter[2] = jitter_min;
    last_jitter[3] = jitter_count;
    last_loss[0] = frames_total > 0 ? 100.0 * frames_lost / frames_total : 0;
    last_loss[1] = frames_lost;
    last_loss[2] = frames_total;
    jitter_sum = jitter_max = jitter_min = jitter_count = frames_total = frames_lost = 0;
    last_interval_ms = last_push_ms = 0;
    pthread_mutex_unlock(&lock);
}

/* NativeCallManager.CALL_STATE */
enum { S_RINGING = 1, S_CALLING = 3, S_ACTIVE = 4 };

/* A call the engine plays: the uid it handed out (0: a free slot), its state and hold state, the
   remote number and the SIP id (a pushed call's id). */
struct call { int uid, state, hold; char number[128], sip[128]; };
static struct call calls[8];
static int last_uid;
static pthread_mutex_t calls_lock = PTHREAD_MUTEX_INITIALIZER;

static struct call *new_call(const char *number, const char *sip, int state)
{
    struct call *c = NULL;
    pthread_mutex_lock(&calls_lock);
    for (int i = 0; i < 8 && c == NULL; i++) {
        if (calls[i].uid == 0) {
            c = &calls[i];
            c->uid = ++last_uid;
            c->state = state;
            c->hold = 0;
            snprintf(c->number, sizeof c->number, "%s", number);
            snprintf(c->sip, sizeof c->sip, "%s", sip);
        }
    }
    pthread_mutex_unlock(&calls_lock);
    return c;
}

static struct call *find_call(int uid)
{
    struct call *c = NULL;
    pthread_mutex_lock(&calls_lock);
    for (int i = 0; i < 8; i++) {
        if (uid > 0 && calls[i].uid == uid) c = &calls[i];
    }
    pthread_mutex_unlock(&calls_lock);
    return c;
}

static void end_all_calls(void)
{
    pthread_mutex_lock(&calls_lock);
    memset(calls, 0, sizeof calls);
    pthread_mutex_unlock(&calls_lock);
}

/* A call's event: to NativeCallManager.onPSPEvent (Telecom), then the AudioHandler up-call named,
   then to the page with the call's uid, number, state and hold state. Returns whether the call
   still runs after the up-calls (Telecom may have ended it). */
static int call_event(JNIEnv *env, int pipe, int id, struct call *c, const char *audio)
{
    char props[512];
    snprintf(props, sizeof props, "{\"4\":\"%d\",\"2\":\"%s\",\"17\":\"%d\",\"18\":\"%d\"}", c->uid, c->number, c->state, c->hold);
    const char *a[5] = { c->sip, "", "", "", c->number };  /* sipID, paidName, paidNumber, sipName, sipNumber */
    jobjectArray args = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 5; i++) (*env)->SetObjectArrayElement(env, args, i, (*env)->NewStringUTF(env, a[i]));
    jmethodID m = (*env)->GetStaticMethodID(env, calls_cls, "onPSPEvent", "(IIII[Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, calls_cls, m, id, c->uid, c->state, c->hold, args);
    upcall_done(env);
    if (c->uid == 0) return 0;
    if (audio != NULL) {
        (*env)->CallStaticVoidMethod(env, audio_cls, (*env)->GetStaticMethodID(env, audio_cls, audio, "()V"));
        upcall_done(env);
    }
    up(env, pipe, id, props);
    return 1;
}

static void answer_call(JNIEnv *env, int pipe, struct call *c)
{
    if (c->state != S_RINGING) return;
    c->state = S_ACTIVE;
    call_event(env, pipe, 3014, c, "setCallActiveJNI");      /* EvCallIncomingAnswered */
}

static void hold_call(JNIEnv *env, int pipe, struct call *c, int held)
{
    c->hold = held;
    call_event(env, pipe, 3006, c, NULL);                     /* EvCallStateChanged */
}

static void end_call(JNIEnv *env, int pipe, struct call *c)
{
    struct call ended = *c;
    int left = 0;
    pthread_mutex_lock(&calls_lock);
    c->uid = 0;
    for (int i = 0; i < 8; i++) left += calls[i].uid != 0;
    pthread_mutex_unlock(&calls_lock);
    call_event(env, pipe, 3005, &ended, left == 0 ? "setIdleJNI" : NULL);    /* EvCallTerminated */
}

/* Plays the engine's part for one top-down message (IMessageIds); what it reports goes back the
   way the message came. */
static void handle(JNIEnv *env, int pipe, int id, const char *json)
{
    char v[128], w[128], props[1300];
    struct call *c = NULL;
    if (id > 3000 && id <= 3005 && (c = find_call(atoi(value(json, "4", v, sizeof v)))) == NULL) {
        trace(env, L_WARNING, "message %d for no call", id);
        return;
    }
    switch (id) {
    case 0:     /* the SIP stack is up; the answer names the pipes (PipePathUp 26, PipePathDown 27) */
        if (open_pipes(env)) snprintf(props, sizeof props, "{\"26\":\"%s\",\"27\":\"%s\"}", pipe_up, pipe_down);
        else strcpy(props, "{}");
        up(env, pipe, 4, props);
        break;
    case 3000:  /* Call the number: it rings out, and the far end answers */
        if ((c = new_call(value(json, "2", v, sizeof v), "", S_CALLING)) != NULL
                && call_event(env, pipe, 3001, c, NULL) && call_event(env, pipe, 3002, c, "setRingbackJNI")) {
            c->state = S_ACTIVE;
            call_event(env, pipe, 3003, c, "setCallActiveJNI");
        }
        break;
    case 3001:  /* Answer */
        answer_call(env, pipe, c);
        break;
    case 3002:  /* Reject */
    case 3003:  /* Terminate */
        end_of_call();
        end_call(env, pipe, c);
        break;
    case 3004:  /* Hold */
    case 3005:  /* Resume */
        hold_call(env, pipe, c, id == 3004);
        break;
    default:
        if (success_event(id) >= 0) up(env, pipe, success_event(id), "{}");
        /* a registration that carries a call push's id: that call arrives, from the push's caller */
        if (id == 2000 && *value(json, "callId", w, sizeof w)
                && (c = new_call(value(json, "loc-args", v, sizeof v), w, S_RINGING)) != NULL) {
            call_event(env, pipe, 3000, c, "setRingingJNI");   /* EvCallIncoming */
        }
    }
}

JNIEXPORT void JNICALL FN(calls_NativeCallManager, answerCall)(JNIEnv *env, jclass cls, jint uid)
{
    trace(env, L_INFO, "answerCall(%d)", uid);
    struct call *c = find_call(uid);
    if (c != NULL) answer_call(env, up_fd >= 0, c);
}

JNIEXPORT void JNICALL FN(calls_NativeCallManager, holdCall)(JNIEnv *env, jclass cls, jint uid)
{
    trace(env, L_INFO, "holdCall(%d)", uid);
    struct call *c = find_call(uid);
    if (c != NULL) hold_call(env, up_fd >= 0, c, 1);
}

JNIEXPORT void JNICALL FN(calls_NativeCallManager, retrieveCall)(JNIEnv *env, jclass cls, jint uid)
{
    trace(env, L_INFO, "retrieveCall(%d)", uid);
    struct call *c = find_call(uid);
    if (c != NULL) hold_call(env, up_fd >= 0, c, 0);
}

JNIEXPORT void JNICALL FN(calls_NativeCallManager, muteCalls)(JNIEnv *env, jclass cls, jboolean mute) { trace(env, L_INFO, "muteCalls(%d)", mute); }

JNIEXPORT void JNICALL FN(calls_NativeCallManager, terminateCall)(JNIEnv *env, jclass cls, jint uid, jint code)
{
    end_of_call();
    trace(env, L_INFO, "terminateCall(%d, %d)", uid, code);
    struct call *c = find_call(uid);
    if (c != NULL) end_call(env, up_fd >= 0, c);
}

static void fill(JNIEnv *env, jdoubleArray stats, const double *v, int n)
{
    if (stats == NULL) return;
    jsize len = (*env)->GetArrayLength(env, stats);
    pthread_mutex_lock(&lock);
    double copy[4];
    memcpy(copy, v, sizeof(double) * n);
    pthread_mutex_unlock(&lock);
    (*env)->SetDoubleArrayRegion(env, stats, 0, len < n ? len : n, copy);
}

/* mean, max and min jitter in ms and the number of intervals measured */
JNIEXPORT void JNICALL FN(util_CallStatistics, getLastCallJitterStats)(JNIEnv *env, jclass cls, jdoubleArray stats) { fill(env, stats, last_jitter, 4); }
/* loss in percent, frames concealed, frames played */
JNIEXPORT void JNICALL FN(util_CallStatistics, getLastCallPacketLossStats)(JNIEnv *env, jclass cls, jdoubleArray stats) { fill(env, stats, last_loss, 3); }

/* ---------------------------------------------------------------- network */

JNIEXPORT void JNICALL FN(net_HttpsClient, onHttpsResult)(JNIEnv *env, jobject self, jint reqId, jint code, jstring body, jobjectArray names, jobjectArray values)
{
    jsize len = body ? (*env)->GetStringUTFLength(env, body) : -1;
    jsize headers = names ? (*env)->GetArrayLength(env, names) : 0;
    trace(env, L_INFO, "onHttpsResult(%d, %d, %d bytes, %d headers)", reqId, code, len, headers);
}

/* ---------------------------------------------------------------- video engine */

JNIEXPORT void JNICALL FN(media_video_VideoEngineHandler, sendVideo)(JNIEnv *env, jclass cls, jbyteArray data, jint size, jlong engine)
{
    jbyte first = 0;
    if (size > 0) (*env)->GetByteArrayRegion(env, data, 0, 1, &first);
    if (!(*env)->ExceptionCheck(env)) trace(env, L_DEBUG, "sendVideo(NAL %d, %d bytes)", first & 0x1F, size);
}

JNIEXPORT void JNICALL FN(media_video_VideoEngineHandler, nativeSetSurface)(JNIEnv *env, jclass cls, jint channel, jobject surface, jlong engine)
{
    trace(env, L_DEBUG, "setSurface(%d, %s)", channel, surface ? "surface" : "none");
}

JNIEXPORT void JNICALL FN(media_video_VideoEngineHandler, updateAspectRatioNative)(JNIEnv *env, jclass cls, jstring ratio, jlong engine)
{
    const char *s = ratio ? (*env)->GetStringUTFChars(env, ratio, NULL) : NULL;
    trace(env, L_DEBUG, "updateAspectRatio(%s)", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, ratio, s);
}

static int ceil16(int v) { return (v + 15) / 16 * 16; }

/*
 * Rotates a YV12 frame (Y plane with stride w, then V and U with stride w/2 rounded up to 16) by
 * `rotation` degrees clockwise into a width x height frame in the encoder's color format:
 * I420 for the planar formats (19, 20), NV12 for the semi-planar ones (21, 39 and the vendor
 * formats). The source is height x width for 90 and 270 degrees. The result holds at least
 * `bufferSize` bytes.
 */
JNIEXPORT jbyteArray JNICALL FN(media_video_YUVHelper, rotateYV12To420)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jint rotation, jint colorFormat, jint bufferSize)
{
    jclass oob = (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException");
    if (data == NULL || width <= 0 || height <= 0) {
        (*env)->ThrowNew(env, oob, "no frame");
        return NULL;
    }
    int turned = rotation == 90 || rotation == 270;
    int sw = turned ? height : width, sh = turned ? width : height;
    int cs = (sw / 2 % 16) ? ceil16(sw / 2) : sw / 2;
    int need = sw * sh + cs * sh;
    jsize have = (*env)->GetArrayLength(env, data);
    if (have < need) {
        (*env)->ThrowNew(env, oob, "frame smaller than its YV12 size");
        return NULL;
    }
    int outSize = width * height + 2 * (width / 2) * (height / 2);
    if (need > outSize) outSize = need;
    if (bufferSize > outSize) outSize = bufferSize;

    unsigned char *src = malloc(have), *out = calloc(outSize, 1);
    (*env)->GetByteArrayRegion(env, data, 0, have, (jbyte *) src);
    const unsigned char *sv = src + sw * sh, *su = sv + cs * (sh / 2);
    int planar = colorFormat == 19 || colorFormat == 20;
    int cw = width / 2, ch = height / 2;
    unsigned char *oy = out, *ou = out + width * height, *ov = ou + cw * ch;

    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int sx, sy;
            switch (rotation) {
            case 90: sx = y; sy = sh - 1 - x; break;
            case 180: sx = sw - 1 - x; sy = sh - 1 - y; break;
            case 270: sx = sw - 1 - y; sy = x; break;
            default: sx = x; sy = y; break;
            }
            oy[y * width + x] = src[sy * sw + sx];
            if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < cw && y / 2 < ch) {
                int ci = (sy / 2) * cs + sx / 2;
                int o = (y / 2) * cw + x / 2;
                if (planar) {
                    ou[o] = su[ci];
                    ov[o] = sv[ci];
                } else {
                    ou[2 * o] = su[ci];
                    ou[2 * o + 1] = sv[ci];
                }
            }
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, outSize);
    (*env)->SetByteArrayRegion(env, result, 0, outSize, (jbyte *) out);
    free(src);
    free(out);
    return result;
}
