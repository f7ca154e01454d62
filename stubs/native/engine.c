/*
 * Stand-in for the engine's native library (libgojni.so), which in the product is a gomobile
 * (Go) binding that is not available here. It binds every native method of engine.Engine,
 * engine.Key, engine.Rule and engine.CloudRulePrepareResult and keeps real state:
 *  - an object table (refnum 1, 2, ...) holding the fields of Key, Rule and result objects;
 *  - the inserted Key; start() checks its device ("fd://N") and proxy line (JSON object with
 *    type socks5/http/https/ssly, non-empty ip, port 1..65535) and only then counts as started;
 *    no packet is ever forwarded, so upload/download stay 0;
 *  - the list of direct rules, shown with the config by getVersion();
 *  - installed cloud rule resources and the last cloud rule preparation (run synchronously,
 *    reporting progress to the Java listener on the calling thread);
 *  - lineTestFunction() makes a real TCP connect (3 s timeout) to the line's ip:port.
 * Settings come from Java system properties read on every call, each naming a file:
 * engine.cloudFile (initialize, isRegionRestricted), engine.basicSetFile (getBasicSet),
 * engine.adFile (getAdData); engine.updateBase is a URL base for getUpdateUrl.
 * All global state is guarded by one mutex; no Java call is made while it is held.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

#define NSTR 10
struct obj { char *s[NSTR]; jlong n[2]; jboolean b; };  /* fields; unused ones stay empty */
enum { K_PROXY, K_RESTAPI, K_DEVICE, K_LOGLEVEL, K_IFACE, K_SNDBUF, K_RCVBUF, K_MCAST, K_PREUP, K_POSTUP };
enum { R_MSG = 0, R_STATE = 1 };  /* CloudRulePrepareResult: s[R_MSG], s[R_STATE], b = fromCache */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define L() pthread_mutex_lock(&mu)
#define U() pthread_mutex_unlock(&mu)

static struct obj **tab;
static int ntab, captab;

static struct {
    struct obj cfg; int have_cfg;          /* copy of the inserted Key */
    int started; char *start_err;
    char **rules; int nrules;
    char *android; jlong android_at; jlong size[3]; int installed;
    int ready; jboolean from_cache; char *cloud_state, *cloud_msg, *cloud_err;
    char *machine;
    jobject protector;
} G;

/* ---- small helpers ---- */

static char *sdup(const char *s) { return strdup(s ? s : ""); }
static void sset(char **d, const char *s) { char *n = sdup(s); free(*d); *d = n; }
static char *fmt(const char *f, ...) {  /* malloc'd printf; NULL (read as "") if out of memory */
    char *r; va_list a;
    va_start(a, f);
    int n = vasprintf(&r, f, a);
    va_end(a);
    return n < 0 ? NULL : r;
}

static jlong now_ms(void) {
    struct timespec t; clock_gettime(CLOCK_REALTIME, &t);
    return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Java String -> malloc'd UTF-8 (null -> ""). */
static char *j2c(JNIEnv *e, jstring s) {
    if (!s) return sdup("");
    jclass c = (*e)->GetObjectClass(e, s);
    jmethodID m = (*e)->GetMethodID(e, c, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jbyteArray a = (*e)->CallObjectMethod(e, s, m, cs);
    if (!a) { (*e)->ExceptionClear(e); return sdup(""); }
    jsize n = (*e)->GetArrayLength(e, a);
    char *r = malloc(n + 1);
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)r);
    r[n] = 0;
    (*e)->DeleteLocalRef(e, a); (*e)->DeleteLocalRef(e, cs); (*e)->DeleteLocalRef(e, c);
    return r;
}

/* UTF-8 -> Java String, decoded by Java so any UTF-8 (also outside the BMP) works. */
static jstring c2j(JNIEnv *e, const char *s) {
    if (!s) s = "";
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
    jclass c = (*e)->FindClass(e, "java/lang/String");
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jstring r = (*e)->NewObject(e, c, m, a, cs);
    (*e)->DeleteLocalRef(e, a); (*e)->DeleteLocalRef(e, cs); (*e)->DeleteLocalRef(e, c);
    return r;
}

static jstring c2j_free(JNIEnv *e, char *s) { jstring r = c2j(e, s); free(s); return r; }

struct sb { char *p; size_t n, cap; };
static void sb_put(struct sb *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) { b->cap = (b->n + len + 1) * 2; b->p = realloc(b->p, b->cap); }
    memcpy(b->p + b->n, s, len); b->n += len; b->p[b->n] = 0;
}
static void sb_add(struct sb *b, const char *s) { sb_put(b, s, strlen(s)); }
static void sb_q(struct sb *b, const char *s) {  /* JSON string literal */
    char u[8];
    sb_add(b, "\"");
    for (s = s ? s : ""; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { sb_add(b, "\\"); sb_put(b, s, 1); }
        else if (c < 0x20) { snprintf(u, sizeof u, "\\u%04x", c); sb_add(b, u); }
        else sb_put(b, s, 1);
    }
    sb_add(b, "\"");
}

/* ---- object table ---- */

static int obj_new(void) {
    L();
    if (ntab == captab) { captab = captab ? captab * 2 : 64; tab = realloc(tab, captab * sizeof *tab); }
    tab[ntab++] = calloc(1, sizeof(struct obj));
    int r = ntab;
    U();
    return r;
}
static struct obj *obj_at(int ref) { return ref >= 1 && ref <= ntab ? tab[ref - 1] : NULL; }  /* under lock */
static void obj_copy(struct obj *d, const struct obj *s) {
    for (int i = 0; i < NSTR; i++) sset(&d->s[i], s->s[i]);
    d->n[0] = s->n[0]; d->n[1] = s->n[1]; d->b = s->b;
}
static int refof(JNIEnv *e, jobject o) {
    if (!o) return 0;
    jclass c = (*e)->GetObjectClass(e, o);
    jfieldID f = (*e)->GetFieldID(e, c, "refnum", "I");
    (*e)->DeleteLocalRef(e, c);
    if (!f) { (*e)->ExceptionClear(e); return 0; }
    return (*e)->GetIntField(e, o, f);
}

static jstring get_str(JNIEnv *e, jobject o, int i) {
    int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); char *s = sdup(ob ? ob->s[i] : NULL); U();
    return c2j_free(e, s);
}
static void set_str(JNIEnv *e, jobject o, int i, jstring v) {
    char *c = j2c(e, v); int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); if (ob) { free(ob->s[i]); ob->s[i] = c; c = NULL; } U();
    free(c);
}
static jlong get_num(JNIEnv *e, jobject o, int i) {
    int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); jlong v = ob ? ob->n[i] : 0; U();
    return v;
}
static void set_num(JNIEnv *e, jobject o, int i, jlong v) {
    int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); if (ob) ob->n[i] = v; U();
}

/* ---- a tiny JSON reader: top-level members of one object ---- */

static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }

/* p at '"'; copies the decoded text into out (if given); returns the char after the quote. */
static const char *scan_str(const char *p, char *out, size_t n) {
    size_t k = 0;
    for (p++; *p && *p != '"'; p++) {
        char c = *p;
        long u = -1;
        if (c == '\\') {
            c = *++p;
            if (c == 'u') {
                u = 0;
                for (int i = 1; i <= 4; i++) {
                    char h = p[i];
                    if (!((h >= '0' && h <= '9') || ((h | 32) >= 'a' && (h | 32) <= 'f'))) return NULL;
                    u = u * 16 + (h <= '9' ? h - '0' : (h | 32) - 'a' + 10);
                }
                p += 4;
            } else if (!c) return NULL;
            else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
        }
        char enc[3]; int m = 1;
        if (u < 0) enc[0] = c;
        else if (u < 0x80) enc[0] = (char)u;
        else if (u < 0x800) { enc[0] = (char)(0xC0 | u >> 6); enc[1] = (char)(0x80 | (u & 63)); m = 2; }
        else { enc[0] = (char)(0xE0 | u >> 12); enc[1] = (char)(0x80 | ((u >> 6) & 63)); enc[2] = (char)(0x80 | (u & 63)); m = 3; }
        for (int i = 0; i < m; i++) if (out && k + 1 < n) out[k++] = enc[i];
    }
    if (out && n) out[k] = 0;
    return *p == '"' ? p + 1 : NULL;
}

/* Any value; strings and scalars are captured into out (if given), objects/arrays skipped. */
static const char *scan_value(const char *p, char *out, size_t n, int *isstr) {
    if (isstr) *isstr = *p == '"';
    if (*p == '"') return scan_str(p, out, n);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        do {
            if (*p == '"') { if (!(p = scan_str(p, NULL, 0))) return NULL; continue; }
            if (*p == '{' || *p == '[') depth++;
            else if (*p == '}' || *p == ']') depth--;
            else if (!*p) return NULL;
            p++;
        } while (depth > 0);
        if (out && n) out[0] = 0;
        return p;
    }
    size_t k = strcspn(p, ",}] \t\r\n");
    if (!k) return NULL;
    if (out && n) { size_t m = k < n - 1 ? k : n - 1; memcpy(out, p, m); out[m] = 0; }
    return p + k;
}

/* 1 found (out filled), 0 absent, -1 not a JSON object. */
static int json_get(const char *js, const char *key, char *out, size_t n, int *isstr) {
    char k[64];
    int found = 0;
    const char *p = ws(js ? js : "");
    if (*p++ != '{') return -1;
    p = ws(p);
    if (*p == '}') return *ws(p + 1) ? -1 : 0;
    for (;;) {
        if (*p != '"' || !(p = scan_str(p, k, sizeof k))) return -1;
        p = ws(p);
        if (*p != ':') return -1;
        p = ws(p + 1);
        int want = !found && strcmp(k, key) == 0;
        if (!(p = scan_value(p, want ? out : NULL, n, want ? isstr : NULL))) return -1;
        found |= want;
        p = ws(p);
        if (*p == ',') { p = ws(p + 1); continue; }
        if (*p != '}') return -1;
        return *ws(p + 1) ? -1 : found;
    }
}

/* Reads ip and port of a line; NULL when fine, else the name of the bad field. */
static const char *parse_line(const char *js, char *ip, size_t n, int *port) {
    char v[32]; int s;
    int k = json_get(js, "ip", ip, n, &s);
    if (k < 0) return "JSON";
    if (k == 0 || !s || !ip[0]) return "ip";
    if (json_get(js, "port", v, sizeof v, &s) != 1 || s || !v[0] || strspn(v, "0123456789") != strlen(v) || strlen(v) > 5) return "port";
    *port = atoi(v);
    return *port >= 1 && *port <= 65535 ? NULL : "port";
}

/* ---- settings from Java system properties ---- */

static char *getprop(JNIEnv *e, const char *name) {
    jclass c = (*e)->FindClass(e, "java/lang/System");
    jmethodID m = (*e)->GetStaticMethodID(e, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring k = (*e)->NewStringUTF(e, name);
    jstring v = (*e)->CallStaticObjectMethod(e, c, m, k);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); v = NULL; }
    char *r = v ? j2c(e, v) : NULL;
    (*e)->DeleteLocalRef(e, k); (*e)->DeleteLocalRef(e, c);
    if (v) (*e)->DeleteLocalRef(e, v);
    return r;
}

static char *readfile(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    struct sb b = {0};
    char buf[8192]; size_t k;
    sb_add(&b, "");
    while ((k = fread(buf, 1, sizeof buf, f)) > 0) sb_put(&b, buf, k);
    int bad = ferror(f);
    fclose(f);
    if (bad) { free(b.p); return NULL; }
    return b.p;
}

/* Text of the file named by property prop; NULL when unset or unreadable (*why says which). */
static char *setting(JNIEnv *e, const char *prop, char **why) {
    char *path = getprop(e, prop), *t = NULL;
    if (!path || !path[0]) { if (why) *why = fmt("%s 未设置", prop); }
    else if (!(t = readfile(path)) && why) *why = fmt("无法读取 %s: %s", path, strerror(errno));
    free(path);
    return t;
}

static jstring setting_text(JNIEnv *e, const char *prop) {
    char *t = setting(e, prop, NULL);
    return c2j_free(e, t);
}

/* ---- engine.Key / engine.Rule / engine.CloudRulePrepareResult ---- */

#define STR_FIELD(C, N, i) \
    JNIEXPORT jstring JNICALL Java_engine_##C##_get##N(JNIEnv *e, jobject o) { return get_str(e, o, i); } \
    JNIEXPORT void JNICALL Java_engine_##C##_set##N(JNIEnv *e, jobject o, jstring v) { set_str(e, o, i, v); }
#define NUM_FIELD(N, i) \
    JNIEXPORT jlong JNICALL Java_engine_Key_get##N(JNIEnv *e, jobject o) { return get_num(e, o, i); } \
    JNIEXPORT void JNICALL Java_engine_Key_set##N(JNIEnv *e, jobject o, jlong v) { set_num(e, o, i, v); }

JNIEXPORT jint JNICALL Java_engine_Key__1_1New(JNIEnv *e, jclass c) { return obj_new(); }
NUM_FIELD(MTU, 0)
NUM_FIELD(Mark, 1)
STR_FIELD(Key, Proxy, K_PROXY)
STR_FIELD(Key, RestAPI, K_RESTAPI)
STR_FIELD(Key, Device, K_DEVICE)
STR_FIELD(Key, LogLevel, K_LOGLEVEL)
STR_FIELD(Key, Interface, K_IFACE)
STR_FIELD(Key, TCPSendBufferSize, K_SNDBUF)
STR_FIELD(Key, TCPReceiveBufferSize, K_RCVBUF)
STR_FIELD(Key, MulticastGroups, K_MCAST)
STR_FIELD(Key, TUNPreUp, K_PREUP)
STR_FIELD(Key, TUNPostUp, K_POSTUP)

JNIEXPORT jboolean JNICALL Java_engine_Key_getTCPModerateReceiveBuffer(JNIEnv *e, jobject o) {
    int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); jboolean v = ob ? ob->b : JNI_FALSE; U();
    return v;
}
JNIEXPORT void JNICALL Java_engine_Key_setTCPModerateReceiveBuffer(JNIEnv *e, jobject o, jboolean v) {
    int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); if (ob) ob->b = v ? JNI_TRUE : JNI_FALSE; U();
}

JNIEXPORT jint JNICALL Java_engine_Rule__1_1New(JNIEnv *e, jclass c) { return obj_new(); }
STR_FIELD(Rule, Rule, 0)

JNIEXPORT jint JNICALL Java_engine_CloudRulePrepareResult__1_1New(JNIEnv *e, jclass c) { return obj_new(); }
JNIEXPORT jstring JNICALL Java_engine_CloudRulePrepareResult_message(JNIEnv *e, jobject o) { return get_str(e, o, R_MSG); }
JNIEXPORT jstring JNICALL Java_engine_CloudRulePrepareResult_state(JNIEnv *e, jobject o) { return get_str(e, o, R_STATE); }
JNIEXPORT jboolean JNICALL Java_engine_CloudRulePrepareResult_fromCache(JNIEnv *e, jobject o) {
    int ref = refof(e, o);
    L(); struct obj *ob = obj_at(ref); jboolean v = ob ? ob->b : JNI_FALSE; U();
    return v;
}

/* ---- engine.Engine ---- */

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) { return JNI_VERSION_1_6; }

JNIEXPORT void JNICALL Java_engine_Engine__1init(JNIEnv *e, jclass c) {
    L();
    sset(&G.start_err, "");
    sset(&G.cloud_state, "not_started");
    sset(&G.cloud_msg, "云规则尚未准备");
    sset(&G.cloud_err, "");
    sset(&G.machine, "");
    U();
}

JNIEXPORT jboolean JNICALL Java_engine_Engine_00024proxySocketProtector_protect(JNIEnv *e, jobject o, jlong fd) {
    return JNI_FALSE;  /* no native-owned protector exists here */
}
JNIEXPORT void JNICALL Java_engine_Engine_00024proxyCloudRuleProgressListener_onProgress(JNIEnv *e, jobject o,
        jstring stage, jstring msg, jlong done, jlong total, jstring entry, jstring path, jboolean resumed) {
    /* no native-owned listener exists here */
}

JNIEXPORT void JNICALL Java_engine_Engine_insert(JNIEnv *e, jclass c, jobject key) {
    int ref = refof(e, key);
    L();
    static const struct obj empty;
    struct obj *ob = obj_at(ref);
    obj_copy(&G.cfg, ob ? ob : &empty);
    G.have_cfg = ob != NULL;
    U();
}

/* Why the inserted config cannot start, or NULL. Under lock; result malloc'd. */
static char *check_config(void) {
    char v[256], *r = NULL; int s, k;
    if (!G.have_cfg) return strdup("引擎未配置: 尚未 insert Key");
    const char *dev = G.cfg.s[K_DEVICE] ? G.cfg.s[K_DEVICE] : "";
    const char *num = strncmp(dev, "fd://", 5) ? "" : dev + 5;
    if (!*num || strspn(num, "0123456789") != strlen(num) || strlen(num) > 9)
        r = fmt("设备无效: \"%s\"（需要 fd://N）", dev);
    else if ((k = json_get(G.cfg.s[K_PROXY], "type", v, sizeof v, &s)) < 0) r = strdup("代理配置无效: 不是 JSON 对象");
    else if (k == 0 || !s || (strcmp(v, "socks5") && strcmp(v, "http") && strcmp(v, "https") && strcmp(v, "ssly")))
        r = strdup("代理配置无效: type");
    else {
        int port;
        const char *bad = parse_line(G.cfg.s[K_PROXY], v, sizeof v, &port);
        if (bad) r = fmt("代理配置无效: %s", bad);
    }
    return r;
}

JNIEXPORT void JNICALL Java_engine_Engine_start(JNIEnv *e, jclass c) {
    L();
    char *err = check_config();
    G.started = err == NULL;
    free(G.start_err);
    G.start_err = err ? err : sdup("");
    U();
}
JNIEXPORT void JNICALL Java_engine_Engine_stop(JNIEnv *e, jclass c) { L(); G.started = 0; U(); }
JNIEXPORT jboolean JNICALL Java_engine_Engine_isStarted(JNIEnv *e, jclass c) { L(); int v = G.started; U(); return v ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jint JNICALL Java_engine_Engine_getStartState(JNIEnv *e, jclass c) { L(); int v = G.started; U(); return v ? 1 : 0; }
JNIEXPORT jstring JNICALL Java_engine_Engine_lastStartError(JNIEnv *e, jclass c) { L(); char *s = sdup(G.start_err); U(); return c2j_free(e, s); }

JNIEXPORT void JNICALL Java_engine_Engine_addDirectRule(JNIEnv *e, jclass c, jobject rule) {
    int ref = refof(e, rule);
    L();
    struct obj *ob = obj_at(ref);
    if (ob) {
        G.rules = realloc(G.rules, (G.nrules + 1) * sizeof *G.rules);
        G.rules[G.nrules++] = sdup(ob->s[0]);
    }
    U();
}
JNIEXPORT void JNICALL Java_engine_Engine_emptyDirectRule(JNIEnv *e, jclass c) {
    L();
    for (int i = 0; i < G.nrules; i++) free(G.rules[i]);
    G.nrules = 0;
    U();
}

JNIEXPORT jstring JNICALL Java_engine_Engine_getVersion(JNIEnv *e, jclass c) {
    struct sb b = {0};
    L();
    sb_add(&b, "{\"version\":\"stub-1\",\"started\":");
    sb_add(&b, G.started ? "true" : "false");
    sb_add(&b, ",\"device\":"); sb_q(&b, G.cfg.s[K_DEVICE]);
    sb_add(&b, ",\"proxy\":"); sb_q(&b, G.cfg.s[K_PROXY]);
    sb_add(&b, ",\"rules\":[");
    for (int i = 0; i < G.nrules; i++) { if (i) sb_add(&b, ","); sb_q(&b, G.rules[i]); }
    sb_add(&b, "]}");
    U();
    return c2j_free(e, b.p);
}

JNIEXPORT jlong JNICALL Java_engine_Engine_getUpload(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jlong JNICALL Java_engine_Engine_getDownload(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT void JNICALL Java_engine_Engine_traffic(JNIEnv *e, jclass c) {}

JNIEXPORT void JNICALL Java_engine_Engine_setSocketProtector(JNIEnv *e, jclass c, jobject p) {
    jobject g = p ? (*e)->NewGlobalRef(e, p) : NULL;
    L(); jobject old = G.protector; G.protector = g; U();
    if (old) (*e)->DeleteGlobalRef(e, old);
}
JNIEXPORT void JNICALL Java_engine_Engine_clearSocketProtector(JNIEnv *e, jclass c) {
    L(); jobject old = G.protector; G.protector = NULL; U();
    if (old) (*e)->DeleteGlobalRef(e, old);
}

/* ---- cloud rules ---- */

JNIEXPORT jstring JNICALL Java_engine_Engine_installCloudRuleResources(JNIEnv *e, jclass c,
        jbyteArray geo, jbyteArray conn, jbyteArray android) {
    jbyteArray a[3] = { geo, conn, android };
    const char *what[3] = { "GeoLite2 数据为空", "连接规则数据为空", "Android 应用规则数据为空" };
    jlong n[3];
    for (int i = 0; i < 3; i++) {
        n[i] = a[i] ? (*e)->GetArrayLength(e, a[i]) : 0;
        if (n[i] == 0) return c2j(e, what[i]);
    }
    char *text = malloc(n[2] + 1);
    (*e)->GetByteArrayRegion(e, android, 0, (jsize)n[2], (jbyte *)text);
    text[n[2]] = 0;
    if (*ws(text) != '[') { free(text); return c2j(e, "Android 应用规则数据不是 JSON 数组"); }
    L();
    free(G.android); G.android = text;
    G.android_at = now_ms();
    memcpy(G.size, n, sizeof n);
    G.installed = 1;
    G.ready = 0;  /* new data must be prepared again */
    sset(&G.cloud_state, "not_started");
    sset(&G.cloud_msg, "云规则资源已安装，尚未准备");
    U();
    return c2j(e, "");
}

JNIEXPORT jstring JNICALL Java_engine_Engine_androidPackages(JNIEnv *e, jclass c) {
    L(); char *s = sdup(G.android ? G.android : "[]"); U();
    return c2j_free(e, s);
}
JNIEXPORT jlong JNICALL Java_engine_Engine_androidPackagesUpdatedAt(JNIEnv *e, jclass c) { L(); jlong v = G.android_at; U(); return v; }

static void cloud_result(int ready, jboolean cache, const char *state, const char *msg, const char *err) {
    L();
    G.ready = ready; G.from_cache = cache;
    sset(&G.cloud_state, state); sset(&G.cloud_msg, msg); sset(&G.cloud_err, err);
    U();
}

/* Calls l.onProgress; returns 0 if it threw (the exception stays pending). */
static int progress(JNIEnv *e, jobject l, const char *stage, const char *msg, jlong done, jlong total,
                    const char *entry, const char *path, int resumed) {
    if (!l) return 1;
    jclass c = (*e)->GetObjectClass(e, l);
    jmethodID m = (*e)->GetMethodID(e, c, "onProgress",
        "(Ljava/lang/String;Ljava/lang/String;JJLjava/lang/String;Ljava/lang/String;Z)V");
    (*e)->DeleteLocalRef(e, c);
    if (!m) return 0;
    jstring s[4] = { c2j(e, stage), c2j(e, msg), c2j(e, entry), c2j(e, path) };
    (*e)->CallVoidMethod(e, l, m, s[0], s[1], done, total, s[2], s[3], resumed ? JNI_TRUE : JNI_FALSE);
    for (int i = 0; i < 4; i++) (*e)->DeleteLocalRef(e, s[i]);
    return !(*e)->ExceptionCheck(e);
}

JNIEXPORT jstring JNICALL Java_engine_Engine_startCloudRules(JNIEnv *e, jclass c, jstring jname, jstring jdir,
        jboolean force, jobject l) {
    const char *entries[3] = { "GeoLite2", "connection-rules", "android-rules" };
    char *name = j2c(e, jname), *dir = j2c(e, jdir), *msg = NULL;
    L();
    int installed = G.installed, cached = G.ready && !force;
    jlong size[3], total;
    memcpy(size, G.size, sizeof size);
    U();
    total = size[0] + size[1] + size[2];
    if (!installed) {
        const char *err = "云规则资源未安装（需先调用 installCloudRuleResources）";
        cloud_result(0, JNI_FALSE, "failed", err, err);
        free(name); free(dir);
        return c2j(e, err);
    }
    msg = fmt("检查云规则 %s", name);
    int ok = progress(e, l, "checking", msg, 0, total, "", dir, cached);
    jlong done = 0;
    for (int i = 0; ok && !cached && i < 3; i++) {
        free(msg); msg = fmt("加载 %s", entries[i]);
        done += size[i];
        ok = progress(e, l, "loading", msg, done, total, entries[i], dir, 0);
    }
    if (ok) {
        const char *rm = cached ? "云规则已就绪（缓存）" : "云规则已就绪";
        cloud_result(1, cached ? JNI_TRUE : JNI_FALSE, "ready", rm, "");
        ok = progress(e, l, "ready", rm, total, total, "", dir, cached);
    }
    if (!ok) cloud_result(0, JNI_FALSE, "failed", "进度回调抛出异常", "进度回调抛出异常");
    free(msg); free(name); free(dir);
    return ok ? c2j(e, "") : NULL;  /* on failure the listener's exception propagates */
}

JNIEXPORT jobject JNICALL Java_engine_Engine_waitCloudRules(JNIEnv *e, jclass c) {
    int ref = obj_new();
    L();
    struct obj *ob = obj_at(ref);
    sset(&ob->s[R_MSG], G.cloud_msg);
    sset(&ob->s[R_STATE], G.cloud_state);
    ob->b = G.from_cache;
    U();
    jclass rc = (*e)->FindClass(e, "engine/CloudRulePrepareResult");
    if (!rc) return NULL;
    jmethodID m = (*e)->GetMethodID(e, rc, "<init>", "(I)V");
    return m ? (*e)->NewObject(e, rc, m, ref) : NULL;
}
JNIEXPORT jboolean JNICALL Java_engine_Engine_cloudRulesReady(JNIEnv *e, jclass c) { L(); int v = G.ready; U(); return v ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_engine_Engine_cloudRulesLastError(JNIEnv *e, jclass c) { L(); char *s = sdup(G.cloud_err); U(); return c2j_free(e, s); }

/* ---- settings ---- */

JNIEXPORT jstring JNICALL Java_engine_Engine_initialize(JNIEnv *e, jclass c, jstring p0, jstring p1) {
    char *why = NULL, *t = setting(e, "engine.cloudFile", &why);
    if (t) return c2j_free(e, t);
    char *msg = NULL;
    msg = fmt("云端数据不可用: %s", why ? why : "");
    free(why);
    return c2j_free(e, msg);
}
JNIEXPORT jboolean JNICALL Java_engine_Engine_isRegionRestricted(JNIEnv *e, jclass c) {
    char *t = setting(e, "engine.cloudFile", NULL);
    int hit = 0;
    for (const char *p = t; p && !hit && (p = strstr(p, "\"RegionRestricted\"")); ) {
        p = ws(p + 18);
        if (*p != ':') continue;
        p = ws(p + 1);
        hit = p[0] == '1' && !strchr("0123456789.eE", p[1]);
    }
    free(t);
    return hit ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jstring JNICALL Java_engine_Engine_getBasicSet(JNIEnv *e, jclass c) { return setting_text(e, "engine.basicSetFile"); }
JNIEXPORT jstring JNICALL Java_engine_Engine_getAdData(JNIEnv *e, jclass c) { return setting_text(e, "engine.adFile"); }

JNIEXPORT jstring JNICALL Java_engine_Engine_getUpdateUrl(JNIEnv *e, jclass c, jstring version) {
    char *base = getprop(e, "engine.updateBase"), *r = NULL;
    if (base && base[0]) {
        char *v = j2c(e, version);
        size_t n = strlen(base);
        while (n && base[n - 1] == '/') base[--n] = 0;
        r = fmt("%s/app-%s.apk", base, v);
        free(v);
    }
    free(base);
    return c2j_free(e, r);
}

JNIEXPORT void JNICALL Java_engine_Engine_setCloudReportMachineCode(JNIEnv *e, jclass c, jstring code) {
    char *s = j2c(e, code);
    L(); free(G.machine); G.machine = s; U();
}
JNIEXPORT jstring JNICALL Java_engine_Engine_getAdDeviceID(JNIEnv *e, jclass c) { L(); char *s = sdup(G.machine); U(); return c2j_free(e, s); }

/* ---- line test: a real TCP connect with a 3 s timeout ---- */

JNIEXPORT jstring JNICALL Java_engine_Engine_lineTestFunction(JNIEnv *e, jclass c, jstring jline) {
    char *line = j2c(e, jline), ip[256], svc[8], *r = NULL;
    int port;
    const char *bad = parse_line(line, ip, sizeof ip, &port);
    free(line);
    if (bad) { r = fmt("线路参数无效: %s", bad); return c2j_free(e, r); }
    snprintf(svc, sizeof svc, "%d", port);
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai = NULL;
    int rc = getaddrinfo(ip, svc, &hints, &ai);
    if (rc) { r = fmt("连接失败: %s", gai_strerror(rc)); return c2j_free(e, r); }
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    int err = 0, fd = socket(ai->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (fd < 0) err = errno;
    else if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
        if (errno != EINPROGRESS) err = errno;
        else {
            struct pollfd pf = { .fd = fd, .events = POLLOUT };
            int n = poll(&pf, 1, 3000);
            socklen_t len = sizeof err;
            if (n == 0) err = ETIMEDOUT;
            else if (n < 0) err = errno;
            else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0) err = errno;
        }
    }
    clock_gettime(CLOCK_MONOTONIC, &t1);
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    long ms = (t1.tv_sec - t0.tv_sec) * 1000 + (t1.tv_nsec - t0.tv_nsec) / 1000000;
    if (err) r = fmt("连接失败: %s", strerror(err));
    else r = fmt("连接成功，耗时 %ldms", ms);
    return c2j_free(e, r);
}
