/*
 * Stand-in for the reader maker's native library `rfid` and for the RFID readers it talks to.
 *
 * Neither can be had here. This file implements the calls that VupClient.CLibrary declares
 * against a simulated world of readers and tags, read from the text file that the environment
 * variable RFID_WORLD names (see world.txt beside this file and README.md). A reader's settings
 * and its tags' memory live in the process for as long as it runs. The Maven build compiles it
 * into target/native/librfid.so, where JNA finds it through jna.library.path.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

enum {
    ERR_OK, ERR_NO_READER, ERR_NOT_CONNECTED, ERR_PARAM, ERR_UNSUPPORTED, ERR_PROXY, ERR_CLIENTS
};

static const char *const messages[] = {
    "ok",
    "no reader answers",
    "client is not connected",
    "invalid parameter",
    "not supported by this reader",
    "the local S108 proxy is not running",
    "too many connections",
};

#define MAX_READERS 16
#define MAX_TAGS 16
#define MAX_CLIENTS 256

enum { FEATURE_WIFI = 1, FEATURE_4G = 2, FEATURE_WG = 4, FEATURE_SUPERNET = 8 };
enum { PORT_RS232, PORT_RS485 };
enum { BAUD_115200 = 4 };

typedef struct {
    int ant, rssi, killed;
    unsigned char epc[64], tid[64], user[512], pwd[8]; /* pwd: kill password, then access password */
    int epc_len, tid_len, user_len;
    int lock[5]; /* LockType ordinal of each LockMemory area */
} tag6c;

typedef struct {
    int ant, rssi;
    unsigned char uid[8], data[256], locked[256];
    int uid_len, data_len;
} tag6b;

/* Everything that factory puts back to its default. */
typedef struct {
    int baud[2]; /* Baud ordinal of RS232 and RS485 */
    int address485;
} settings;

typedef struct {
    char id[32], model[32], ip[64], serial[64];
    int port, ants, features, it;
    settings s;
    tag6c t6c[MAX_TAGS];
    tag6b t6b[MAX_TAGS];
    int n6c, n6b;
} reader;

typedef struct {
    int id;
    reader *r;
} client;

static reader world[MAX_READERS];
static int nreaders, loaded;
static client clients[MAX_CLIENTS];
static int last_client_id, s108_proxy;
static volatile int debug_on, debug_file;
static pthread_mutex_t lk = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static void trace(const char *fn, int id) {
    if (!debug_on) return;
    FILE *f = debug_file ? fopen("rfid-debug.log", "a") : stderr;
    if (!f) return;
    if (id >= 0) fprintf(f, "rfid: %s client %d\n", fn, id);
    else fprintf(f, "rfid: %s\n", fn);
    if (f != stderr) fclose(f);
}

static void defaults(reader *r) {
    settings *s = &r->s;
    memset(s, 0, sizeof *s);
    s->baud[PORT_RS232] = s->baud[PORT_RS485] = BAUD_115200;
    s->address485 = 1;
}

/* Hex digits to bytes; the count of bytes, or -1 when the text is not hex or does not fit. */
static int parse_hex(const char *hex, unsigned char *out, int max) {
    int n = (int) strlen(hex);
    if (n % 2 || n / 2 > max) return -1;
    for (int i = 0; i < n / 2; i++) {
        if (!isxdigit((unsigned char) hex[2 * i]) || !isxdigit((unsigned char) hex[2 * i + 1])) return -1;
        sscanf(hex + 2 * i, "%2hhx", &out[i]);
    }
    return n / 2;
}

static void parse_tag6c(tag6c *t, const char *key, const char *v) {
    if (!strcmp(key, "ant")) t->ant = atoi(v);
    else if (!strcmp(key, "rssi")) t->rssi = atoi(v);
    else if (!strcmp(key, "epc")) t->epc_len = parse_hex(v, t->epc, sizeof t->epc);
    else if (!strcmp(key, "tid")) t->tid_len = parse_hex(v, t->tid, sizeof t->tid);
    else if (!strcmp(key, "user")) t->user_len = parse_hex(v, t->user, sizeof t->user);
    else if (!strcmp(key, "kill")) parse_hex(v, t->pwd, 4);
    else if (!strcmp(key, "access")) parse_hex(v, t->pwd + 4, 4);
}

static void parse_tag6b(tag6b *t, const char *key, const char *v) {
    if (!strcmp(key, "ant")) t->ant = atoi(v);
    else if (!strcmp(key, "rssi")) t->rssi = atoi(v);
    else if (!strcmp(key, "uid")) t->uid_len = parse_hex(v, t->uid, sizeof t->uid);
    else if (!strcmp(key, "data")) t->data_len = parse_hex(v, t->data, sizeof t->data);
}

static void parse_reader(reader *r, const char *key, const char *v) {
    if (!strcmp(key, "id")) snprintf(r->id, sizeof r->id, "%s", v);
    else if (!strcmp(key, "model")) snprintf(r->model, sizeof r->model, "%s", v);
    else if (!strcmp(key, "ip")) snprintf(r->ip, sizeof r->ip, "%s", v);
    else if (!strcmp(key, "serial")) snprintf(r->serial, sizeof r->serial, "%s", v);
    else if (!strcmp(key, "port")) r->port = atoi(v);
    else if (!strcmp(key, "ants")) r->ants = atoi(v);
    else if (!strcmp(key, "it")) r->it = atoi(v);
    else if (!strcmp(key, "features")) {
        r->features = (strstr(v, "wifi") ? FEATURE_WIFI : 0) | (strstr(v, "4g") ? FEATURE_4G : 0)
                      | (strstr(v, "wg") ? FEATURE_WG : 0) | (strstr(v, "supernet") ? FEATURE_SUPERNET : 0);
    }
}

/* Reads the world file once; a line is a kind followed by key=value pairs. */
static void load_world(void) {
    if (loaded) return;
    loaded = 1;
    const char *path = getenv("RFID_WORLD");
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return;
    char line[1024], *save, *word;
    reader *r = NULL;
    while (fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        char *kind = strtok_r(line, " \t\r\n", &save);
        if (!kind) continue;
        tag6c *t6c = NULL;
        tag6b *t6b = NULL;
        if (!strcmp(kind, "reader") && nreaders < MAX_READERS) {
            r = &world[nreaders++];
            r->ants = 1;
        } else if (!strcmp(kind, "tag6c") && r && r->n6c < MAX_TAGS) {
            t6c = &r->t6c[r->n6c++];
        } else if (!strcmp(kind, "tag6b") && r && r->n6b < MAX_TAGS) {
            t6b = &r->t6b[r->n6b++];
        } else {
            continue;
        }
        while ((word = strtok_r(NULL, " \t\r\n", &save))) {
            char *eq = strchr(word, '=');
            if (!eq) continue;
            *eq = 0;
            if (t6c) parse_tag6c(t6c, word, eq + 1);
            else if (t6b) parse_tag6b(t6b, word, eq + 1);
            else parse_reader(r, word, eq + 1);
        }
        if (!t6c && !t6b) defaults(r);
    }
    fclose(f);
}

static void unlock(int *held) {
    (void) held;
    pthread_mutex_unlock(&lk);
}

static int enter(const char *fn, int id) {
    pthread_mutex_lock(&lk);
    load_world();
    trace(fn, id);
    return 1;
}

/* Holds the world's lock until the calling function returns. */
#define LOCKED(id) __attribute__((cleanup(unlock))) int held_ = enter(__func__, id); (void) held_
/* Also finds the reader of a connected client id, or returns ERR_NOT_CONNECTED. */
#define READER(id) LOCKED(id); reader *r = client_reader(id); if (!r) return ERR_NOT_CONNECTED

static client *find_client(int id) {
    for (int i = 0; i < MAX_CLIENTS; i++)
        if (clients[i].r && clients[i].id == id) return &clients[i];
    return NULL;
}

static reader *client_reader(int id) {
    client *c = find_client(id);
    return c ? c->r : NULL;
}

static int connect_reader(reader *r, int *client_id) {
    if (!r) return ERR_NO_READER;
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (!clients[i].r) {
            clients[i].r = r;
            clients[i].id = *client_id = ++last_client_id;
            return ERR_OK;
        }
    }
    return ERR_CLIENTS;
}

static reader *by_model(reader *r, const char *model) {
    return r && (!model || !strcmp(r->model, model)) ? r : NULL;
}

static reader *by_net(const char *ip, int port, const char *model) {
    for (int i = 0; i < nreaders; i++) {
        reader *r = &world[i];
        if (ip && r->ip[0] && !strcmp(r->ip, ip) && r->port == port) return by_model(r, model);
    }
    return NULL;
}

/* Address 0 is an RS232 line; any other address is a reader on an RS485 bus. */
static reader *by_serial(const char *port, int baud, int address, const char *model) {
    for (int i = 0; i < nreaders; i++) {
        reader *r = &world[i];
        if (!port || !r->serial[0] || strcmp(r->serial, port)) continue;
        if (address == 0 ? r->s.baud[PORT_RS232] == baud
                         : r->s.baud[PORT_RS485] == baud && r->s.address485 == address)
            return by_model(r, model);
    }
    return NULL;
}

int connect_net(const char *ip, int port, int proto, int *client_id) {
    LOCKED(-1);
    if (proto != 0 && proto != 1) return ERR_PARAM;
    return connect_reader(by_net(ip, port, NULL), client_id);
}

int connect_r2000_tcp(const char *ip, int port, int *client_id) {
    LOCKED(-1);
    return connect_reader(by_net(ip, port, "R2000"), client_id);
}

int connect_r2000_udp(const char *ip, int port, int *client_id) {
    LOCKED(-1);
    return connect_reader(by_net(ip, port, "R2000"), client_id);
}

int connect_rs(const char *port, int baud, int address, int *client_id) {
    LOCKED(-1);
    return connect_reader(by_serial(port, baud, address, NULL), client_id);
}

int connect_r2000_rs(const char *port, int baud, int address, int *client_id) {
    LOCKED(-1);
    return connect_reader(by_serial(port, baud, address, "R2000"), client_id);
}

int start_s108_proxy(void) {
    LOCKED(-1);
    s108_proxy = 1;
    return ERR_OK;
}

void stop_s108_proxy(void) {
    LOCKED(-1);
    s108_proxy = 0;
}

int connect_local_s108(int *client_id) {
    LOCKED(-1);
    if (!s108_proxy) return ERR_PROXY;
    for (int i = 0; i < nreaders; i++)
        if (!strcmp(world[i].model, "S108")) return connect_reader(&world[i], client_id);
    return ERR_NO_READER;
}

void disconnect(int id) {
    LOCKED(id);
    client *c = find_client(id);
    if (c) c->r = NULL;
}

int get_version(int id, char **version) {
    READER(id);
    *version = strdup(r->model);
    return ERR_OK;
}

char *error_description(int code) {
    trace(__func__, -1);
    char *text;
    if (code >= 0 && code < (int) (sizeof messages / sizeof *messages)) return strdup(messages[code]);
    if (asprintf(&text, "unknown error %d", code) < 0) return NULL;
    return text;
}

char *core_version(void) {
    trace(__func__, -1);
    return strdup("rfid stand-in 1.0");
}

void c_free(void *p) {
    trace(__func__, -1);
    free(p);
}

void set_debug(int debug, int to_file) {
    debug_on = debug;
    debug_file = to_file;
    trace(__func__, -1);
}

struct variable_sized {
    int length;
    char buffer[];
};

/* The text that the structure's length bytes hold; valid until the thread's next call. */
const char *returnStringFromVariableSizedStructure(struct variable_sized *s) {
    static __thread char *last;
    trace(__func__, -1);
    free(last);
    last = strndup(s->buffer, s->length > 0 ? s->length : 0);
    return last;
}
