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
#include <arpa/inet.h>
#include <ctype.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

enum {
    ERR_OK, ERR_NO_READER, ERR_NOT_CONNECTED, ERR_PARAM, ERR_UNSUPPORTED, ERR_PROXY, ERR_CLIENTS,
    ERR_ANT, ERR_INDEX, ERR_POWER, ERR_LENGTH, ERR_MAC, ERR_IP, ERR_PORT, ERR_BAUD_PORT,
    ERR_NO_TAG, ERR_RANGE, ERR_PASSWORD, ERR_LOCKED, ERR_FOREVER, ERR_TAGS, ERR_SOCKET, ERR_BUSY
};

static const char *const messages[] = {
    "ok",
    "no reader answers",
    "client is not connected",
    "invalid parameter",
    "not supported by this reader",
    "the local S108 proxy is not running",
    "too many connections",
    "antenna out of range",
    "relay, trigger or content index out of range",
    "power out of range 0..33",
    "filter or alarm longer than 64 bytes",
    "malformed MAC address",
    "malformed IPv4 address",
    "port out of range 1..65535",
    "this port has no baud rate",
    "no such tag in the field",
    "range past the end of the memory bank",
    "wrong password",
    "memory area is locked",
    "memory area is locked or open for good",
    "more than one tag in the field",
    "cannot bind the UDP socket",
    "a device scan is running already",
};

#define MAX_READERS 16
#define MAX_TAGS 16
#define MAX_CLIENTS 256

enum { FEATURE_WIFI = 1, FEATURE_4G = 2, FEATURE_WG = 4, FEATURE_SUPERNET = 8 };
enum { PORT_RS232, PORT_RS485 };
enum { BAUD_115200 = 4 };
enum { WORK_MODE_AUTO = 1 };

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

/* The structures that cross the native boundary, in VupClient's field order. */
typedef struct { int tp, timeout; } relay_option;
typedef struct { int less_tag, fast_tid, fast_ant_switch; } tag_algorithm;
typedef struct { int enable, len, addr; unsigned char data[128]; } filter;
typedef struct { int enable6c, enable6b; } tag_type_option;
typedef struct { char *ip, *mask, *gw; int port; } net_param;
typedef struct { int format, tid_addr, tid_len, user_addr, user_len; } output_format;
typedef struct { int width, interval; } wg_option;
typedef struct { int level, duration; } trigger_condition;
typedef struct { int rtype, interval; } report_condition;
typedef struct { int enable, interval; char *message; } heartbeat_option;
typedef struct {
    int region, freq_space, start_freq_seq, end_freq_seq, freq_count, start_freq, setting_type;
} frequency_option;
typedef struct { int mode; char *ip, *mask, *gw; int port; char *name, *password; } wifi_param;
typedef struct { int mode; char *ip, *mask, *gw; int port; } super_net_if_param;
typedef struct { int mode, server_port; char *server_ip; } four_g_param;
typedef struct { char ip[64]; int port, enable; } udp_report_option;

#define MAX_ANTS 16
#define RELAYS 2
#define TRIGGERS 2
#define TEXT 128

typedef struct { int mode; char ip[TEXT], mask[TEXT], gw[TEXT]; int port; char name[TEXT], password[TEXT]; } wifi;

/* Everything that factory puts back to its default. */
typedef struct {
    int baud[2]; /* Baud ordinal of RS232 and RS485 */
    int address485;
    char mac[TEXT], name[TEXT];
    int relay[RELAYS];
    relay_option relay_option[RELAYS];
    trigger_condition trigger[TRIGGERS];
    int buzz, work_mode, work_ant, fast_tid, freq_region;
    int power[MAX_ANTS + 1];
    unsigned inventory; /* bit n: antenna n */
    frequency_option freq;
    long clock_offset; /* reader clock less the system clock, in seconds */
    tag_algorithm algorithm;
    tag_type_option tag_type;
    filter filter, alarm;
    wifi net, wifi, supernet; /* net and supernet use the address fields alone */
    int g4_mode, g4_port;
    char g4_ip[TEXT];
    int report_port[7];
    output_format format;
    char custom[5][TEXT];
    report_condition condition;
    wg_option wg;
    int heartbeat_enable, heartbeat_interval;
    char heartbeat_message[TEXT];
    udp_report_option udp;
} settings;

typedef struct {
    char id[32], model[32], ip[64], serial[64];
    int port, ants, features, it;
    settings s;
    tag6c t6c[MAX_TAGS];
    tag6b t6b[MAX_TAGS];
    int n6c, n6b;
} reader;

typedef struct auto_read_output auto_read_output;
typedef void (*auto_read_callback)(auto_read_output);

typedef struct {
    int id;
    reader *r;
    auto_read_callback listener;
} client;

static reader world[MAX_READERS];
static int nreaders, loaded;
static client clients[MAX_CLIENTS];
static int last_client_id, s108_proxy;
static volatile int debug_on, debug_file;
static pthread_mutex_t lk = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_once_t auto_once = PTHREAD_ONCE_INIT;

static void start_auto_mode(void);

static void trace(const char *fn, int id) {
    if (!debug_on) return;
    FILE *f = debug_file ? fopen("rfid-debug.log", "a") : stderr;
    if (!f) return;
    if (id >= 0) fprintf(f, "rfid: %s client %d\n", fn, id);
    else fprintf(f, "rfid: %s\n", fn);
    if (f != stderr) fclose(f);
}

static void default_address(wifi *w, const char *ip, int port) {
    snprintf(w->ip, TEXT, "%s", ip[0] ? ip : "0.0.0.0");
    strcpy(w->mask, "255.255.255.0");
    strcpy(w->gw, "0.0.0.0");
    w->port = port > 0 ? port : 4001;
}

static void defaults(reader *r) {
    settings *s = &r->s;
    memset(s, 0, sizeof *s);
    s->baud[PORT_RS232] = s->baud[PORT_RS485] = BAUD_115200;
    s->address485 = 1;
    snprintf(s->mac, TEXT, "02:00:00:00:00:%02X", (int) (r - world) + 1);
    snprintf(s->name, TEXT, "%s", r->id);
    s->work_ant = 1;
    for (int ant = 1; ant <= r->ants; ant++) {
        s->power[ant] = 30;
        s->inventory |= 1u << ant;
    }
    s->freq = (frequency_option) {0, 500, 0, 49, 50, 902750, 1};
    s->tag_type.enable6c = 1;
    default_address(&s->net, r->ip, r->port);
    default_address(&s->wifi, "", 0);
    default_address(&s->supernet, "", 0);
    strcpy(s->g4_ip, "0.0.0.0");
    s->g4_port = 4001;
    s->format.format = 0x79; /* epc, rssi, ts, tagType and ip */
}

/* Hex digits to bytes; the count of bytes, or 0 when the text is not hex or does not fit. */
static int parse_hex(const char *hex, unsigned char *out, int max) {
    int n = (int) strlen(hex);
    if (n % 2 || n / 2 > max) return 0;
    for (int i = 0; i < n / 2; i++) {
        if (!isxdigit((unsigned char) hex[2 * i]) || !isxdigit((unsigned char) hex[2 * i + 1])) return 0;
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
        if (!t6c && !t6b) {
            r->ants = r->ants < 1 ? 1 : r->ants > MAX_ANTS ? MAX_ANTS : r->ants;
            defaults(r);
        }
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
    if (c) {
        c->r = NULL;
        c->listener = NULL;
    }
}

int get_version(int id, char **version) {
    READER(id);
    *version = strdup(r->model);
    return ERR_OK;
}

/* ---- Settings ---- */

/* Copies text that fits, NULL as empty; ERR_PARAM when it does not fit. */
static int copy_text(char *dst, const char *src) {
    if (!src) src = "";
    if (strlen(src) >= TEXT) return ERR_PARAM;
    strcpy(dst, src);
    return ERR_OK;
}

static int ipv4(const char *text) {
    struct in_addr addr;
    return text && inet_pton(AF_INET, text, &addr) == 1;
}

static int check_port(int port) {
    return port < 1 || port > 65535 ? ERR_PORT : ERR_OK;
}

static int check_address(const char *ip, const char *mask, const char *gw, int port) {
    if (!ipv4(ip) || !ipv4(mask) || !ipv4(gw)) return ERR_IP;
    return check_port(port);
}

static void set_address(wifi *w, const char *ip, const char *mask, const char *gw, int port) {
    copy_text(w->ip, ip);
    copy_text(w->mask, mask);
    copy_text(w->gw, gw);
    w->port = port;
}

static int check_ant(reader *r, int ant) {
    return ant >= 1 && ant <= r->ants ? ERR_OK : ERR_ANT;
}

static int check_index(int index, int count) {
    return index >= 1 && index <= count ? ERR_OK : ERR_INDEX;
}

static int feature(reader *r, int f) {
    return r->features & f ? ERR_OK : ERR_UNSUPPORTED;
}

#define CHECK(e) do { int e_ = (e); if (e_) return e_; } while (0)

int set_baud(int id, int port, int baud) {
    READER(id);
    if (port != PORT_RS232 && port != PORT_RS485) return ERR_BAUD_PORT;
    if (baud < 0 || baud > BAUD_115200) return ERR_PARAM;
    r->s.baud[port] = baud;
    return ERR_OK;
}

int get_baud(int id, int port, int *baud) {
    READER(id);
    if (port != PORT_RS232 && port != PORT_RS485) return ERR_BAUD_PORT;
    *baud = r->s.baud[port];
    return ERR_OK;
}

int set_485_address(int id, int address) {
    READER(id);
    r->s.address485 = address;
    return ERR_OK;
}

int get_485_address(int id, int *address) {
    READER(id);
    *address = r->s.address485;
    return ERR_OK;
}

int get_id(int id, char **text) {
    READER(id);
    *text = strdup(r->id);
    return ERR_OK;
}

int get_equipment_mode(int id, int *mode) {
    READER(id);
    *mode = r->it;
    return ERR_OK;
}

int set_mac(int id, const char *mac) {
    READER(id);
    if (!mac || strlen(mac) != 17) return ERR_MAC;
    for (int i = 0; i < 17; i++) {
        if (i % 3 == 2 ? mac[i] != ':' : !isxdigit((unsigned char) mac[i])) return ERR_MAC;
    }
    return copy_text(r->s.mac, mac);
}

int get_mac(int id, char **mac) {
    READER(id);
    *mac = strdup(r->s.mac);
    return ERR_OK;
}

int set_reader_name(int id, const char *name) {
    READER(id);
    return copy_text(r->s.name, name);
}

int get_reader_name(int id, char **name) {
    READER(id);
    *name = strdup(r->s.name);
    return ERR_OK;
}

int set_relay_status(int id, int relay, int status) {
    READER(id);
    CHECK(check_index(relay, RELAYS));
    r->s.relay[relay - 1] = status;
    return ERR_OK;
}

int get_relay_status(int id, int relay, int *status) {
    READER(id);
    CHECK(check_index(relay, RELAYS));
    *status = r->s.relay[relay - 1];
    return ERR_OK;
}

int get_relay_number(int id, int *number) {
    READER(id);
    *number = RELAYS;
    return ERR_OK;
}

int set_relay_option(int id, int relay, relay_option option) {
    READER(id);
    CHECK(check_index(relay, RELAYS));
    r->s.relay_option[relay - 1] = option;
    return ERR_OK;
}

int get_relay_option(int id, int relay, relay_option *option) {
    READER(id);
    CHECK(check_index(relay, RELAYS));
    *option = r->s.relay_option[relay - 1];
    return ERR_OK;
}

int get_trigger_number(int id, int *number) {
    READER(id);
    *number = TRIGGERS;
    return ERR_OK;
}

int set_trigger_option(int id, int seq, trigger_condition condition) {
    READER(id);
    CHECK(check_index(seq, TRIGGERS));
    r->s.trigger[seq - 1] = condition;
    return ERR_OK;
}

int get_trigger_option(int id, int seq, trigger_condition *condition) {
    READER(id);
    CHECK(check_index(seq, TRIGGERS));
    *condition = r->s.trigger[seq - 1];
    return ERR_OK;
}

int set_buzz(int id, int enable) {
    READER(id);
    r->s.buzz = enable != 0;
    return ERR_OK;
}

int get_buzz(int id, int *enable) {
    READER(id);
    *enable = r->s.buzz;
    return ERR_OK;
}

int set_work_mode(int id, int mode) {
    READER(id);
    r->s.work_mode = mode;
    if (mode == WORK_MODE_AUTO) pthread_once(&auto_once, start_auto_mode);
    return ERR_OK;
}

int get_work_mode(int id, int *mode) {
    READER(id);
    *mode = r->s.work_mode;
    return ERR_OK;
}

int set_power(int id, int ant, int power) {
    READER(id);
    CHECK(check_ant(r, ant));
    if (power < 0 || power > 33) return ERR_POWER;
    r->s.power[ant] = power;
    return ERR_OK;
}

int get_power(int id, int ant, int *power) {
    READER(id);
    CHECK(check_ant(r, ant));
    *power = r->s.power[ant];
    return ERR_OK;
}

int get_ant_count(int id, int *count) {
    READER(id);
    *count = r->ants;
    return ERR_OK;
}

int set_inventory_ants(int id, const int *ants, int count) {
    READER(id);
    unsigned inventory = 0;
    for (int i = 0; i < count; i++) {
        CHECK(check_ant(r, ants[i]));
        inventory |= 1u << ants[i];
    }
    r->s.inventory = inventory;
    return ERR_OK;
}

int get_inventory_ants(int id, int *ants, int *count) {
    READER(id);
    *count = 0;
    for (int ant = 1; ant <= r->ants; ant++)
        if (r->s.inventory & 1u << ant) ants[(*count)++] = ant;
    return ERR_OK;
}

int set_work_ant(int id, int ant) {
    READER(id);
    CHECK(check_ant(r, ant));
    r->s.work_ant = ant;
    return ERR_OK;
}

int set_freq_region(int id, int region) {
    READER(id);
    r->s.freq_region = region;
    return ERR_OK;
}

int get_freq_region(int id, int *region) {
    READER(id);
    *region = r->s.freq_region;
    return ERR_OK;
}

int set_user_freq(int id, frequency_option option) {
    READER(id);
    r->s.freq = option;
    return ERR_OK;
}

int get_user_freq(int id, frequency_option *option) {
    READER(id);
    *option = r->s.freq;
    return ERR_OK;
}

int set_time(int id, int year, int month, int day, int hour, int minute, int second) {
    READER(id);
    if (year < 0 || month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23
        || minute < 0 || minute > 59 || second < 0 || second > 59)
        return ERR_PARAM;
    struct tm tm = {.tm_year = year + 100, .tm_mon = month - 1, .tm_mday = day,
                    .tm_hour = hour, .tm_min = minute, .tm_sec = second};
    r->s.clock_offset = (long) (timegm(&tm) - time(NULL));
    return ERR_OK;
}

static time_t reader_clock(reader *r) {
    return time(NULL) + r->s.clock_offset;
}

int get_time(int id, int *year, int *month, int *day, int *hour, int *minute, int *second) {
    READER(id);
    time_t now = reader_clock(r);
    struct tm tm;
    gmtime_r(&now, &tm);
    *year = tm.tm_year - 100;
    *month = tm.tm_mon + 1;
    *day = tm.tm_mday;
    *hour = tm.tm_hour;
    *minute = tm.tm_min;
    *second = tm.tm_sec;
    return ERR_OK;
}

int factory(int id) {
    READER(id);
    defaults(r);
    return ERR_OK;
}

int reboot(int id) {
    READER(id);
    memset(r->s.relay, 0, sizeof r->s.relay);
    return ERR_OK;
}

int reset_wifi(int id) {
    READER(id);
    CHECK(feature(r, FEATURE_WIFI));
    memset(&r->s.wifi, 0, sizeof r->s.wifi);
    default_address(&r->s.wifi, "", 0);
    return ERR_OK;
}

int set_tag_algorithm(int id, tag_algorithm algorithm) {
    READER(id);
    r->s.algorithm = algorithm;
    return ERR_OK;
}

int get_tag_algorithm(int id, tag_algorithm *algorithm) {
    READER(id);
    *algorithm = r->s.algorithm;
    return ERR_OK;
}

int set_fast_tid(int id, int enable) {
    READER(id);
    r->s.fast_tid = enable != 0;
    return ERR_OK;
}

int get_fast_tid(int id, int *enable) {
    READER(id);
    *enable = r->s.fast_tid;
    return ERR_OK;
}

int set_tag_type_option(int id, tag_type_option option) {
    READER(id);
    r->s.tag_type = option;
    return ERR_OK;
}

int get_tag_type_option(int id, tag_type_option *option) {
    READER(id);
    *option = r->s.tag_type;
    return ERR_OK;
}

static int set_mask(filter *dst, const filter *src) {
    if (src->len < 0 || src->len > 64) return ERR_LENGTH;
    *dst = *src;
    return ERR_OK;
}

/* Java reads back 64 bytes of data at the most. */
static void get_mask(filter *dst, const filter *src) {
    dst->enable = src->enable;
    dst->len = src->len;
    dst->addr = src->addr;
    memcpy(dst->data, src->data, 64);
}

int set_filter(int id, filter option) {
    READER(id);
    return set_mask(&r->s.filter, &option);
}

int get_filter(int id, filter *option) {
    READER(id);
    get_mask(option, &r->s.filter);
    return ERR_OK;
}

int set_alarm(int id, filter option) {
    READER(id);
    return set_mask(&r->s.alarm, &option);
}

int get_alarm(int id, filter *option) {
    READER(id);
    get_mask(option, &r->s.alarm);
    return ERR_OK;
}

int set_network_param(int id, net_param param) {
    READER(id);
    CHECK(check_address(param.ip, param.mask, param.gw, param.port));
    set_address(&r->s.net, param.ip, param.mask, param.gw, param.port);
    return ERR_OK;
}

int get_network_param(int id, net_param *param) {
    READER(id);
    wifi *w = &r->s.net;
    *param = (net_param) {strdup(w->ip), strdup(w->mask), strdup(w->gw), w->port};
    return ERR_OK;
}

void free_network_param(net_param *param) {
    trace(__func__, -1);
    free(param->ip);
    free(param->mask);
    free(param->gw);
}

int is_wifi_available(int id, int *available) {
    READER(id);
    *available = !feature(r, FEATURE_WIFI);
    return ERR_OK;
}

int is_4g_available(int id, int *available) {
    READER(id);
    *available = !feature(r, FEATURE_4G);
    return ERR_OK;
}

int is_wg_available(int id, int *available) {
    READER(id);
    *available = !feature(r, FEATURE_WG);
    return ERR_OK;
}

int is_super_net_if_available(int id, int *available) {
    READER(id);
    *available = !feature(r, FEATURE_SUPERNET);
    return ERR_OK;
}

int set_wifi_param(int id, wifi_param param) {
    READER(id);
    CHECK(feature(r, FEATURE_WIFI));
    CHECK(check_address(param.ip, param.mask, param.gw, param.port));
    wifi w = {.mode = param.mode};
    set_address(&w, param.ip, param.mask, param.gw, param.port);
    CHECK(copy_text(w.name, param.name));
    CHECK(copy_text(w.password, param.password));
    r->s.wifi = w;
    return ERR_OK;
}

int get_wifi_param(int id, wifi_param *param) {
    READER(id);
    CHECK(feature(r, FEATURE_WIFI));
    wifi *w = &r->s.wifi;
    *param = (wifi_param) {w->mode, strdup(w->ip), strdup(w->mask), strdup(w->gw), w->port,
                           strdup(w->name), strdup(w->password)};
    return ERR_OK;
}

void free_wifi_param(wifi_param *param) {
    trace(__func__, -1);
    free(param->ip);
    free(param->mask);
    free(param->gw);
    free(param->name);
    free(param->password);
}

int set_super_net_if_param(int id, super_net_if_param param) {
    READER(id);
    CHECK(feature(r, FEATURE_SUPERNET));
    CHECK(check_address(param.ip, param.mask, param.gw, param.port));
    set_address(&r->s.supernet, param.ip, param.mask, param.gw, param.port);
    r->s.supernet.mode = param.mode;
    return ERR_OK;
}

int get_super_net_if_param(int id, super_net_if_param *param) {
    READER(id);
    CHECK(feature(r, FEATURE_SUPERNET));
    wifi *w = &r->s.supernet;
    *param = (super_net_if_param) {w->mode, strdup(w->ip), strdup(w->mask), strdup(w->gw), w->port};
    return ERR_OK;
}

void free_super_net_if_param(super_net_if_param *param) {
    trace(__func__, -1);
    free(param->ip);
    free(param->mask);
    free(param->gw);
}

int set_4g_param(int id, four_g_param param) {
    READER(id);
    CHECK(feature(r, FEATURE_4G));
    if (!ipv4(param.server_ip)) return ERR_IP;
    CHECK(check_port(param.server_port));
    r->s.g4_mode = param.mode;
    r->s.g4_port = param.server_port;
    return copy_text(r->s.g4_ip, param.server_ip);
}

int get_4g_param(int id, four_g_param *param) {
    READER(id);
    CHECK(feature(r, FEATURE_4G));
    *param = (four_g_param) {r->s.g4_mode, r->s.g4_port, strdup(r->s.g4_ip)};
    return ERR_OK;
}

void free_4g_param(four_g_param *param) {
    trace(__func__, -1);
    free(param->server_ip);
}

int set_report_port_status(int id, int port, int enable) {
    READER(id);
    if (port < 0 || port > 6) return ERR_PARAM;
    r->s.report_port[port] = enable != 0;
    return ERR_OK;
}

int get_report_port_status(int id, int port, int *enable) {
    READER(id);
    if (port < 0 || port > 6) return ERR_PARAM;
    *enable = r->s.report_port[port];
    return ERR_OK;
}

int set_output_format(int id, output_format format) {
    READER(id);
    r->s.format = format;
    return ERR_OK;
}

int get_output_format(int id, output_format *format) {
    READER(id);
    *format = r->s.format;
    return ERR_OK;
}

int set_custom_report_content(int id, int seq, const char *content) {
    READER(id);
    if (seq < 0 || seq > 4) return ERR_INDEX;
    return copy_text(r->s.custom[seq], content);
}

int get_custom_report_content(int id, int seq, char **content) {
    READER(id);
    if (seq < 0 || seq > 4) return ERR_INDEX;
    *content = strdup(r->s.custom[seq]);
    return ERR_OK;
}

int set_report_condition(int id, report_condition condition) {
    READER(id);
    r->s.condition = condition;
    return ERR_OK;
}

int get_report_condition(int id, report_condition *condition) {
    READER(id);
    *condition = r->s.condition;
    return ERR_OK;
}

int set_wg_option(int id, wg_option option) {
    READER(id);
    CHECK(feature(r, FEATURE_WG));
    r->s.wg = option;
    return ERR_OK;
}

int get_wg_option(int id, wg_option *option) {
    READER(id);
    CHECK(feature(r, FEATURE_WG));
    *option = r->s.wg;
    return ERR_OK;
}

int set_heartbeat_option(int id, heartbeat_option option) {
    READER(id);
    CHECK(copy_text(r->s.heartbeat_message, option.message));
    r->s.heartbeat_enable = option.enable;
    r->s.heartbeat_interval = option.interval;
    return ERR_OK;
}

int get_heartbeat_option(int id, heartbeat_option *option) {
    READER(id);
    *option = (heartbeat_option) {r->s.heartbeat_enable, r->s.heartbeat_interval, strdup(r->s.heartbeat_message)};
    return ERR_OK;
}

void free_heartbeat_option(heartbeat_option *option) {
    trace(__func__, -1);
    free(option->message);
}

int set_udp_report_option(int id, udp_report_option option) {
    READER(id);
    option.ip[sizeof option.ip - 1] = 0;
    if (option.enable && !ipv4(option.ip)) return ERR_IP;
    if (option.enable) CHECK(check_port(option.port));
    r->s.udp = option;
    return ERR_OK;
}

int get_udp_report_option(int id, udp_report_option *option) {
    READER(id);
    *option = r->s.udp;
    return ERR_OK;
}

const char *internal_get_ip_from_udp_report_option(udp_report_option *option) {
    trace(__func__, -1);
    option->ip[sizeof option->ip - 1] = 0;
    return option->ip;
}

/* ---- 6C and 6B tags ---- */

enum { BANK_PASSWORD, BANK_EPC, BANK_TID, BANK_USER };
enum { AREA_USER, AREA_TID, AREA_EPC, AREA_ACCESS, AREA_KILL };
enum { LOCK_OPEN, LOCK_LOCKED, LOCK_FOREVER_OPEN, LOCK_FOREVER_LOCKED };
enum { TYPE_6C, TYPE_6B };

/* What list6c and list6b hand out, in a NULL-terminated array. */
typedef struct { unsigned char *id; int len; unsigned char *data; int dataLen; int tagType; } tag;

static int is_zero(const unsigned char *password) {
    return !(password[0] | password[1] | password[2] | password[3]);
}

static int password_is(const unsigned char *password, const unsigned char *given, int len) {
    unsigned char p[4] = {0};
    if (given) memcpy(p, given, len < 4 ? len : 4);
    return !memcmp(password, p, 4);
}

static int in_field(reader *r, int ant) {
    return r->s.inventory & 1u << ant;
}

/* A 6C tag that is alive and on an inventory antenna. */
static int seen6c(reader *r, tag6c *t) {
    return !t->killed && in_field(r, t->ant);
}

static tag6c *find6c(reader *r, const unsigned char *epc, int len) {
    for (int i = 0; i < r->n6c; i++) {
        tag6c *t = &r->t6c[i];
        if (!t->killed && epc && t->epc_len == len && !memcmp(t->epc, epc, len)) return t;
    }
    return NULL;
}

static tag6b *find6b(reader *r, const unsigned char *uid, int len) {
    for (int i = 0; i < r->n6b; i++) {
        tag6b *t = &r->t6b[i];
        if (uid && t->uid_len == len && !memcmp(t->uid, uid, len)) return t;
    }
    return NULL;
}

static unsigned char *bank(tag6c *t, int b, int *len) {
    switch (b) {
        case BANK_PASSWORD: *len = sizeof t->pwd; return t->pwd;
        case BANK_EPC: *len = t->epc_len; return t->epc;
        case BANK_TID: *len = t->tid_len; return t->tid;
        case BANK_USER: *len = t->user_len; return t->user;
        default: *len = 0; return NULL;
    }
}

/* A tag whose access password is not zero needs it. */
static int secured(tag6c *t, const unsigned char *pwd, int pwd_len) {
    return is_zero(t->pwd + 4) || password_is(t->pwd + 4, pwd, pwd_len);
}

static int is_locked(tag6c *t, int area) {
    return t->lock[area] == LOCK_LOCKED || t->lock[area] == LOCK_FOREVER_LOCKED;
}

/*
 * May bytes from..to of a bank be read or written? Writes, and reads of the Password bank, need
 * the access password when it is not zero; a locked area refuses writes, a locked password area
 * reads as well.
 */
static int may_access(tag6c *t, int b, int from, int to, int write, const unsigned char *pwd, int pwd_len) {
    if ((write || b == BANK_PASSWORD) && !secured(t, pwd, pwd_len))
        return ERR_PASSWORD;
    if (b == BANK_PASSWORD) {
        if ((from < 4 && is_locked(t, AREA_KILL)) || (to > 4 && is_locked(t, AREA_ACCESS))) return ERR_LOCKED;
        return ERR_OK;
    }
    int area = b == BANK_EPC ? AREA_EPC : b == BANK_TID ? AREA_TID : AREA_USER;
    return write && is_locked(t, area) ? ERR_LOCKED : ERR_OK;
}

/* Finds the bytes of words address..address+words of a bank; ERR_RANGE past its end. */
static int bank_range(tag6c *t, int b, int address, int words, int *from, int *to) {
    int len;
    if (!bank(t, b, &len) || address < 0 || words < 0 || 2 * (address + words) > len) return ERR_RANGE;
    *from = 2 * address;
    *to = 2 * (address + words);
    return ERR_OK;
}

static tag *new_tag(const unsigned char *id, int len, const unsigned char *data, int data_len, int type) {
    tag *t = calloc(1, sizeof *t);
    t->id = malloc(len + 1);
    memcpy(t->id, id, len);
    t->len = len;
    if (data_len > 0) {
        t->data = malloc(data_len);
        memcpy(t->data, data, data_len);
        t->dataLen = data_len;
    }
    t->tagType = type;
    return t;
}

void free_tags(tag **tags) {
    trace(__func__, -1);
    for (tag **t = tags; t && *t; t++) {
        free((*t)->id);
        free((*t)->data);
        free(*t);
    }
    free(tags);
}

int list6c(int id, int b, int address, int words, const unsigned char *pwd, int pwd_len, tag ***tags, int *count) {
    READER(id);
    *tags = calloc(MAX_TAGS + 1, sizeof **tags);
    *count = 0;
    for (int i = 0; i < r->n6c; i++) {
        tag6c *t = &r->t6c[i];
        int from, to, len = 0;
        const unsigned char *data = NULL;
        if (!seen6c(r, t)) continue;
        if (words > 0 && !bank_range(t, b, address, words, &from, &to)
            && !may_access(t, b, from, to, 0, pwd, pwd_len)) {
            data = bank(t, b, &len) + from;
            len = to - from;
        }
        (*tags)[(*count)++] = new_tag(t->epc, t->epc_len, data, len, TYPE_6C);
    }
    return ERR_OK;
}

/* Java's read buffer holds 256 bytes. */
int read6c(int id, int b, int address, int words, const unsigned char *epc, int epc_len,
           const unsigned char *pwd, int pwd_len, unsigned char *data, int *count) {
    READER(id);
    int from, to;
    tag6c *t = find6c(r, epc, epc_len);
    if (!t) return ERR_NO_TAG;
    CHECK(bank_range(t, b, address, words, &from, &to));
    if (to - from > 256) return ERR_RANGE;
    CHECK(may_access(t, b, from, to, 0, pwd, pwd_len));
    int len;
    memcpy(data, bank(t, b, &len) + from, to - from);
    *count = to - from;
    return ERR_OK;
}

int write6c(int id, int b, int address, const unsigned char *epc, int epc_len, const unsigned char *data,
            int data_len, const unsigned char *pwd, int pwd_len) {
    READER(id);
    int from, to, len;
    tag6c *t = find6c(r, epc, epc_len);
    if (!t) return ERR_NO_TAG;
    if (data_len % 2) return ERR_PARAM;
    CHECK(bank_range(t, b, address, data_len / 2, &from, &to));
    CHECK(may_access(t, b, from, to, 1, pwd, pwd_len));
    memcpy(bank(t, b, &len) + from, data, data_len);
    return ERR_OK;
}

int lock6c(int id, int area, int type, const unsigned char *epc, int epc_len, const unsigned char *pwd, int pwd_len) {
    READER(id);
    tag6c *t = find6c(r, epc, epc_len);
    if (!t) return ERR_NO_TAG;
    if (area < AREA_USER || area > AREA_KILL || type < LOCK_OPEN || type > LOCK_FOREVER_LOCKED) return ERR_PARAM;
    if (!secured(t, pwd, pwd_len)) return ERR_PASSWORD;
    if (t->lock[area] >= LOCK_FOREVER_OPEN) return ERR_FOREVER;
    t->lock[area] = type;
    return ERR_OK;
}

/* Only the tag's own kill password kills it, and a zero one never does. */
int kill6c(int id, const unsigned char *epc, int epc_len, const unsigned char *pwd, int pwd_len) {
    READER(id);
    tag6c *t = find6c(r, epc, epc_len);
    if (!t) return ERR_NO_TAG;
    if (is_zero(t->pwd) || !password_is(t->pwd, pwd, pwd_len)) return ERR_PASSWORD;
    t->killed = 1;
    return ERR_OK;
}

/* Without an EPC it writes the one 6C tag in the field. */
int quick_write_epc(int id, const unsigned char *epc, int epc_len, const unsigned char *new_epc, int new_len,
                    const unsigned char *pwd, int pwd_len) {
    READER(id);
    tag6c *t = NULL;
    if (epc && epc_len > 0) {
        t = find6c(r, epc, epc_len);
    } else {
        for (int i = 0; i < r->n6c; i++) {
            if (!seen6c(r, &r->t6c[i])) continue;
            if (t) return ERR_TAGS;
            t = &r->t6c[i];
        }
    }
    if (!t) return ERR_NO_TAG;
    if (new_len <= 0 || new_len % 2 || new_len > (int) sizeof t->epc) return ERR_PARAM;
    CHECK(may_access(t, BANK_EPC, 0, t->epc_len, 1, pwd, pwd_len));
    memcpy(t->epc, new_epc, new_len);
    t->epc_len = new_len;
    return ERR_OK;
}

int list6b(int id, tag ***tags, int *count) {
    READER(id);
    *tags = calloc(MAX_TAGS + 1, sizeof **tags);
    *count = 0;
    for (int i = 0; i < r->n6b; i++) {
        tag6b *t = &r->t6b[i];
        if (in_field(r, t->ant)) (*tags)[(*count)++] = new_tag(t->uid, t->uid_len, NULL, 0, TYPE_6B);
    }
    return ERR_OK;
}

static int range6b(tag6b *t, int address, int len) {
    return address < 0 || len < 0 || address + len > t->data_len ? ERR_RANGE : ERR_OK;
}

int read6b(int id, const unsigned char *uid, int uid_len, int address, int len, unsigned char *data, int *count) {
    READER(id);
    tag6b *t = find6b(r, uid, uid_len);
    if (!t) return ERR_NO_TAG;
    CHECK(range6b(t, address, len));
    memcpy(data, t->data + address, len);
    *count = len;
    return ERR_OK;
}

int write6b(int id, const unsigned char *uid, int uid_len, int address, const unsigned char *data, int len) {
    READER(id);
    tag6b *t = find6b(r, uid, uid_len);
    if (!t) return ERR_NO_TAG;
    CHECK(range6b(t, address, len));
    for (int i = address; i < address + len; i++)
        if (t->locked[i]) return ERR_LOCKED;
    memcpy(t->data + address, data, len);
    return ERR_OK;
}

/* Locks one byte for good. */
int lock6b(int id, const unsigned char *uid, int uid_len, int address) {
    READER(id);
    tag6b *t = find6b(r, uid, uid_len);
    if (!t) return ERR_NO_TAG;
    CHECK(range6b(t, address, 1));
    t->locked[address] = 1;
    return ERR_OK;
}

/* ---- Auto mode, UDP reports and the device scan ---- */

struct auto_read_output {
    int ant;
    int *fin;
    int fin_count;
    char *door, *ip, *epc, *tid, *user, *id;
    int rssi, ts, tagType;
    char *custom1, *custom2, *custom3, *custom4, *custom5;
};

typedef struct {
    char *ip;
    int port;
    char *model, *id;
    int rs485_address, rs232_baud, rs485_baud;
} rfid_device;

typedef void (*rfid_device_scan_callback)(rfid_device);

typedef struct udp_listener {
    char ip[64];
    int port, fd;
    volatile int stop;
    pthread_t thread;
    auto_read_callback callback;
    struct udp_listener *next;
} udp_listener;

static udp_listener *udp_listeners;
static pthread_t scan_thread;
static volatile int scanning, scan_stop;
static rfid_device_scan_callback scan_callback;

static char *hex_text(const unsigned char *bytes, int len) {
    char *text = malloc(2 * len + 1);
    for (int i = 0; i < len; i++) sprintf(text + 2 * i, "%02X", bytes[i]);
    text[2 * len] = 0;
    return text;
}

/* Words of a bank from address, as far as the bank goes. */
static char *bank_text(tag6c *t, int b, int address, int words) {
    int len;
    unsigned char *bytes = bank(t, b, &len);
    int from = address < 0 ? 0 : 2 * address > len ? len : 2 * address;
    int to = words < 0 ? from : from + 2 * words > len ? len : from + 2 * words;
    return hex_text(bytes + from, to - from);
}

static char *text_if(int format, int flag, const char *text) {
    return format & flag ? strdup(text) : NULL;
}

/* One report of a 6C tag (c) or a 6B tag (b) holding the fields that the output format selects. */
static auto_read_output report(reader *r, tag6c *c, tag6b *b) {
    output_format *f = &r->s.format;
    int format = f->format;
    auto_read_output o = {0};
    if (format & 0x1) o.epc = c ? hex_text(c->epc, c->epc_len) : hex_text(b->uid, b->uid_len);
    if (c && format & 0x2) o.tid = bank_text(c, BANK_TID, f->tid_addr, f->tid_len);
    if (c && format & 0x4) o.user = bank_text(c, BANK_USER, f->user_addr, f->user_len);
    if (format & 0x8) o.rssi = c ? c->rssi : b->rssi;
    if (format & 0x10) o.ts = (int) reader_clock(r);
    if (format & 0x20) o.tagType = c ? TYPE_6C : TYPE_6B;
    o.ip = text_if(format, 0x40, r->ip);
    if (format & 0x80) o.ant = c ? c->ant : b->ant;
    o.id = text_if(format, 0x100, r->id);
    o.custom1 = text_if(format, 0x20000000, r->s.custom[1]);
    o.custom2 = text_if(format, 0x10000000, r->s.custom[2]);
    o.custom3 = text_if(format, 0x8000000, r->s.custom[3]);
    o.custom4 = text_if(format, 0x4000000, r->s.custom[4]);
    o.custom5 = text_if(format, 0x40000000, r->s.custom[0]);
    return o;
}

void free_auto_read_output(auto_read_output o) {
    trace(__func__, -1);
    char *texts[] = {o.door, o.ip, o.epc, o.tid, o.user, o.id, o.custom1, o.custom2, o.custom3, o.custom4, o.custom5};
    for (size_t i = 0; i < sizeof texts / sizeof *texts; i++) free(texts[i]);
    free(o.fin);
}

/* The datagram: key=value pairs joined by '&', values percent-encoded. */
static const char *const udp_keys[] = {"door", "ip", "epc", "tid", "user", "id", "custom1", "custom2", "custom3",
                                       "custom4", "custom5"};

static char **text_field(auto_read_output *o, int i) {
    char **fields[] = {&o->door, &o->ip, &o->epc, &o->tid, &o->user, &o->id, &o->custom1, &o->custom2,
                       &o->custom3, &o->custom4, &o->custom5};
    return fields[i];
}

static int encode(auto_read_output *o, char *out, size_t size) {
    int n = snprintf(out, size, "ant=%d&rssi=%d&ts=%d&tagType=%d", o->ant, o->rssi, o->ts, o->tagType);
    for (int i = 0; i < 11; i++) {
        const char *v = *text_field(o, i);
        if (!v) continue;
        n += snprintf(out + n, size > (size_t) n ? size - n : 0, "&%s=", udp_keys[i]);
        for (; *v && (size_t) n + 4 < size; v++)
            n += isalnum((unsigned char) *v) || strchr("-._:", *v) ? sprintf(out + n, "%c", *v)
                                                                    : sprintf(out + n, "%%%02X", (unsigned char) *v);
    }
    return n < (int) size ? n : (int) size - 1;
}

static auto_read_output decode(char *datagram) {
    auto_read_output o = {0};
    char *save, *pair;
    for (pair = strtok_r(datagram, "&", &save); pair; pair = strtok_r(NULL, "&", &save)) {
        char *v = strchr(pair, '=');
        if (!v) continue;
        *v++ = 0;
        char *d = v;
        for (char *s = v; *s; s++) {
            unsigned int c;
            if (*s == '%' && sscanf(s + 1, "%2x", &c) == 1) {
                *d++ = (char) c;
                s += 2;
            } else {
                *d++ = *s;
            }
        }
        *d = 0;
        if (!strcmp(pair, "ant")) o.ant = atoi(v);
        else if (!strcmp(pair, "rssi")) o.rssi = atoi(v);
        else if (!strcmp(pair, "ts")) o.ts = atoi(v);
        else if (!strcmp(pair, "tagType")) o.tagType = atoi(v);
        for (int i = 0; i < 11; i++)
            if (!strcmp(pair, udp_keys[i]) && !*text_field(&o, i)) *text_field(&o, i) = strdup(v);
    }
    return o;
}

static void send_udp(reader *r, auto_read_output *o) {
    static int fd = -1;
    char datagram[4096];
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(r->s.udp.port)};
    if (fd < 0) fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0 || inet_pton(AF_INET, r->s.udp.ip, &to.sin_addr) != 1) return;
    int n = encode(o, datagram, sizeof datagram);
    sendto(fd, datagram, n, 0, (struct sockaddr *) &to, sizeof to);
}

/* Hands one report to each listening connection of the reader and to its UDP destination. */
static void deliver(reader *r, tag6c *c, tag6b *b) {
    for (int i = 0; i < MAX_CLIENTS; i++)
        if (clients[i].r == r && clients[i].listener) clients[i].listener(report(r, c, b));
    if (r->s.udp.enable) {
        auto_read_output o = report(r, c, b);
        send_udp(r, &o);
        free_auto_read_output(o);
    }
}

/* Every 200 ms, an inventory round of each reader in auto mode. */
static void *auto_mode(void *unused) {
    (void) unused;
    for (;;) {
        usleep(200000);
        pthread_mutex_lock(&lk);
        for (int i = 0; i < nreaders; i++) {
            reader *r = &world[i];
            if (r->s.work_mode != WORK_MODE_AUTO) continue;
            for (int k = 0; k < r->n6c; k++)
                if (seen6c(r, &r->t6c[k])) deliver(r, &r->t6c[k], NULL);
            for (int k = 0; k < r->n6b; k++)
                if (in_field(r, r->t6b[k].ant)) deliver(r, NULL, &r->t6b[k]);
        }
        pthread_mutex_unlock(&lk);
    }
    return NULL;
}

static void start_auto_mode(void) {
    pthread_t thread;
    pthread_create(&thread, NULL, auto_mode, NULL);
    pthread_detach(thread);
}

int start_listen_auto_read(int id, auto_read_callback callback) {
    READER(id);
    find_client(id)->listener = callback;
    return ERR_OK;
}

int stop_listen_auto_read(int id) {
    READER(id);
    find_client(id)->listener = NULL;
    return ERR_OK;
}

static void *udp_listen(void *arg) {
    udp_listener *l = arg;
    char datagram[4096];
    while (!l->stop) {
        struct pollfd p = {.fd = l->fd, .events = POLLIN};
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = recv(l->fd, datagram, sizeof datagram - 1, 0);
        if (n <= 0) continue;
        datagram[n] = 0;
        l->callback(decode(datagram));
    }
    return NULL;
}

int start_listen_udp_auto_read(const char *ip, int port, auto_read_callback callback) {
    LOCKED(-1);
    struct sockaddr_in at = {.sin_family = AF_INET, .sin_port = htons(port)};
    if (!ip || strlen(ip) >= 64 || inet_pton(AF_INET, ip, &at.sin_addr) != 1) return ERR_IP;
    CHECK(check_port(port));
    udp_listener *l = calloc(1, sizeof *l);
    strcpy(l->ip, ip);
    l->port = port;
    l->callback = callback;
    l->fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (l->fd < 0 || bind(l->fd, (struct sockaddr *) &at, sizeof at) < 0) {
        if (l->fd >= 0) close(l->fd);
        free(l);
        return ERR_SOCKET;
    }
    pthread_create(&l->thread, NULL, udp_listen, l);
    l->next = udp_listeners;
    udp_listeners = l;
    return ERR_OK;
}

int stop_listen_udp_auto_read(const char *ip, int port) {
    udp_listener *l = NULL;
    {
        LOCKED(-1);
        for (udp_listener **p = &udp_listeners; *p; p = &(*p)->next) {
            if (ip && !strcmp((*p)->ip, ip) && (*p)->port == port) {
                l = *p;
                *p = l->next;
                break;
            }
        }
    }
    if (!l) return ERR_PARAM;
    l->stop = 1;
    pthread_join(l->thread, NULL);
    close(l->fd);
    free(l);
    return ERR_OK;
}

static int baud_rate(int baud) {
    static const int rates[] = {9600, 19200, 38400, 57600, 115200};
    return baud >= 0 && baud <= BAUD_115200 ? rates[baud] : 0;
}

void free_rfid_device(rfid_device device) {
    trace(__func__, -1);
    free(device.ip);
    free(device.model);
    free(device.id);
}

/* Each networked reader answers the scan once, about 200 ms after the one before. */
static void *scan(void *unused) {
    (void) unused;
    rfid_device devices[MAX_READERS];
    int n = 0;
    pthread_mutex_lock(&lk);
    for (int i = 0; i < nreaders; i++) {
        reader *r = &world[i];
        if (!r->ip[0]) continue;
        devices[n++] = (rfid_device) {strdup(r->ip), r->port, strdup(r->model), strdup(r->id), r->s.address485,
                                      baud_rate(r->s.baud[PORT_RS232]), baud_rate(r->s.baud[PORT_RS485])};
    }
    pthread_mutex_unlock(&lk);
    for (int i = 0; i < n; i++) {
        for (int k = 0; k < 4 && !scan_stop; k++) usleep(50000);
        if (scan_stop) free_rfid_device(devices[i]);
        else scan_callback(devices[i]);
    }
    return NULL;
}

int start_device_scan(rfid_device_scan_callback callback) {
    LOCKED(-1);
    if (scanning) return ERR_BUSY;
    scanning = 1;
    scan_stop = 0;
    scan_callback = callback;
    pthread_create(&scan_thread, NULL, scan, NULL);
    return ERR_OK;
}

int stop_device_scan(void) {
    trace(__func__, -1);
    if (!scanning) return ERR_OK;
    scan_stop = 1;
    pthread_join(scan_thread, NULL);
    scanning = 0;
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
