/*
 * otp.c - STAND-IN native library, written for this project.
 *
 * The app loads two JNI libraries that cannot be had: libFTOTPMobileApi.so (static natives of
 * com.zenlevex.otp.mobile.api.OTPMobileAPI) and the library that
 * com.zenlevex.otp.alg.mobilealg.FTOTPMobileAlg loads by an empty name (System.loadLibrary("")
 * looks for lib.so). This one file replaces both; the build compiles it once and installs the
 * result under both names. It is self-contained: libc and the JDK's JNI headers only, with its
 * own SHA-1 and HMAC-SHA1. Only the native methods the app calls are here.
 *
 * Build:  gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *             stubs/native/otp.c -o target/native/libFTOTPMobileApi.so   (and copy as lib.so)
 *
 * The activation formats below are this stand-in's own. The issuing side (stand-in servers,
 * tests) makes them with stubs/java/otpstub/Codes.java, which must stay in step with this file.
 *
 * ---------------------------------------------------------------------------------------------
 * Common pieces
 *   HMAC = HMAC-SHA1.  Truncate(mac) = RFC 4226 dynamic truncation (31-bit value).
 *   Luhn(s) = the standard Luhn check digit of the decimal string s (the digit d that makes s+d
 *   pass the Luhn test); a string holding a non-digit has no check digit (the check fails).
 *   Strings are hashed as UTF-8 (as Java's String.getBytes(UTF_8): an unpaired surrogate -> '?').
 *   EXPIRE = days * 86400 + 1262304000 (days since 2010-01-01 UTC -> epoch seconds).
 *   Ext type table (ext >= 50 is read as ext - 50; others are invalid):
 *     ext type        len interval  | ext type        len interval
 *     00  0 HOTP       6   0        | 07  2 CR         8  60
 *     01  0 HOTP       8   0        | 08 25 TOTP       6  60
 *     02  1 TOTP       6  60        | 09 25 TOTP       8  60
 *     03  1 TOTP       8  60        | 10 25 TOTP       6  30
 *     04  1 TOTP       6  30        | 11 25 TOTP       8  30
 *     05  1 TOTP       8  30        | 12 24 CR         6  60
 *     06  2 CR         6  60        | 13 24 CR         8  60
 *
 * (A) Offline QR text (also the actCode stored for QR, online and account-bind tokens).
 *     All decimal digits, at least 30 characters:
 *       [0]      version, '1' or '2'
 *       [1]      AP flag: '0' no activation password needed (the app then passes
 *                Constant.initpin "000000" as actPwd), '1' needed
 *       [2-3]    ext type
 *       [4-7]    expiry, days since 2010-01-01 UTC
 *       [8-12]   initial event counter (COUNTER)
 *       [13-22]  token factor, 10 digits
 *       [23-27]  AP check, 5 digits
 *       [28..]   LL + serial (LL = 2-digit length, 01..99), then LL + udid ("00" = not bound)
 *       last     Luhn of every character before it
 *     The text ends right after the udid field and its check digit.
 *     AP check = Truncate(HMAC(key = actPwd, msg = chars [0,23) + chars [28, len-1))) mod 100000
 *                (every character except the AP check field and the final check digit).
 *     Seed (20 bytes) = HMAC(key = actPwd, msg = factor (10 digits) + serial).
 *     resolveOfflineQRCode(actmsg, actPwd, udid, outCode, outSN) checks all of the above (the
 *     udid field must be empty or equal udid) and hands back outCode = actmsg, outSN = serial.
 *
 * (B) Online QR text:  <version '1'|'2'><AP flag '0'|'1'>tkid=<digits>@<url>
 *       e.g. 20tkid=1000000001@http://127.0.0.1:8090/act   (url: http:// or https://, printable
 *       ASCII without spaces)
 *     getOnlineURL(actmsg, actPwd, udid) ->
 *       <url>?tkid=<tkid>&udid=<udid>&ap=<hex SHA-1(actPwd), upper case>
 *       ('&' instead of '?' when the url already holds a '?'; udid percent-encoded, a no-op for
 *       digits).
 *     The activation server answers "status=0&data=<offline QR (A), bound to that udid, same AP
 *     flag, made with the same AP>" or "status=<n>" with n in 1..16 (1 unknown tkid, 2 wrong ap,
 *     3 already used).
 *     resolveOnlineData(body, actPwd, udid, outCode, outSN): the text after the first '=' of the
 *     first '&'-field (the whole field if it has no '=') must be "0"; the value of the field
 *     "data=..." is then resolved exactly as (A).
 *
 * (C) Manual 25-digit code. Plain code:
 *       [0-1] ext type, [2-11] token factor, [12-15] expiry days since 2010-01-01,
 *       [16-20] event counter / 10, [21-22] "00", [23] token check, [24] restore check.
 *       token check   = Luhn(plain[0,23) + AP [+ udid when ext >= 50])
 *       restore check = Luhn(SN + token check + plain[0,23) + AP [+ udid when ext >= 50])
 *                       (not checked when SN is empty)
 *     Typed code = columnar transposition of the plain code keyed by the AP digits: the columns
 *     (one per AP digit, the plain code written row by row) are read out in the order of
 *     ascending AP digit, ties left to right. Decoding is OTPAC.decodeAC; the checks are
 *     OTPAC.verifyAC(orgId = SN, szuid = AP, accid = udid).
 *     verifyAC(code, AP, SN, udid): decode, both checks, ext type in the table -> 0.
 *     Seed = SHA-1(factor as 10 ASCII digits) (20 bytes; its hex is
 *     TokenFactor.getHexPubkeyFromTokenFactor). COUNTER = field * 10.
 *     getTokenAttr / gen*(actCode, actPwd): an actCode of 25 characters is a manual code,
 *     decoded with actPwd (only the ext type is checked there); any other actCode is (A).
 *
 * (D) Codes (digits = OTPLEN of the token, interval = INTERVAL):
 *     HOTP  = RFC 4226: Truncate(HMAC(seed, BE64(counter))) mod 10^digits, zero-padded.
 *     TOTP  = RFC 6238: HOTP with counter T = time / interval (needs interval > 0).
 *     CR    = Truncate(HMAC(seed, UTF8(challenge) || BE64(time / interval))) mod 10^digits.
 *     sign  = Truncate(HMAC(seed, "S" || UTF8(transData) || BE64(time / interval))) mod 10^digits.
 *     Times and counters arrive as Java ints and are read as unsigned 32-bit values.
 *     Old tokens (FTOTPMobileAlg; seed = the ASCII bytes of the hex seed string):
 *       genOTP(aig, type, seedHex, otpLen, time, begintime, interval, authnum):
 *         type 0 -> HOTP(authnum); else TOTP with T = (time - begintime) / interval.
 *       genCROTP(seedHex, time, suite, challenge): digits = the number after "SHA1-" in suite
 *         (default 6), step = the number after "-T" (default 60; a unit letter S, M or H after
 *         the number multiplies it by 1, 60 or 3600); same message as CR above.
 *       Both return null on bad input.
 *
 * Return codes of the OTPMobileAPI natives: 0 success, otherwise one of OTPS_E_* below.
 * needAP sets the out value to 1 (AP needed), 0 (not needed) or -1 (not an (A) or (B) text).
 * getTokenAttr attributes: TYPE=1, OTPLEN=2, INTERVAL=3, EXPIRE=4, COUNTER=5.
 * ---------------------------------------------------------------------------------------------
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum {
    OTPS_OK = 0,
    OTPS_E_NULL = 1,          /* a required argument is null */
    OTPS_E_MEMORY = 2,        /* out of memory */
    OTPS_E_JNI = 3,           /* holder class without the expected field, or a JNI failure */
    OTPS_E_FORMAT = 4,        /* (A): shorter than 30 or not all digits */
    OTPS_E_VERSION = 5,       /* version not '1' or '2' */
    OTPS_E_APFLAG = 6,        /* AP flag not '0' or '1' */
    OTPS_E_CHECKDIGIT = 7,    /* (A): final Luhn check digit wrong */
    OTPS_E_FIELDS = 8,        /* (A): serial/udid length fields do not fit the text */
    OTPS_E_EXTTYPE = 9,       /* ext type not in the table */
    OTPS_E_UDID = 10,         /* (A): bound to another udid */
    OTPS_E_AP = 11,           /* (A): AP check does not match the activation password */
    OTPS_E_ONLINE_FORMAT = 12,/* (B): malformed online QR */
    OTPS_E_ONLINE_STATUS = 13,/* online body: status not 0 */
    OTPS_E_ONLINE_NODATA = 14,/* online body: no data= field */
    OTPS_E_AC_FORMAT = 15,    /* (C): code not 25 digits, or AP empty or not all digits */
    OTPS_E_AC_TOKEN = 16,     /* (C): token check digit wrong */
    OTPS_E_AC_RESTORE = 17,   /* (C): restore check digit wrong */
    OTPS_E_ATTR = 18,         /* unknown attribute id */
    OTPS_E_NOT_TIME = 19      /* time-based code asked of a token with interval 0 */
};

enum { ATTR_TYPE = 1, ATTR_OTPLEN = 2, ATTR_INTERVAL = 3, ATTR_EXPIRE = 4, ATTR_COUNTER = 5 };

#define EPOCH_2010 1262304000L

/* ------------------------------------------------------------------------------------------ */
/* SHA-1 (FIPS 180-4)                                                                         */

typedef struct {
    uint32_t h[5];
    uint64_t total;
    unsigned char buf[64];
    size_t used;
} sha1_ctx;

static uint32_t rol32(uint32_t x, int n) { return (x << n) | (x >> (32 - n)); }

static void sha1_block(uint32_t h[5], const unsigned char *p)
{
    uint32_t w[80];
    uint32_t a, b, c, d, e, f, k, t;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = ((uint32_t)p[4 * i] << 24) | ((uint32_t)p[4 * i + 1] << 16) |
               ((uint32_t)p[4 * i + 2] << 8) | (uint32_t)p[4 * i + 3];
    for (i = 16; i < 80; i++)
        w[i] = rol32(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4];
    for (i = 0; i < 80; i++) {
        if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999u; }
        else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1u; }
        else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDCu; }
        else { f = b ^ c ^ d; k = 0xCA62C1D6u; }
        t = rol32(a, 5) + f + e + k + w[i];
        e = d; d = c; c = rol32(b, 30); b = a; a = t;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
}

static void sha1_init(sha1_ctx *c)
{
    c->h[0] = 0x67452301u; c->h[1] = 0xEFCDAB89u; c->h[2] = 0x98BADCFEu;
    c->h[3] = 0x10325476u; c->h[4] = 0xC3D2E1F0u;
    c->total = 0;
    c->used = 0;
}

static void sha1_update(sha1_ctx *c, const void *data, size_t n)
{
    const unsigned char *p = (const unsigned char *)data;
    c->total += n;
    while (n > 0) {
        size_t take = 64 - c->used;
        if (take > n) take = n;
        memcpy(c->buf + c->used, p, take);
        c->used += take; p += take; n -= take;
        if (c->used == 64) { sha1_block(c->h, c->buf); c->used = 0; }
    }
}

static void sha1_final(sha1_ctx *c, unsigned char out[20])
{
    uint64_t bits = c->total * 8;
    unsigned char pad = 0x80, zero = 0, len[8];
    int i;
    sha1_update(c, &pad, 1);
    while (c->used != 56) sha1_update(c, &zero, 1);
    for (i = 0; i < 8; i++) len[i] = (unsigned char)(bits >> (56 - 8 * i));
    sha1_update(c, len, 8);
    for (i = 0; i < 5; i++) {
        out[4 * i] = (unsigned char)(c->h[i] >> 24);
        out[4 * i + 1] = (unsigned char)(c->h[i] >> 16);
        out[4 * i + 2] = (unsigned char)(c->h[i] >> 8);
        out[4 * i + 3] = (unsigned char)c->h[i];
    }
}

static void sha1(const void *data, size_t n, unsigned char out[20])
{
    sha1_ctx c;
    sha1_init(&c);
    sha1_update(&c, data, n);
    sha1_final(&c, out);
}

/* HMAC-SHA1 (RFC 2104) */
typedef struct { sha1_ctx inner, outer; } hmac_ctx;

static void hmac_init(hmac_ctx *m, const unsigned char *key, size_t klen)
{
    unsigned char k[64], ipad[64], opad[64];
    int i;
    memset(k, 0, sizeof k);
    if (klen > 64) sha1(key, klen, k);
    else if (klen > 0) memcpy(k, key, klen);
    for (i = 0; i < 64; i++) { ipad[i] = (unsigned char)(k[i] ^ 0x36); opad[i] = (unsigned char)(k[i] ^ 0x5c); }
    sha1_init(&m->inner); sha1_update(&m->inner, ipad, 64);
    sha1_init(&m->outer); sha1_update(&m->outer, opad, 64);
}

static void hmac_update(hmac_ctx *m, const void *data, size_t n) { sha1_update(&m->inner, data, n); }

static void hmac_final(hmac_ctx *m, unsigned char out[20])
{
    unsigned char ih[20];
    sha1_final(&m->inner, ih);
    sha1_update(&m->outer, ih, 20);
    sha1_final(&m->outer, out);
}

/* RFC 4226 dynamic truncation: a 31-bit value */
static uint32_t truncate31(const unsigned char mac[20])
{
    int o = mac[19] & 0x0f;
    return ((uint32_t)(mac[o] & 0x7f) << 24) | ((uint32_t)mac[o + 1] << 16) |
           ((uint32_t)mac[o + 2] << 8) | (uint32_t)mac[o + 3];
}

static void be64(uint64_t v, unsigned char out[8])
{
    int i;
    for (i = 7; i >= 0; i--) { out[i] = (unsigned char)(v & 0xff); v >>= 8; }
}

/* value mod 10^digits, zero-padded; digits 1..10; out holds at least 11 bytes */
static void format_code(uint32_t value, int digits, char *out)
{
    uint32_t v = value;
    int i;
    for (i = digits - 1; i >= 0; i--) { out[i] = (char)('0' + v % 10); v /= 10; }
    out[digits] = 0;
}

/* Truncate(HMAC(seed, prefix || msg || BE64(counter))) formatted; prefix/msg may be empty */
static void gen_code(const unsigned char *seed, size_t slen, const char *prefix, const char *msg,
                     size_t mlen, uint64_t counter, int digits, char *out)
{
    hmac_ctx m;
    unsigned char c8[8], mac[20];
    hmac_init(&m, seed, slen);
    if (prefix) hmac_update(&m, prefix, strlen(prefix));
    if (msg && mlen) hmac_update(&m, msg, mlen);
    be64(counter, c8);
    hmac_update(&m, c8, 8);
    hmac_final(&m, mac);
    format_code(truncate31(mac), digits, out);
}

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                              */

static int is_digit(char c) { return c >= '0' && c <= '9'; }

static int all_digits(const char *p, size_t n)
{
    size_t i;
    for (i = 0; i < n; i++) if (!is_digit(p[i])) return 0;
    return 1;
}

/* decimal value of n digits (caller has checked they are digits) */
static long num(const char *p, size_t n)
{
    long v = 0;
    size_t i;
    for (i = 0; i < n; i++) v = v * 10 + (p[i] - '0');
    return v;
}

/* Luhn check digit of the concatenation of the parts; -1 when a part holds a non-digit */
static int luhn_parts(const char *const *parts, const size_t *lens, int nparts)
{
    int sum = 0, dbl = 1, k;
    for (k = nparts - 1; k >= 0; k--) {
        size_t i = lens[k];
        while (i > 0) {
            int d;
            char c = parts[k][--i];
            if (!is_digit(c)) return -1;
            d = c - '0';
            if (dbl) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
            dbl = !dbl;
        }
    }
    return (10 - sum % 10) % 10;
}

static int luhn(const char *p, size_t n) { return luhn_parts(&p, &n, 1); }

typedef struct { char *s; size_t n; } str_t;

/* Java String -> UTF-8 (as String.getBytes(UTF_8)), NUL-terminated copy in s->s */
static int get_str(JNIEnv *env, jstring js, str_t *out)
{
    jsize n, i;
    jchar *u;
    unsigned char *o;
    size_t k = 0;
    out->s = NULL; out->n = 0;
    if (js == NULL) return OTPS_E_NULL;
    n = (*env)->GetStringLength(env, js);
    u = (jchar *)malloc(((size_t)n + 1) * sizeof(jchar));
    o = (unsigned char *)malloc((size_t)n * 3 + 1);
    if (u == NULL || o == NULL) { free(u); free(o); return OTPS_E_MEMORY; }
    (*env)->GetStringRegion(env, js, 0, n, u);
    for (i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c < 0x80) {
            o[k++] = (unsigned char)c;
        } else if (c < 0x800) {
            o[k++] = (unsigned char)(0xC0 | (c >> 6));
            o[k++] = (unsigned char)(0x80 | (c & 0x3F));
        } else if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            uint32_t cp = 0x10000 + ((c - 0xD800) << 10) + ((uint32_t)u[i + 1] - 0xDC00);
            o[k++] = (unsigned char)(0xF0 | (cp >> 18));
            o[k++] = (unsigned char)(0x80 | ((cp >> 12) & 0x3F));
            o[k++] = (unsigned char)(0x80 | ((cp >> 6) & 0x3F));
            o[k++] = (unsigned char)(0x80 | (cp & 0x3F));
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            o[k++] = '?';                         /* unpaired surrogate, as Java encodes it */
        } else {
            o[k++] = (unsigned char)(0xE0 | (c >> 12));
            o[k++] = (unsigned char)(0x80 | ((c >> 6) & 0x3F));
            o[k++] = (unsigned char)(0x80 | (c & 0x3F));
        }
    }
    o[k] = 0;
    free(u);
    out->s = (char *)o;
    out->n = k;
    return OTPS_OK;
}

static void free_str(str_t *s) { free(s->s); s->s = NULL; s->n = 0; }

static int set_int(JNIEnv *env, jobject holder, jint v)
{
    jclass cls;
    jfieldID f;
    if (holder == NULL) return OTPS_E_NULL;
    cls = (*env)->GetObjectClass(env, holder);
    f = (*env)->GetFieldID(env, cls, "value", "I");
    if (f == NULL) return OTPS_E_JNI;           /* NoSuchFieldError stays pending */
    (*env)->SetIntField(env, holder, f, v);
    return OTPS_OK;
}

/* s: printable ASCII (all our outputs are) */
static int set_string(JNIEnv *env, jobject holder, const char *s, size_t n)
{
    jclass cls;
    jfieldID f;
    jstring js;
    char *tmp;
    if (holder == NULL) return OTPS_E_NULL;
    cls = (*env)->GetObjectClass(env, holder);
    f = (*env)->GetFieldID(env, cls, "value", "Ljava/lang/String;");
    if (f == NULL) return OTPS_E_JNI;
    tmp = (char *)malloc(n + 1);
    if (tmp == NULL) return OTPS_E_MEMORY;
    memcpy(tmp, s, n);
    tmp[n] = 0;
    js = (*env)->NewStringUTF(env, tmp);
    free(tmp);
    if (js == NULL) return OTPS_E_MEMORY;
    (*env)->SetObjectField(env, holder, f, js);
    (*env)->DeleteLocalRef(env, js);
    return OTPS_OK;
}

/* ------------------------------------------------------------------------------------------ */
/* Tokens                                                                                     */

typedef struct { int type, len, interval; } ext_t;

static const ext_t EXT_TABLE[14] = {
    {0, 6, 0},   {0, 8, 0},   {1, 6, 60},  {1, 8, 60},  {1, 6, 30},  {1, 8, 30},  {2, 6, 60},
    {2, 8, 60},  {25, 6, 60}, {25, 8, 60}, {25, 6, 30}, {25, 8, 30}, {24, 6, 60}, {24, 8, 60}
};

static const ext_t *ext_lookup(long ext)
{
    if (ext >= 50) ext -= 50;
    if (ext < 0 || ext > 13) return NULL;
    return &EXT_TABLE[ext];
}

typedef struct {
    int type, otplen, interval;
    long expire;
    long counter;
    unsigned char seed[20];
    size_t serial_off, serial_len;   /* (A): where the serial lies in the text */
    int apflag;
} token_t;

/*
 * (A) offline QR. ap == NULL: AP check and seed skipped. udid == NULL: udid check skipped.
 */
static int parse_offline(const char *m, size_t len, const str_t *ap, const str_t *udid, token_t *t)
{
    size_t sl, ul;
    const ext_t *e;
    if (len < 30 || !all_digits(m, len)) return OTPS_E_FORMAT;
    if (m[0] != '1' && m[0] != '2') return OTPS_E_VERSION;
    if (m[1] != '0' && m[1] != '1') return OTPS_E_APFLAG;
    if (luhn(m, len - 1) != m[len - 1] - '0') return OTPS_E_CHECKDIGIT;
    e = ext_lookup(num(m + 2, 2));
    if (e == NULL) return OTPS_E_EXTTYPE;
    sl = (size_t)num(m + 28, 2);
    if (sl < 1 || 30 + sl + 2 > len - 1) return OTPS_E_FIELDS;
    ul = (size_t)num(m + 30 + sl, 2);
    if (32 + sl + ul != len - 1) return OTPS_E_FIELDS;
    if (udid != NULL && ul > 0 && (udid->n != ul || memcmp(udid->s, m + 32 + sl, ul) != 0))
        return OTPS_E_UDID;
    t->type = e->type;
    t->otplen = e->len;
    t->interval = e->interval;
    t->expire = num(m + 4, 4) * 86400L + EPOCH_2010;
    t->counter = num(m + 8, 5);
    t->serial_off = 30;
    t->serial_len = sl;
    t->apflag = m[1] - '0';
    if (ap != NULL) {
        hmac_ctx h;
        unsigned char mac[20];
        hmac_init(&h, (const unsigned char *)ap->s, ap->n);
        hmac_update(&h, m, 23);
        hmac_update(&h, m + 28, len - 1 - 28);
        hmac_final(&h, mac);
        if ((long)(truncate31(mac) % 100000u) != num(m + 23, 5)) return OTPS_E_AP;
        hmac_init(&h, (const unsigned char *)ap->s, ap->n);
        hmac_update(&h, m + 13, 10);
        hmac_update(&h, m + 30, sl);
        hmac_final(&h, t->seed);
    }
    return OTPS_OK;
}

/* (B) online QR */
typedef struct { int apflag; const char *tkid; size_t tkid_len; const char *url; size_t url_len; } online_t;

static int is_online(const char *m, size_t len) { return len >= 7 && memcmp(m + 2, "tkid=", 5) == 0; }

static int parse_online(const char *m, size_t len, online_t *o)
{
    size_t i, at, host;
    if (len < 7) return OTPS_E_ONLINE_FORMAT;
    if (m[0] != '1' && m[0] != '2') return OTPS_E_VERSION;
    if (m[1] != '0' && m[1] != '1') return OTPS_E_APFLAG;
    if (memcmp(m + 2, "tkid=", 5) != 0) return OTPS_E_ONLINE_FORMAT;
    for (at = 7; at < len && is_digit(m[at]); at++) {}
    if (at == 7 || at >= len || m[at] != '@') return OTPS_E_ONLINE_FORMAT;
    for (i = at + 1; i < len; i++)
        if (m[i] <= ' ' || m[i] > '~') return OTPS_E_ONLINE_FORMAT;
    if (len - at - 1 > 7 && memcmp(m + at + 1, "http://", 7) == 0) host = at + 8;
    else if (len - at - 1 > 8 && memcmp(m + at + 1, "https://", 8) == 0) host = at + 9;
    else return OTPS_E_ONLINE_FORMAT;
    if (host >= len) return OTPS_E_ONLINE_FORMAT;
    o->apflag = m[1] - '0';
    o->tkid = m + 7;
    o->tkid_len = at - 7;
    o->url = m + at + 1;
    o->url_len = len - at - 1;
    return OTPS_OK;
}

/* (C) OTPAC.decodeAC: out gets clen chars */
static int decode_ac(const str_t *ap, const char *code, size_t clen, char *out)
{
    size_t n = ap->n, lines, rem, i, j, cur = 0, k = 0;
    size_t *seq;
    int c;
    if (n == 0 || !all_digits(ap->s, n) || !all_digits(code, clen)) return OTPS_E_AC_FORMAT;
    seq = (size_t *)malloc(n * sizeof(size_t));
    if (seq == NULL) return OTPS_E_MEMORY;
    for (c = '0'; c <= '9' && k < n; c++)
        for (j = 0; j < n; j++)
            if (ap->s[j] == c) seq[k++] = j;
    lines = clen / n;
    rem = clen % n;
    if (rem != 0) lines++;
    for (i = 0; i < n; i++) {
        size_t col = seq[i];
        size_t cnt = (col < rem || rem == 0) ? lines : lines - 1;
        for (j = 0; j < cnt; j++) out[col + j * n] = code[cur++];
    }
    free(seq);
    return OTPS_OK;
}

/* (C) OTPAC.verifyAC(orgId = sn, szuid = ap, accid = udid, plain) */
static int verify_plain(const char *plain, size_t plen, const str_t *ap, const str_t *sn, const str_t *udid)
{
    long ext = num(plain, 2);
    int tokenCheck = plain[plen - 2] - '0';
    int restoreCheck = plain[plen - 1] - '0';
    const char *parts[5];
    size_t lens[5];
    int np = 0;
    char tc = (char)('0' + tokenCheck);
    parts[np] = plain; lens[np++] = plen - 2;
    parts[np] = ap->s; lens[np++] = ap->n;
    if (ext >= 50) { parts[np] = udid->s; lens[np++] = udid->n; }
    if (luhn_parts(parts, lens, np) != tokenCheck) return OTPS_E_AC_TOKEN;
    if (sn != NULL && sn->n > 0) {
        const char *restore_parts[5];
        size_t restore_lens[5];
        int k;
        restore_parts[0] = sn->s; restore_lens[0] = sn->n;
        restore_parts[1] = &tc; restore_lens[1] = 1;
        for (k = 0; k < np; k++) { restore_parts[k + 2] = parts[k]; restore_lens[k + 2] = lens[k]; }
        if (luhn_parts(restore_parts, restore_lens, np + 2) != restoreCheck) return OTPS_E_AC_RESTORE;
    }
    return OTPS_OK;
}

static int load_manual(const str_t *code, const str_t *ap, token_t *t, char plain[26])
{
    const ext_t *e;
    int rc;
    if (code->n != 25) return OTPS_E_AC_FORMAT;
    rc = decode_ac(ap, code->s, 25, plain);
    if (rc) return rc;
    plain[25] = 0;
    e = ext_lookup(num(plain, 2));
    if (e == NULL) return OTPS_E_EXTTYPE;
    t->type = e->type;
    t->otplen = e->len;
    t->interval = e->interval;
    t->expire = num(plain + 12, 4) * 86400L + EPOCH_2010;
    t->counter = num(plain + 16, 5) * 10;
    sha1(plain + 2, 10, t->seed);
    t->serial_off = t->serial_len = 0;
    t->apflag = 1;
    return OTPS_OK;
}

/* actCode of 25 characters = manual code, anything else = offline QR (A) */
static int load_token(const str_t *code, const str_t *ap, token_t *t)
{
    char plain[26];
    if (code->n == 25) return load_manual(code, ap, t, plain);
    return parse_offline(code->s, code->n, ap, NULL, t);
}

/* Fetch actCode/actPwd and load the token */
static int load_token_j(JNIEnv *env, jstring jcode, jstring jap, token_t *t)
{
    str_t code, ap;
    int rc = get_str(env, jcode, &code);
    if (rc) return rc;
    rc = get_str(env, jap, &ap);
    if (rc) { free_str(&code); return rc; }
    rc = load_token(&code, &ap, t);
    free_str(&code);
    free_str(&ap);
    return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* com.zenlevex.otp.mobile.api.OTPMobileAPI                                                   */

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_needAP(JNIEnv *env, jclass cls, jstring jmsg, jobject out)
{
    str_t m;
    token_t t;
    online_t o;
    int rc, flag = -1;
    (void)cls;
    if (out == NULL) return OTPS_E_NULL;
    rc = get_str(env, jmsg, &m);
    if (rc == OTPS_OK) {
        if (is_online(m.s, m.n)) {
            rc = parse_online(m.s, m.n, &o);
            if (rc == OTPS_OK) flag = o.apflag;
        } else {
            rc = parse_offline(m.s, m.n, NULL, NULL, &t);
            if (rc == OTPS_OK) flag = t.apflag;
        }
        free_str(&m);
    }
    {
        int set_rc = set_int(env, out, flag);
        if (rc == OTPS_OK) rc = set_rc;
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_verifyAC(JNIEnv *env, jclass cls, jstring jcode, jstring jap, jstring jsn, jstring judid)
{
    str_t code = {0, 0}, ap = {0, 0}, sn = {0, 0}, udid = {0, 0};
    char plain[26];
    int rc;
    const ext_t *e;
    (void)cls;
    if ((rc = get_str(env, jcode, &code)) != 0) goto done;
    if ((rc = get_str(env, jap, &ap)) != 0) goto done;
    if ((rc = get_str(env, jsn, &sn)) != 0) goto done;
    if ((rc = get_str(env, judid, &udid)) != 0) goto done;
    if (code.n != 25) { rc = OTPS_E_AC_FORMAT; goto done; }
    if ((rc = decode_ac(&ap, code.s, 25, plain)) != 0) goto done;
    plain[25] = 0;
    if ((rc = verify_plain(plain, 25, &ap, &sn, &udid)) != 0) goto done;
    e = ext_lookup(num(plain, 2));
    if (e == NULL) rc = OTPS_E_EXTTYPE;
done:
    free_str(&code); free_str(&ap); free_str(&sn); free_str(&udid);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_getOnlineURL(JNIEnv *env, jclass cls, jstring jmsg, jstring jap, jstring judid, jobject out)
{
    static const char HEX[] = "0123456789ABCDEF";
    str_t m = {0, 0}, ap = {0, 0}, udid = {0, 0};
    online_t o;
    unsigned char h[20];
    char *url = NULL;
    size_t k = 0, i, cap;
    int rc;
    (void)cls;
    if (out == NULL) return OTPS_E_NULL;
    if ((rc = get_str(env, jmsg, &m)) != 0) goto done;
    if ((rc = get_str(env, jap, &ap)) != 0) goto done;
    if ((rc = get_str(env, judid, &udid)) != 0) goto done;
    if ((rc = parse_online(m.s, m.n, &o)) != 0) goto done;
    sha1(ap.s, ap.n, h);
    cap = o.url_len + o.tkid_len + udid.n * 3 + 64;
    url = (char *)malloc(cap);
    if (url == NULL) { rc = OTPS_E_MEMORY; goto done; }
    memcpy(url, o.url, o.url_len); k = o.url_len;
    url[k++] = memchr(o.url, '?', o.url_len) ? '&' : '?';
    memcpy(url + k, "tkid=", 5); k += 5;
    memcpy(url + k, o.tkid, o.tkid_len); k += o.tkid_len;
    memcpy(url + k, "&udid=", 6); k += 6;
    for (i = 0; i < udid.n; i++) {
        unsigned char c = (unsigned char)udid.s[i];
        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
            c == '-' || c == '.' || c == '_' || c == '~') {
            url[k++] = (char)c;
        } else {
            url[k++] = '%'; url[k++] = HEX[c >> 4]; url[k++] = HEX[c & 15];
        }
    }
    memcpy(url + k, "&ap=", 4); k += 4;
    for (i = 0; i < 20; i++) { url[k++] = HEX[h[i] >> 4]; url[k++] = HEX[h[i] & 15]; }
    rc = set_string(env, out, url, k);
done:
    free(url);
    free_str(&m); free_str(&ap); free_str(&udid);
    return rc;
}

static int resolve_offline_out(JNIEnv *env, const char *m, size_t n, const str_t *ap, const str_t *udid,
                               jobject outCode, jobject outSN)
{
    token_t t;
    int rc;
    if (outCode == NULL || outSN == NULL) return OTPS_E_NULL;
    rc = parse_offline(m, n, ap, udid, &t);
    if (rc) return rc;
    rc = set_string(env, outCode, m, n);
    if (rc) return rc;
    return set_string(env, outSN, m + t.serial_off, t.serial_len);
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_resolveOfflineQRCode(JNIEnv *env, jclass cls, jstring jmsg, jstring jap, jstring judid, jobject outCode, jobject outSN)
{
    str_t m = {0, 0}, ap = {0, 0}, udid = {0, 0};
    int rc;
    (void)cls;
    if ((rc = get_str(env, jmsg, &m)) != 0) goto done;
    if ((rc = get_str(env, jap, &ap)) != 0) goto done;
    if ((rc = get_str(env, judid, &udid)) != 0) goto done;
    rc = resolve_offline_out(env, m.s, m.n, &ap, &udid, outCode, outSN);
done:
    free_str(&m); free_str(&ap); free_str(&udid);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_resolveOnlineData(JNIEnv *env, jclass cls, jstring jbody, jstring jap, jstring judid, jobject outCode, jobject outSN)
{
    str_t b = {0, 0}, ap = {0, 0}, udid = {0, 0};
    size_t end0, st, p;
    const char *eq;
    int rc;
    (void)cls;
    if ((rc = get_str(env, jbody, &b)) != 0) goto done;
    if ((rc = get_str(env, jap, &ap)) != 0) goto done;
    if ((rc = get_str(env, judid, &udid)) != 0) goto done;
    /* status: text after the first '=' of the first '&'-field (whole field without '=') */
    for (end0 = 0; end0 < b.n && b.s[end0] != '&'; end0++) {}
    eq = (const char *)memchr(b.s, '=', end0);
    st = eq ? (size_t)(eq - b.s) + 1 : 0;
    if (end0 - st != 1 || b.s[st] != '0') { rc = OTPS_E_ONLINE_STATUS; goto done; }
    /* the data=... field */
    rc = OTPS_E_ONLINE_NODATA;
    p = end0;
    while (p < b.n) {
        size_t f = p + 1, e;
        for (e = f; e < b.n && b.s[e] != '&'; e++) {}
        if (e - f >= 5 && memcmp(b.s + f, "data=", 5) == 0) {
            rc = resolve_offline_out(env, b.s + f + 5, e - f - 5, &ap, &udid, outCode, outSN);
            break;
        }
        p = e;
    }
done:
    free_str(&b); free_str(&ap); free_str(&udid);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_getTokenAttr(JNIEnv *env, jclass cls, jstring jcode, jstring jap, jint attr, jobject out)
{
    token_t t;
    long v;
    int rc;
    (void)cls;
    if (out == NULL) return OTPS_E_NULL;
    rc = load_token_j(env, jcode, jap, &t);
    if (rc) return rc;
    switch (attr) {
    case ATTR_TYPE: v = t.type; break;
    case ATTR_OTPLEN: v = t.otplen; break;
    case ATTR_INTERVAL: v = t.interval; break;
    case ATTR_EXPIRE: v = t.expire; break;
    case ATTR_COUNTER: v = t.counter; break;
    default: return OTPS_E_ATTR;
    }
    return set_int(env, out, (jint)v);
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_genHOTP(JNIEnv *env, jclass cls, jstring jcode, jstring jap, jint counter, jobject out)
{
    token_t t;
    char otp[12];
    int rc;
    (void)cls;
    if (out == NULL) return OTPS_E_NULL;
    rc = load_token_j(env, jcode, jap, &t);
    if (rc) return rc;
    gen_code(t.seed, 20, NULL, NULL, 0, (uint64_t)(uint32_t)counter, t.otplen, otp);
    return set_string(env, out, otp, strlen(otp));
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_genTOTP(JNIEnv *env, jclass cls, jstring jcode, jstring jap, jint time, jobject out)
{
    token_t t;
    char otp[12];
    int rc;
    (void)cls;
    if (out == NULL) return OTPS_E_NULL;
    rc = load_token_j(env, jcode, jap, &t);
    if (rc) return rc;
    if (t.interval <= 0) return OTPS_E_NOT_TIME;
    gen_code(t.seed, 20, NULL, NULL, 0, (uint64_t)((uint32_t)time / (uint32_t)t.interval), t.otplen, otp);
    return set_string(env, out, otp, strlen(otp));
}

static jint gen_msg_code(JNIEnv *env, jstring jcode, jstring jap, jint time, jstring jmsg, const char *prefix, jobject out)
{
    token_t t;
    str_t msg;
    char otp[12];
    int rc;
    if (out == NULL) return OTPS_E_NULL;
    rc = load_token_j(env, jcode, jap, &t);
    if (rc) return rc;
    if (t.interval <= 0) return OTPS_E_NOT_TIME;
    rc = get_str(env, jmsg, &msg);
    if (rc) return rc;
    gen_code(t.seed, 20, prefix, msg.s, msg.n, (uint64_t)((uint32_t)time / (uint32_t)t.interval), t.otplen, otp);
    free_str(&msg);
    return set_string(env, out, otp, strlen(otp));
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_genCROTP(JNIEnv *env, jclass cls, jstring jcode, jstring jap, jint time, jstring challenge, jobject out)
{
    (void)cls;
    return gen_msg_code(env, jcode, jap, time, challenge, NULL, out);
}

JNIEXPORT jint JNICALL Java_com_zenlevex_otp_mobile_api_OTPMobileAPI_gensignOTP(JNIEnv *env, jclass cls, jstring jcode, jstring jap, jint time, jstring transData, jobject out)
{
    (void)cls;
    return gen_msg_code(env, jcode, jap, time, transData, "S", out);
}

/* ------------------------------------------------------------------------------------------ */
/* com.zenlevex.otp.alg.mobilealg.FTOTPMobileAlg (old tokens; seed = ASCII bytes of hex)      */

static int hexval(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* hex ASCII bytes -> key; returns malloc'd key or NULL */
static unsigned char *hex_key(JNIEnv *env, jbyteArray arr, size_t *klen)
{
    jsize n, i;
    jbyte *b;
    unsigned char *k;
    if (arr == NULL) return NULL;
    n = (*env)->GetArrayLength(env, arr);
    if (n == 0 || n % 2 != 0) return NULL;
    b = (jbyte *)malloc((size_t)n);
    k = (unsigned char *)malloc((size_t)n / 2);
    if (b == NULL || k == NULL) { free(b); free(k); return NULL; }
    (*env)->GetByteArrayRegion(env, arr, 0, n, b);
    for (i = 0; i < n; i += 2) {
        int hi = hexval((unsigned char)b[i]), lo = hexval((unsigned char)b[i + 1]);
        if (hi < 0 || lo < 0) { free(b); free(k); return NULL; }
        k[i / 2] = (unsigned char)(hi * 16 + lo);
    }
    free(b);
    *klen = (size_t)n / 2;
    return k;
}

JNIEXPORT jstring JNICALL Java_com_zenlevex_otp_alg_mobilealg_FTOTPMobileAlg_genOTP(JNIEnv *env, jobject self, jint aig, jint type, jbyteArray seedHex, jint otpLen, jint time, jint begintime, jint interval, jint authnum)
{
    unsigned char *key;
    size_t klen = 0;
    uint64_t counter;
    char otp[12];
    (void)self; (void)aig;
    if (otpLen < 1 || otpLen > 10) return NULL;
    if (type == 0) {
        counter = (uint32_t)authnum;
    } else {
        if (interval <= 0 || (uint32_t)time < (uint32_t)begintime) return NULL;
        counter = ((uint32_t)time - (uint32_t)begintime) / (uint32_t)interval;
    }
    key = hex_key(env, seedHex, &klen);
    if (key == NULL) return NULL;
    gen_code(key, klen, NULL, NULL, 0, counter, otpLen, otp);
    free(key);
    return (*env)->NewStringUTF(env, otp);
}

/* the number right after the first occurrence of tag in s, or -1 (none / no digits) */
static long number_after(const char *s, size_t n, const char *tag, char *unit)
{
    size_t tl = strlen(tag), i, j;
    long v = 0;
    for (i = 0; i + tl <= n; i++) {
        if (memcmp(s + i, tag, tl) != 0) continue;
        for (j = i + tl; j < n && is_digit(s[j]) && j - i - tl < 9; j++) v = v * 10 + (s[j] - '0');
        if (j == i + tl) return -1;
        if (unit) *unit = j < n ? s[j] : 0;
        return v;
    }
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_zenlevex_otp_alg_mobilealg_FTOTPMobileAlg_genCROTP(JNIEnv *env, jobject self, jbyteArray seedHex, jint time, jstring jsuite, jstring jchallenge)
{
    str_t suite = {0, 0}, ch = {0, 0};
    unsigned char *key = NULL;
    size_t klen = 0;
    long digits = 6;
    long long step = 60;
    char unit = 0, otp[12];
    jstring res = NULL;
    (void)self;
    if (get_str(env, jchallenge, &ch) != 0) goto done;
    if (jsuite != NULL) {
        long d, s;
        if (get_str(env, jsuite, &suite) != 0) goto done;
        d = number_after(suite.s, suite.n, "SHA1-", NULL);
        if (d >= 0) digits = d;
        s = number_after(suite.s, suite.n, "-T", &unit);
        if (s >= 0) step = (long long)s * (unit == 'M' ? 60 : unit == 'H' ? 3600 : 1);
    }
    if (digits < 1 || digits > 10 || step <= 0 || step > 0xFFFFFFFFLL) goto done;
    key = hex_key(env, seedHex, &klen);
    if (key == NULL) goto done;
    gen_code(key, klen, NULL, ch.s, ch.n, (uint64_t)((uint32_t)time / (uint32_t)step), (int)digits, otp);
    res = (*env)->NewStringUTF(env, otp);
done:
    free(key);
    free_str(&suite); free_str(&ch);
    return res;
}
