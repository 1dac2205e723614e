/*
 * A plain stand-in for the camera SDK's native libraries (BCNetSDK here; PPCS_API and voiceRecog
 * are empty) and for the cameras behind them. It implements the natives of
 * com.zendenia.libs.Device and com.zendenia.libs.Search that the app calls. Each camera is a
 * folder <root>/<UID>, root being the system property camera.stub.dir or else $CAMERA_STUB_DIR:
 * camera.properties, clock, commands.log, live.h264, live.adpcm, snapshot.jpg, tf/, alarm/,
 * talk.adpcm and files/. A camera answers later, from its device's own threads, through the
 * methods of the object given to SetSDKCallBack (SetSearchDeviceCallBack for the search).
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MARK (-1474975147)
#define HEADER 32
/* A frame goes in one packet, up to the 100 KB of the app's first-frame buffer. */
#define MAX_PAYLOAD (100 * 1024 - HEADER)
#define AUDIO_CHUNK 256

/* A ConfigData command to answer, or a file to transmit (dst set). */
struct job {
    int cmd;
    char *json, *dst, *local;
    struct job *next;
};

struct dev;

/* A thread that sends a file as stream packets to method until it is stopped; with no method, it
 * copies the packets' payloads to dst and counts the bytes sent, headers included, as a download. */
struct pump {
    struct dev *dev;
    pthread_t thread;
    int on, stop;
    const char *method;
    int kind; /* 1 video: H.264 split at NAL units; 6 audio: ADPCM in 256-byte chunks */
    int loop, pace_ms;
    long long seek, sent;
    char path[PATH_MAX], dst[PATH_MAX];
};

struct dev {
    int did, users, quit, talk;
    char uid[256], user[256], password[256];
    char dir[1024];
    jobject cb;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t worker;
    struct job *jobs, *last;
    struct pump live, sound, playback, download;
    struct dev *next;
};

struct buf {
    char *s;
    size_t len, cap;
};

struct entry {
    long long time;
    char name[256];
};

static JavaVM *vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static struct dev *devices;
static int next_did = 1;
static jobject search_cb;
static pthread_t search_thread;
static int searching;
static char search_root[512];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

static JNIEnv *attach(void)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    return env;
}

static void put(struct buf *b, const char *fmt, ...)
{
    va_list ap;
    int n;

    va_start(ap, fmt);
    n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->len, n + 1, fmt, ap);
    va_end(ap);
    b->len += n;
}

static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *data;
    long n;

    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    rewind(f);
    data = malloc(n > 0 ? n : 1);
    *len = fread(data, 1, n, f);
    fclose(f);
    return data;
}

static void jcopy(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c;

    out[0] = 0;
    if (s != NULL) {
        c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static char *jdup(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;

    if (s == NULL) {
        return NULL;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* The cameras' folder: the system property camera.stub.dir, else $CAMERA_STUB_DIR. */
static void stub_root(JNIEnv *env, char *out, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "camera.stub.dir");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, key);

    jcopy(env, value, out, size);
    if (value == NULL && getenv("CAMERA_STUB_DIR") != NULL) {
        snprintf(out, size, "%s", getenv("CAMERA_STUB_DIR"));
    }
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
}

/* The value of key in dir/camera.properties; 0 when it is not there. */
static int prop(const char *dir, const char *key, char *out, size_t size)
{
    char path[PATH_MAX], line[1024];
    size_t n = strlen(key);
    int found = 0;
    FILE *f;

    snprintf(path, sizeof path, "%s/camera.properties", dir);
    if ((f = fopen(path, "r")) == NULL) {
        return 0;
    }
    while (!found && fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, key, n) == 0 && line[n] == '=') {
            line[strcspn(line, "\r\n")] = 0;
            snprintf(out, size, "%s", line + n + 1);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static const char *sprop(const char *dir, const char *key, char *out, size_t size)
{
    if (!prop(dir, key, out, size)) {
        out[0] = 0;
    }
    return out;
}

static long iprop(const char *dir, const char *key)
{
    char value[64];

    return prop(dir, key, value, sizeof value) ? atol(value) : 0;
}

static long long json_num(const char *json, const char *key)
{
    char pat[64];
    const char *p;

    snprintf(pat, sizeof pat, "\"%s\":", key);
    p = json != NULL ? strstr(json, pat) : NULL;
    return p != NULL ? strtoll(p + strlen(pat), NULL, 10) : 0;
}

static void json_str(const char *json, const char *key, char *out, size_t size)
{
    char pat[64];
    const char *p;

    snprintf(pat, sizeof pat, "\"%s\":\"", key);
    p = json != NULL ? strstr(json, pat) : NULL;
    out[0] = 0;
    if (p != NULL) {
        p += strlen(pat);
        snprintf(out, size, "%.*s", (int) strcspn(p, "\""), p);
    }
}

/* The camera's now: real time plus the offset in its clock file. */
static long long camera_now(struct dev *d)
{
    char path[PATH_MAX];
    long long offset = 0;
    FILE *f;

    snprintf(path, sizeof path, "%s/clock", d->dir);
    if ((f = fopen(path, "r")) != NULL) {
        if (fscanf(f, "%lld", &offset) != 1) {
            offset = 0;
        }
        fclose(f);
    }
    return time(NULL) + offset;
}

static void set_clock(struct dev *d, long long now)
{
    char path[PATH_MAX];
    FILE *f;

    snprintf(path, sizeof path, "%s/clock", d->dir);
    if ((f = fopen(path, "w")) != NULL) {
        fprintf(f, "%lld\n", now - (long long) time(NULL));
        fclose(f);
    }
}

/* Where the next Annex-B start code at or after from begins, or n. */
static size_t next_start(const unsigned char *b, size_t n, size_t from)
{
    size_t i;

    for (i = from; i + 3 <= n; i++) {
        if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
            return i > from && b[i - 1] == 0 ? i - 1 : i;
        }
    }
    return n;
}

/* True when the bytes at pos start a picture slice, or are the rest of a cut NAL unit. */
static int ends_packet(const unsigned char *b, size_t n, size_t pos)
{
    size_t h;
    int type;

    if (pos + 4 <= n && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1) {
        h = pos + 3;
    } else if (pos + 5 <= n && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 0 && b[pos + 3] == 1) {
        h = pos + 4;
    } else {
        return 1;
    }
    type = b[h] & 0x1f;
    return type >= 1 && type <= 5;
}

/* The payload length of the video packet at pos: whole NAL units up to and with the first
 * picture slice, at most MAX_PAYLOAD bytes (a bigger NAL unit is cut). */
static size_t video_len(const unsigned char *b, size_t n, size_t pos)
{
    size_t end = pos, next;
    int last;

    while (end < n) {
        next = next_start(b, n, end + 3);
        last = ends_packet(b, n, end);
        if (next - pos > MAX_PAYLOAD) {
            return end > pos ? end - pos : MAX_PAYLOAD;
        }
        end = next;
        if (last) {
            break;
        }
    }
    return end - pos;
}

/* The bytes the camera sends for a record: the file and a header per packet. */
static long record_size(const char *path)
{
    size_t n, pos = 0;
    unsigned char *data = read_file(path, &n);
    long size;

    if (data == NULL) {
        return 0;
    }
    size = n;
    while (pos < n) {
        pos += video_len(data, n, pos);
        size += HEADER;
    }
    free(data);
    return size;
}

static int by_time(const void *a, const void *b)
{
    const struct entry *x = a, *y = b;

    return x->time != y->time ? (x->time < y->time ? -1 : 1) : strcmp(x->name, y->name);
}

/* The files of dir named <epoch>_... with the epoch within [from, to], by time. */
static int list(const char *dir, long long from, long long to, struct entry **out)
{
    DIR *dp = opendir(dir);
    struct dirent *e;
    struct entry *v = NULL;
    int n = 0;
    long long t;
    char *end;

    while (dp != NULL && (e = readdir(dp)) != NULL) {
        t = strtoll(e->d_name, &end, 10);
        if (end == e->d_name || *end != '_' || t < from || t > to) {
            continue;
        }
        v = realloc(v, (n + 1) * sizeof *v);
        v[n].time = t;
        snprintf(v[n].name, sizeof v[n].name, "%s", e->d_name);
        n++;
    }
    if (dp != NULL) {
        closedir(dp);
    }
    if (n > 0) {
        qsort(v, n, sizeof *v, by_time);
    }
    *out = v;
    return n;
}

/* Calls a void method on cb (if any) and clears what it throws. */
static void call(JNIEnv *env, jobject cb, const char *method, const char *sig, ...)
{
    jmethodID m;
    va_list ap;

    if (cb == NULL) {
        return;
    }
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), method, sig);
    if (m != NULL) {
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, cb, m, ap);
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jobject callback_of(JNIEnv *env, struct dev *d)
{
    jobject cb;

    pthread_mutex_lock(&d->lock);
    cb = d->cb != NULL ? (*env)->NewLocalRef(env, d->cb) : NULL;
    pthread_mutex_unlock(&d->lock);
    return cb;
}

/* method(did, arg, bytes, len): ConfigCallBack, RealDataCallBack or PlayBackCallBack. */
static void send_bytes(JNIEnv *env, struct dev *d, const char *method, int arg, const void *data, int len)
{
    jbyteArray a;

    (*env)->PushLocalFrame(env, 8);
    a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, data);
    call(env, callback_of(env, d), method, "(II[BI)V", d->did, arg, a, len);
    (*env)->PopLocalFrame(env, NULL);
}

/* Waits ms, or less when *stop is set; returns *stop. */
static int nap(struct dev *d, int *stop, int ms)
{
    struct timespec t;
    int r;

    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_nsec += ms * 1000000L;
    t.tv_sec += t.tv_nsec / 1000000000L;
    t.tv_nsec %= 1000000000L;
    pthread_mutex_lock(&d->lock);
    while (!*stop && pthread_cond_timedwait(&d->cond, &d->lock, &t) != ETIMEDOUT) {
    }
    r = *stop;
    pthread_mutex_unlock(&d->lock);
    return r;
}

static void le32(unsigned char *p, unsigned int v)
{
    p[0] = v;
    p[1] = v >> 8;
    p[2] = v >> 16;
    p[3] = v >> 24;
}

static void *pump_run(void *arg)
{
    struct pump *p = arg;
    JNIEnv *env = attach();
    size_t n = 0, pos = 0, len;
    long long counted = 0;
    unsigned int count = 0;
    int skip;
    unsigned char *data = read_file(p->path, &n);
    unsigned char pkt[HEADER + MAX_PAYLOAD];
    FILE *out = p->method == NULL && data != NULL ? fopen(p->dst, "wb") : NULL;

    while (data != NULL && pos < n && (p->method != NULL || out != NULL)) {
        len = p->kind == 1 ? video_len(data, n, pos) : (n - pos < AUDIO_CHUNK ? n - pos : AUDIO_CHUNK);
        skip = counted < p->seek;
        if (skip) {
            counted += len + HEADER;
        } else if (out != NULL) {
            fwrite(data + pos, 1, len, out);
            fflush(out);
            pthread_mutex_lock(&p->dev->lock);
            p->sent += len + HEADER;
            pthread_mutex_unlock(&p->dev->lock);
        } else {
            memset(pkt, 0, HEADER);
            le32(pkt, MARK);
            pkt[4] = p->kind;
            le32(pkt + 8, count++);
            le32(pkt + 16, len);
            pkt[21] = 1;
            memcpy(pkt + HEADER, data + pos, len);
            send_bytes(env, p->dev, p->method, p->kind, pkt, len + HEADER);
        }
        if (!skip && nap(p->dev, &p->stop, p->pace_ms)) {
            break;
        }
        pos += len;
        if (pos == n && p->loop) {
            pos = 0;
        }
    }
    if (out != NULL) {
        fclose(out);
    }
    free(data);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void pump_stop(struct dev *d, struct pump *p)
{
    pthread_t t;
    int on;

    pthread_mutex_lock(&d->lock);
    on = p->on;
    p->on = 0;
    p->stop = 1;
    t = p->thread;
    pthread_cond_broadcast(&d->cond);
    pthread_mutex_unlock(&d->lock);
    if (on) {
        pthread_join(t, NULL);
    }
}

static int pump_start(struct dev *d, struct pump *p, const char *path, long long seek)
{
    pump_stop(d, p);
    snprintf(p->path, sizeof p->path, "%s", path);
    p->seek = seek;
    p->stop = 0;
    if (pthread_create(&p->thread, NULL, pump_run, p) != 0) {
        return -1;
    }
    pthread_mutex_lock(&d->lock);
    p->on = 1;
    pthread_mutex_unlock(&d->lock);
    return 0;
}

static void pump_init(struct pump *p, struct dev *d, const char *method, int kind, int loop, int pace_ms)
{
    p->dev = d;
    p->method = method;
    p->kind = kind;
    p->loop = loop;
    p->pace_ms = pace_ms;
}

static void answer_file(JNIEnv *env, struct dev *d, int cmd, const char *path)
{
    size_t n;
    unsigned char *data = read_file(path, &n);

    if (data != NULL) {
        send_bytes(env, d, "ConfigCallBack", cmd, data, n);
        free(data);
    }
}

static void answer(JNIEnv *env, struct dev *d, int cmd, const char *json)
{
    struct buf b = {0};
    char path[PATH_MAX], s1[256], s2[256], when[32];
    struct entry *v, *r;
    int i, n, nr;
    time_t t;
    struct tm tm;

    switch (cmd) {
    case 24577:
        put(&b, "{\"sys_ver\":\"%s\",\"alias\":\"%s\",\"devicetype\":%ld,\"sdstatus\":%ld,\"sdtotal\":%ld,"
            "\"sdfree\":%ld", sprop(d->dir, "sys_ver", s1, sizeof s1), sprop(d->dir, "name", s2, sizeof s2),
            iprop(d->dir, "type"), iprop(d->dir, "sdstatus"), iprop(d->dir, "sdtotal"), iprop(d->dir, "sdfree"));
        if (prop(d->dir, "battery", s1, sizeof s1)) {
            put(&b, ",\"batstatus\":%ld", atol(s1));
        }
        put(&b, "}");
        break;
    case 24578:
    case 8214:
        put(&b, "{");
        if (cmd == 24578) {
            put(&b, "\"user3_name\":\"%s\",\"user2_name\":\"\",", sprop(d->dir, "user", s1, sizeof s1));
        }
        put(&b, "\"now\":%lld,\"tz\":%ld,\"ntp_enable\":0,\"ntp_svr\":\"pool.ntp.org\"}", camera_now(d),
            iprop(d->dir, "tz"));
        break;
    case 24579:
        put(&b, "{\"ircut\":0,\"Cameratype\":%ld}", iprop(d->dir, "type"));
        break;
    case 24767:
        put(&b, "{\"zonestatus\":0}");
        break;
    case 24597:
        snprintf(path, sizeof path, "%s/snapshot.jpg", d->dir);
        answer_file(env, d, cmd, path);
        break;
    case 24839:
        json_str(json, "tf_filename", s1, sizeof s1);
        if (s1[0] != 0 && strchr(s1, '/') == NULL) {
            snprintf(path, sizeof path, "%s/alarm/%s", d->dir, s1);
            answer_file(env, d, cmd, path);
        }
        break;
    case 24583:
        snprintf(path, sizeof path, "%s/tf", d->dir);
        n = list(path, json_num(json, "start_date"), json_num(json, "end_date"), &v);
        put(&b, "{\"array\":[");
        for (i = 0; i < n; i++) {
            snprintf(path, sizeof path, "%s/tf/%s", d->dir, v[i].name);
            put(&b, "%s{\"record_name0\":\"%s\",\"record_time0\":\"%lld\",\"record_size0\":%ld}", i > 0 ? "," : "",
                v[i].name, v[i].time, record_size(path));
        }
        put(&b, "]}");
        free(v);
        break;
    case 24627:
        snprintf(path, sizeof path, "%s/alarm", d->dir);
        n = list(path, json_num(json, "start_date"), json_num(json, "end_date"), &v);
        put(&b, "{\"array\":[");
        for (i = 0; i < n; i++) {
            snprintf(path, sizeof path, "%s/tf", d->dir);
            nr = list(path, v[i].time, v[i].time, &r);
            snprintf(path, sizeof path, "%s/tf/%s", d->dir, nr > 0 ? r[0].name : "");
            t = (time_t) v[i].time;
            localtime_r(&t, &tm);
            strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);
            put(&b, "%s{\"alarm_pic0\":\"%s\",\"record_name0\":\"%s\",\"alarm_time0\":\"%s\",\"record_size0\":%ld,"
                "\"alarm_type0\":%d}", i > 0 ? "," : "", v[i].name, nr > 0 ? r[0].name : "", when,
                nr > 0 ? record_size(path) : 0L, atoi(strchr(v[i].name, '_') + 1));
            free(r);
        }
        put(&b, "]}");
        free(v);
        break;
    case 24595:
    case 8213:
        if (json != NULL && strstr(json, "\"now\":") != NULL) {
            set_clock(d, json_num(json, "now"));
        }
        /* fall through */
    case 24594:
    case 24601:
    case 10040:
    case 24588:
    case 24590:
    case 24592:
    case 24593:
    case 24617:
    case 24766:
    case 24774:
    case 24810:
    case 24811:
    case 24840:
        put(&b, "{\"result\":\"ok\"}");
        break;
    }
    if (b.s != NULL) {
        send_bytes(env, d, "ConfigCallBack", cmd, b.s, b.len);
        free(b.s);
    }
}

/* Copies the local file to files/<basename of dst> in ten steps, reporting 0..100. */
static void transmit(JNIEnv *env, struct dev *d, struct job *j)
{
    char path[PATH_MAX];
    const char *base = strrchr(j->dst, '/');
    size_t n, done = 0, upto;
    unsigned char *data = read_file(j->local, &n);
    FILE *f;
    int i;

    snprintf(path, sizeof path, "%s/files", d->dir);
    mkdir(path, 0755);
    snprintf(path, sizeof path, "%s/files/%s", d->dir, base != NULL ? base + 1 : j->dst);
    f = data != NULL ? fopen(path, "wb") : NULL;
    for (i = 0; f != NULL && i <= 10; i++) {
        upto = n * i / 10;
        fwrite(data + done, 1, upto - done, f);
        fflush(f);
        done = upto;
        (*env)->PushLocalFrame(env, 4);
        call(env, callback_of(env, d), "TransmitFileCallBack", "(II)V", d->did, i * 10);
        (*env)->PopLocalFrame(env, NULL);
        if (i < 10 && nap(d, &d->quit, 20)) {
            break;
        }
    }
    if (f != NULL) {
        fclose(f);
    }
    free(data);
}

static void *worker_run(void *arg)
{
    struct dev *d = arg;
    JNIEnv *env = attach();
    struct job *j;

    for (;;) {
        pthread_mutex_lock(&d->lock);
        while (!d->quit && d->jobs == NULL) {
            pthread_cond_wait(&d->cond, &d->lock);
        }
        if (d->quit) {
            pthread_mutex_unlock(&d->lock);
            break;
        }
        j = d->jobs;
        d->jobs = j->next;
        if (d->jobs == NULL) {
            d->last = NULL;
        }
        pthread_mutex_unlock(&d->lock);
        if (j->dst != NULL) {
            transmit(env, d, j);
        } else {
            answer(env, d, j->cmd, j->json);
        }
        free(j->json);
        free(j->dst);
        free(j->local);
        free(j);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void enqueue(struct dev *d, struct job *j)
{
    pthread_mutex_lock(&d->lock);
    if (d->last != NULL) {
        d->last->next = j;
    } else {
        d->jobs = j;
    }
    d->last = j;
    pthread_cond_broadcast(&d->cond);
    pthread_mutex_unlock(&d->lock);
}

/* The device with this handle, kept from teardown until release(). */
static struct dev *get(int did)
{
    struct dev *d;

    pthread_mutex_lock(&g_lock);
    for (d = devices; d != NULL && d->did != did; d = d->next) {
    }
    if (d != NULL) {
        d->users++;
    }
    pthread_mutex_unlock(&g_lock);
    return d;
}

static void release(struct dev *d)
{
    pthread_mutex_lock(&g_lock);
    d->users--;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

/* Stops and joins the threads of a device taken off the list, then frees it. */
static void end_device(JNIEnv *env, struct dev *d)
{
    struct job *j;

    pthread_mutex_lock(&g_lock);
    while (d->users > 0) {
        pthread_cond_wait(&g_cond, &g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    pump_stop(d, &d->live);
    pump_stop(d, &d->sound);
    pump_stop(d, &d->playback);
    pump_stop(d, &d->download);
    pthread_mutex_lock(&d->lock);
    d->quit = 1;
    pthread_cond_broadcast(&d->cond);
    pthread_mutex_unlock(&d->lock);
    pthread_join(d->worker, NULL);
    while ((j = d->jobs) != NULL) {
        d->jobs = j->next;
        free(j->json);
        free(j->dst);
        free(j->local);
        free(j);
    }
    if (d->cb != NULL) {
        (*env)->DeleteGlobalRef(env, d->cb);
    }
    pthread_mutex_destroy(&d->lock);
    pthread_cond_destroy(&d->cond);
    free(d);
}

static void end_search(void)
{
    if (searching) {
        pthread_join(search_thread, NULL);
        searching = 0;
    }
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_Init(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_zendenia_libs_Device_Cleanup(JNIEnv *env, jclass cls)
{
    struct dev *d, *next;

    pthread_mutex_lock(&g_lock);
    d = devices;
    devices = NULL;
    pthread_mutex_unlock(&g_lock);
    for (; d != NULL; d = next) {
        next = d->next;
        end_device(env, d);
    }
    end_search();
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_NetDetect(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_CreateDevice(JNIEnv *env, jclass cls, jstring uid,
                                                                 jstring user, jstring password)
{
    struct dev *d = calloc(1, sizeof *d);
    char root[512];

    jcopy(env, uid, d->uid, sizeof d->uid);
    jcopy(env, user, d->user, sizeof d->user);
    jcopy(env, password, d->password, sizeof d->password);
    stub_root(env, root, sizeof root);
    snprintf(d->dir, sizeof d->dir, "%s/%s", root, d->uid);
    pthread_mutex_init(&d->lock, NULL);
    pthread_cond_init(&d->cond, NULL);
    pump_init(&d->live, d, "RealDataCallBack", 1, 1, 30);
    pump_init(&d->sound, d, "RealDataCallBack", 6, 1, 64);
    pump_init(&d->playback, d, "PlayBackCallBack", 1, 0, 30);
    pump_init(&d->download, d, NULL, 1, 0, 60);
    pthread_mutex_lock(&g_lock);
    d->did = next_did++;
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&d->worker, NULL, worker_run, d) != 0) {
        free(d);
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    d->next = devices;
    devices = d;
    pthread_mutex_unlock(&g_lock);
    return d->did;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_DeleteDevice(JNIEnv *env, jclass cls, jint did)
{
    struct dev **p, *d;

    pthread_mutex_lock(&g_lock);
    for (p = &devices; *p != NULL && (*p)->did != did; p = &(*p)->next) {
    }
    d = *p;
    if (d != NULL) {
        *p = d->next;
    }
    pthread_mutex_unlock(&g_lock);
    if (d == NULL) {
        return -1;
    }
    end_device(env, d);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_SetAutoReconnect(JNIEnv *env, jclass cls, jint did,
                                                                     jint on, jint delay)
{
    struct dev *d = get(did);

    if (d == NULL) {
        return -1;
    }
    release(d);
    return 0;
}

/* 0 when user and password match the camera's, -23 for a wrong password, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_Login(JNIEnv *env, jclass cls, jint did, jint timeout)
{
    struct dev *d = get(did);
    char value[256];
    int r;

    if (d == NULL) {
        return -1;
    }
    if (!prop(d->dir, "user", value, sizeof value) || strcmp(value, d->user) != 0) {
        r = -1;
    } else if (!prop(d->dir, "password", value, sizeof value) || strcmp(value, d->password) != 0) {
        r = -23;
    } else {
        r = 0;
    }
    release(d);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_SetSDKCallBack(JNIEnv *env, jclass cls, jint did, jobject obj)
{
    struct dev *d = get(did);

    if (d == NULL) {
        return -1;
    }
    pthread_mutex_lock(&d->lock);
    if (d->cb != NULL) {
        (*env)->DeleteGlobalRef(env, d->cb);
    }
    d->cb = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&d->lock);
    release(d);
    return 0;
}

/* Logs the command to commands.log; the answer follows from the device's thread. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_ConfigData(JNIEnv *env, jclass cls, jint did, jint cmd,
                                                               jstring json)
{
    struct dev *d = get(did);
    struct job *j;
    char path[PATH_MAX];
    FILE *f;

    if (d == NULL) {
        return -1;
    }
    j = calloc(1, sizeof *j);
    j->cmd = cmd;
    j->json = jdup(env, json);
    snprintf(path, sizeof path, "%s/commands.log", d->dir);
    if ((f = fopen(path, "a")) != NULL) {
        fprintf(f, "%d %s\n", cmd, j->json != NULL ? j->json : "");
        fclose(f);
    }
    enqueue(d, j);
    release(d);
    return 0;
}

static jint open_pump(JNIEnv *env, jint did, int which, const char *name, long long seek)
{
    struct dev *d = get(did);
    struct pump *p;
    char path[PATH_MAX];
    int r = 0;

    if (d == NULL) {
        return -1;
    }
    p = which == 0 ? &d->live : which == 1 ? &d->sound : which == 2 ? &d->playback : &d->download;
    snprintf(path, sizeof path, "%s/%s", d->dir, name);
    if (p != &d->sound && access(path, R_OK) != 0) {
        r = -1;
    } else {
        r = pump_start(d, p, path, seek);
    }
    release(d);
    return r;
}

static jint close_pump(jint did, int which)
{
    struct dev *d = get(did);

    if (d == NULL) {
        return -1;
    }
    pump_stop(d, which == 0 ? &d->live : which == 1 ? &d->sound : which == 2 ? &d->playback : &d->download);
    release(d);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_OpenStream(JNIEnv *env, jclass cls, jint did, jint quality)
{
    return open_pump(env, did, 0, "live.h264", 0);
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_CloseStream(JNIEnv *env, jclass cls, jint did)
{
    return close_pump(did, 0);
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_OpenSound(JNIEnv *env, jclass cls, jint did, jint type)
{
    return open_pump(env, did, 1, "live.adpcm", 0);
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_CloseSound(JNIEnv *env, jclass cls, jint did)
{
    return close_pump(did, 1);
}

/* Plays tf/<name> from the packet where seek bytes (payload + header each) are counted. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_OpenPlayBack(JNIEnv *env, jclass cls, jint did, jstring name,
                                                                 jint seek)
{
    char file[256], rel[300];

    jcopy(env, name, file, sizeof file);
    if (file[0] == 0 || strchr(file, '/') != NULL) {
        return -1;
    }
    snprintf(rel, sizeof rel, "tf/%s", file);
    return open_pump(env, did, 2, rel, seek);
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_ClosePlayBack(JNIEnv *env, jclass cls, jint did)
{
    return close_pump(did, 2);
}

static jint set_talk(jint did, int on)
{
    struct dev *d = get(did);

    if (d == NULL) {
        return -1;
    }
    pthread_mutex_lock(&d->lock);
    d->talk = on;
    pthread_mutex_unlock(&d->lock);
    release(d);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_OpenTalk(JNIEnv *env, jclass cls, jint did)
{
    return set_talk(did, 1);
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_CloseTalk(JNIEnv *env, jclass cls, jint did)
{
    return set_talk(did, 0);
}

/* Appends the bytes to talk.adpcm while talk is open. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_SendTalkData(JNIEnv *env, jclass cls, jint did, jbyteArray data,
                                                                 jint size)
{
    struct dev *d = get(did);
    char path[PATH_MAX];
    jbyte *bytes;
    FILE *f;
    int r = -1;

    if (d == NULL) {
        return -1;
    }
    snprintf(path, sizeof path, "%s/talk.adpcm", d->dir);
    pthread_mutex_lock(&d->lock);
    if (d->talk && (f = fopen(path, "ab")) != NULL) {
        bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fwrite(bytes, 1, size < (*env)->GetArrayLength(env, data) ? size : (*env)->GetArrayLength(env, data), f);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        fclose(f);
        r = 0;
    }
    pthread_mutex_unlock(&d->lock);
    release(d);
    return r;
}

/* Starts copying tf/<name> to localPath; the bytes sent so far follow through GetDownloadPos. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_DownloadFile(JNIEnv *env, jclass cls, jint did, jstring name,
                                                                 jstring local)
{
    struct dev *d = get(did);
    char file[256], path[PATH_MAX];
    int r = -1;

    if (d == NULL) {
        return -1;
    }
    jcopy(env, name, file, sizeof file);
    snprintf(path, sizeof path, "%s/tf/%s", d->dir, file);
    if (file[0] != 0 && strchr(file, '/') == NULL && access(path, R_OK) == 0) {
        pump_stop(d, &d->download);
        jcopy(env, local, d->download.dst, sizeof d->download.dst);
        d->download.sent = 0;
        r = pump_start(d, &d->download, path, 0);
    }
    release(d);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_GetDownloadPos(JNIEnv *env, jclass cls, jint did)
{
    struct dev *d = get(did);
    jint r;

    if (d == NULL) {
        return -1;
    }
    pthread_mutex_lock(&d->lock);
    r = (jint) d->download.sent;
    pthread_mutex_unlock(&d->lock);
    release(d);
    return r;
}

/* Ends the copy before it returns; the file keeps what was written. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_StopDownload(JNIEnv *env, jclass cls, jint did)
{
    return close_pump(did, 3);
}

/* Copies localPath to the camera's files/ folder; progress follows through TransmitFileCallBack. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Device_TransmitFile(JNIEnv *env, jclass cls, jint did, jstring dst,
                                                                 jstring local)
{
    struct dev *d = get(did);
    struct job *j;
    int r = -1;

    if (d == NULL) {
        return -1;
    }
    j = calloc(1, sizeof *j);
    j->dst = jdup(env, dst);
    j->local = jdup(env, local);
    if (j->dst != NULL && j->local != NULL && access(j->local, R_OK) == 0) {
        enqueue(d, j);
        r = 0;
    } else {
        free(j->dst);
        free(j->local);
        free(j);
    }
    release(d);
    return r;
}

static void *search_run(void *arg)
{
    JNIEnv *env = attach();
    DIR *dp = opendir(search_root);
    struct dirent *e;
    char dir[1024], path[PATH_MAX], mac[256], name[256], ip[256], ver[256];
    struct buf b;
    jobject cb;

    while (dp != NULL && (e = readdir(dp)) != NULL) {
        snprintf(dir, sizeof dir, "%s/%s", search_root, e->d_name);
        snprintf(path, sizeof path, "%s/camera.properties", dir);
        if (e->d_name[0] == '.' || access(path, R_OK) != 0) {
            continue;
        }
        memset(&b, 0, sizeof b);
        put(&b, "{\"mac\":\"%s\",\"name\":\"%s\",\"id\":\"%s\",\"ip\":\"%s\",\"port\":%ld,\"type\":%ld,"
            "\"smartconnect\":0,\"sysver\":\"%s\",\"streamid\":1}", sprop(dir, "mac", mac, sizeof mac),
            sprop(dir, "name", name, sizeof name), e->d_name, sprop(dir, "ip", ip, sizeof ip), iprop(dir, "port"),
            iprop(dir, "type"), sprop(dir, "sys_ver", ver, sizeof ver));
        (*env)->PushLocalFrame(env, 4);
        pthread_mutex_lock(&g_lock);
        cb = search_cb != NULL ? (*env)->NewLocalRef(env, search_cb) : NULL;
        pthread_mutex_unlock(&g_lock);
        call(env, cb, "SearchCallBack", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, b.s));
        (*env)->PopLocalFrame(env, NULL);
        free(b.s);
    }
    if (dp != NULL) {
        closedir(dp);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Search_InitSearchEnv(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_zendenia_libs_Search_CleanupSearchEnv(JNIEnv *env, jclass cls)
{
    end_search();
    pthread_mutex_lock(&g_lock);
    if (search_cb != NULL) {
        (*env)->DeleteGlobalRef(env, search_cb);
        search_cb = NULL;
    }
    pthread_mutex_unlock(&g_lock);
}

/* Reports each camera of the folder (a sub-folder with camera.properties) through SearchCallBack. */
JNIEXPORT jint JNICALL Java_com_zendenia_libs_Search_SearchDevice(JNIEnv *env, jclass cls)
{
    char root[512];

    stub_root(env, root, sizeof root);
    if (root[0] == 0) {
        return -1;
    }
    end_search();
    snprintf(search_root, sizeof search_root, "%s", root);
    if (pthread_create(&search_thread, NULL, search_run, NULL) != 0) {
        return -1;
    }
    searching = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zendenia_libs_Search_SetSearchDeviceCallBack(JNIEnv *env, jclass cls, jobject obj)
{
    pthread_mutex_lock(&g_lock);
    if (search_cb != NULL) {
        (*env)->DeleteGlobalRef(env, search_cb);
    }
    search_cb = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&g_lock);
    return 0;
}
