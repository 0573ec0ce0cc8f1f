// Stand-in for the push/bind server, which cannot be had. It listens on 127.0.0.1 only, speaks the
// app's TCP frame (0x55 0x66, 2-byte big-endian length, JSON, 0x66 0x55), one request per connection,
// and keeps real state: users, the tokens it issued and bound, push registrations, push-login answers
// and scan-login sessions. Plain Java 17, no dependencies beyond Codes (same package).
package otpstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PushServer {
    // Server error codes (see entity.Constant).
    public static final String OK = "0";
    public static final String UID_NOTEXIST = "101";
    public static final String PIN_INVALID = "102";
    public static final String SMSCODE_EXPIRE = "120";
    public static final String SMSCODE_FREQUENTLY = "121";
    public static final String SCAN_EXPIRED = "140";
    public static final String INITPIN = "000000";

    /** An issued token, as a snapshot. */
    public record Token(String serial, String qr, String actPwd, String udid, String user, long counter) {}
    /** A registration made by "activate". */
    public record Registration(String serial, String deviceid, String devicetype, String pushtype, String timestamp) {}
    /** An answer to a push login made by "replogin". */
    public record LoginAnswer(String runid, String loginpermit, String otp, String error, String timestamp) {}

    private static final class User {
        final String name;
        String staticPwd, backPwd, customPwd;
        String smsCode;
        long smsAt;
        final Set<String> tokens = new LinkedHashSet<>();
        User(String name, String pwd) { this.name = name; this.staticPwd = pwd; }
    }
    private static final class Issued {
        final String serial, qr, actPwd, udid;
        String user;
        long counter;
        Issued(String serial, String qr, String actPwd, String udid, String user, long counter) {
            this.serial = serial; this.qr = qr; this.actPwd = actPwd; this.udid = udid; this.user = user; this.counter = counter;
        }
        Token snap() { return new Token(serial, qr, actPwd, udid, user, counter); }
    }
    private static final class Scan {
        final long expiresAtMillis;
        String result;
        Scan(long e) { expiresAtMillis = e; }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Issued> issued = new HashMap<>();
    private final Map<String, Registration> registered = new HashMap<>();
    private final Map<String, LoginAnswer> logins = new HashMap<>();   // value null = pending
    private final Map<String, Scan> scans = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private String authTypeData = "1,1,0,0,0";
    private String authTypeError = OK;
    private int extType = 4;
    private int smsResendSeconds = 60, smsValidSeconds = 300;
    private boolean verbose;

    private ServerSocket server;
    private Thread acceptor;

    // ---------------------------------------------------------------- lifecycle

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static PushServer start(int port) throws IOException {
        PushServer s = new PushServer();
        s.server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        s.acceptor = new Thread(s::acceptLoop, "push-stub-accept");
        s.acceptor.setDaemon(true);
        s.acceptor.start();
        return s;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
    }

    public PushServer verbose(boolean v) { verbose = v; return this; }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "push-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(15000);
            c.setTcpNoDelay(true);
            String json = readFrame(c.getInputStream());
            if (json == null) return;
            log("<- " + json);
            String reply = handle(json);
            if (reply != null) {
                log("-> " + reply);
                OutputStream out = c.getOutputStream();
                byte[] f = frame(reply);
                out.write(f, 0, 5);        // two segments, as a network may deliver them
                out.flush();
                Thread.sleep(100);
                out.write(f, 5, f.length - 5);
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    // ---------------------------------------------------------------- frame

    /** Encodes one frame: 0x55 0x66, 2-byte big-endian length, UTF-8 JSON, 0x66 0x55. */
    public static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[body.length + 6];
        f[0] = 0x55; f[1] = 0x66;
        f[2] = (byte) (body.length >> 8); f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        f[body.length + 4] = 0x66; f[body.length + 5] = 0x55;
        return f;
    }

    /**
     * Reads one frame and returns its JSON, or null when the peer sent none. The length is a byte
     * count.
     * The app keeps its socket open while it waits for the reply, so this stops at the trailer, not at EOF.
     */
    public static String readFrame(InputStream in) throws IOException {
        byte[] head = in.readNBytes(4);
        if (head.length < 4 || (head[0] & 0xff) != 0x55 || (head[1] & 0xff) != 0x66) return null;
        int len = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        byte[] body = in.readNBytes(len);
        try { in.readNBytes(2); } catch (SocketException ignored) { }   // 0x66 0x55
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Decodes a reply as the app does: UTF-8, chars [4, indexOf("fU")). */
    public static String unframe(byte[] buf, int n) {
        String s = new String(buf, 0, n, StandardCharsets.UTF_8);
        return s.substring(4, s.indexOf("fU"));
    }

    // ---------------------------------------------------------------- commands

    /** Handles one request JSON and returns the reply JSON (null = send nothing). */
    public String handle(String json) {
        Map<String, String> q;
        try {
            q = Json.parse(json);
        } catch (RuntimeException e) {
            return null;
        }
        String p = q.get("procode");
        if (p == null) return null;
        try {
            return command(p, q);
        } catch (RuntimeException e) {   // e.g. a udid that is not digits
            log("failed " + p + ": " + e);
            return reply("re" + p, "1", null);
        }
    }

    private String command(String p, Map<String, String> q) {
        switch (p) {
            case "getauthtype": return getauthtype(q);
            case "sendcode":    return reply("resendcode", sendcode(q), null);
            case "bind":        return bind(q);
            case "activate":    return reply("repactivate", activate(q), null);
            case "unbind":      return reply("reunbind", unbind(q), null);
            case "scanlogin":   return reply("rescanlogin", scanlogin(q), null);
            case "replogin":    replogin(q); return reply("repreplogin", OK, null);
            default:            return null;
        }
    }

    private static String reply(String procode, String error, String data) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("procode", procode);
        m.put("error", error);
        if (data != null) m.put("data", data);
        return Json.write(m);
    }

    private synchronized String getauthtype(Map<String, String> q) {
        log("getauthtype from device model " + q.get("devicemodel"));
        return reply("regetauthtype", authTypeError, OK.equals(authTypeError) ? authTypeData : null);
    }

    private synchronized String sendcode(Map<String, String> q) {
        User u = users.get(q.get("username"));
        if (u == null) return UID_NOTEXIST;
        if (!u.staticPwd.equals(q.get("staticpwd"))) return PIN_INVALID;
        long now = System.currentTimeMillis();
        if (u.smsCode != null && now - u.smsAt < smsResendSeconds * 1000L) return SMSCODE_FREQUENTLY;
        u.smsCode = digits(6);
        u.smsAt = now;
        System.out.println("[push-stub] SMS to " + u.name + ": " + u.smsCode);
        return OK;
    }

    private synchronized String bind(Map<String, String> q) {
        String err = checkBind(q);
        if (!OK.equals(err)) return reply("rebind", err, null);
        User u = users.get(q.get("username"));
        String udid = q.get("udid") == null ? "" : q.get("udid");
        String serial;
        do { serial = digits(13); } while (issued.containsKey(serial));
        int days = Codes.expiryDays(System.currentTimeMillis() / 1000 + 365L * 86400);
        String qr = Codes.offlineQr('2', false, extType, days, 0, digits(10), serial, udid, INITPIN);
        Issued t = new Issued(serial, qr, INITPIN, udid, u.name, Codes.attrs(qr)[4]);
        issued.put(serial, t);
        u.tokens.add(serial);
        u.smsCode = null;   // an SMS code is good for one bind
        log("bound new token " + serial + " to " + u.name + " (udid " + udid + ")");
        return reply("rebind", OK, qr + "#127.0.0.1:" + port());
    }

    private String checkBind(Map<String, String> q) {
        String[] f = authTypeData.split(",");
        User u = users.get(q.get("username"));
        if (u == null) return UID_NOTEXIST;
        if (flag(f, 1) && !u.staticPwd.equals(q.get("staticpwd"))) return PIN_INVALID;
        if (flag(f, 3) && !matches(u.backPwd, q.get("backpwd"))) return PIN_INVALID;
        if (flag(f, 4) && !matches(u.customPwd, q.get("custompwd"))) return PIN_INVALID;
        if (flag(f, 2)) {   // an OTP of a token the user already has
            boolean ok = false;
            for (String sn : u.tokens) {
                if (checkOtp(issued.get(sn), q.get("otp"))) { ok = true; break; }
            }
            if (!ok) return PIN_INVALID;
        }
        if (flag(f, 0)) {
            String code = q.get("smscode");
            if (u.smsCode == null || code == null || !u.smsCode.equals(code)
                    || System.currentTimeMillis() - u.smsAt > smsValidSeconds * 1000L) return SMSCODE_EXPIRE;
        }
        return OK;
    }

    private static boolean flag(String[] f, int i) { return i < f.length && "1".equals(f[i].trim()); }

    /** A password that was never set accepts any non-empty value. */
    private static boolean matches(String want, String got) {
        return got != null && !got.isEmpty() && (want == null || want.equals(got));
    }

    private synchronized String activate(Map<String, String> q) {
        String sn = q.get("token");
        if (sn == null) return "1";
        registered.put(sn, new Registration(sn, q.get("deviceid"), q.get("devicetype"), q.get("pushtype"), q.get("timestamp")));
        log("registered token " + sn + " (pushtype " + q.get("pushtype") + ", deviceid " + q.get("deviceid") + ")");
        return OK;
    }

    private synchronized String unbind(Map<String, String> q) {
        User u = users.get(q.get("username"));
        if (u == null) return UID_NOTEXIST;
        if (!u.staticPwd.equals(q.get("pwd"))) return PIN_INVALID;
        String sn = q.get("token");
        if (sn == null || !u.tokens.contains(sn)) return UID_NOTEXIST;
        u.tokens.remove(sn);
        issued.remove(sn);
        registered.remove(sn);
        log("unbound token " + sn + " from " + u.name);
        return OK;
    }

    private synchronized String scanlogin(Map<String, String> q) {
        String id = scanId(q.get("scanid"));
        Scan s = id == null ? null : scans.get(id);
        if (s == null) return SCAN_EXPIRED;
        if (System.currentTimeMillis() > s.expiresAtMillis) return s.result = SCAN_EXPIRED;
        String err;
        User u = users.get(q.get("username"));
        Issued t = issued.get(q.get("token"));
        if (u == null || t == null || !u.tokens.contains(t.serial)) err = UID_NOTEXIST;
        else err = checkOtp(t, q.get("pwd")) ? OK : PIN_INVALID;
        s.result = err;
        log("scan login " + id + " by " + q.get("username") + ": " + err);
        return err;
    }

    private synchronized void replogin(Map<String, String> q) {
        String runid = q.get("runid");
        if (runid == null) return;
        logins.put(runid, new LoginAnswer(runid, q.get("loginpermit"), q.get("otp"), q.get("error"), q.get("timestamp")));
        log("push login " + runid + " answered " + q.get("loginpermit"));
        notifyAll();
    }

    /** TOTP: window +-1 step; HOTP: counter..counter+10, moving the counter past a match. */
    private boolean checkOtp(Issued t, String otp) {
        if (t == null || otp == null || otp.isEmpty()) return false;
        int[] a = Codes.attrs(t.qr);   // {type, otpLen, interval, expire, counter}
        byte[] seed = Codes.seed(factorOf(t.qr), t.serial, t.actPwd);
        if (a[0] == 0) {
            for (long c = t.counter; c <= t.counter + 10; c++) {
                if (otp.equals(Codes.hotp(seed, c, a[1]))) { t.counter = c + 1; return true; }
            }
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        int iv = a[2] > 0 ? a[2] : 30;
        for (int k = -1; k <= 1; k++) {
            if (otp.equals(Codes.totp(seed, now + (long) k * iv, iv, a[1]))) return true;
        }
        return false;
    }

    /** Offline QR chars [13, 23) are the token factor (see otp.c, format (A)). */
    private static String factorOf(String qr) { return qr.substring(13, 23); }

    private static String scanId(String scanid) {
        if (scanid == null) return null;
        int i = scanid.indexOf("scan:");
        return i >= 0 ? scanid.substring(i + 5).trim() : scanid.trim();
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder(n);
        b.append((char) ('1' + rnd.nextInt(9)));
        while (b.length() < n) b.append((char) ('0' + rnd.nextInt(10)));
        return b.toString();
    }

    private void log(String s) { if (verbose) System.out.println("[push-stub] " + s); }

    // ---------------------------------------------------------------- test API

    /** Adds or replaces a user; the backup and custom passwords stay unset (any non-empty value passes). */
    public synchronized PushServer addUser(String name, String staticPwd) {
        users.put(name, new User(name, staticPwd));
        return this;
    }

    public synchronized PushServer setUserPasswords(String name, String backPwd, String customPwd) {
        User u = users.get(name);
        u.backPwd = backPwd; u.customPwd = customPwd;
        return this;
    }

    /** The five getauthtype flags "s,p,o,b,c" (sms, staticpwd, otp, backpwd, custompwd). */
    public synchronized PushServer setAuthType(String data) { authTypeData = data; return this; }

    /** The getauthtype error ("0" ok, "22" device model not supported, else failure). */
    public synchronized PushServer setAuthTypeError(String error) { authTypeError = error; return this; }

    /** The ext type of tokens issued by bind (default 4: TOTP, 6 digits, 30 s). */
    public synchronized PushServer setExtType(int ext) { extType = ext; return this; }

    public synchronized PushServer setSmsLimits(int resendSeconds, int validSeconds) {
        smsResendSeconds = resendSeconds; smsValidSeconds = validSeconds;
        return this;
    }

    /** The last SMS code made for the user, or null. */
    public synchronized String smsCode(String user) {
        User u = users.get(user);
        return u == null ? null : u.smsCode;
    }

    /** Issues and binds a token to a user without the app (as bind does). Returns its serial. */
    public synchronized String issueToken(String user, String udid, int ext, String actPwd) {
        User u = users.get(user);
        String serial;
        do { serial = digits(13); } while (issued.containsKey(serial));
        String pwd = actPwd == null ? INITPIN : actPwd;
        int days = Codes.expiryDays(System.currentTimeMillis() / 1000 + 365L * 86400);
        String qr = Codes.offlineQr('2', actPwd != null, ext, days, 0, digits(10), serial, udid == null ? "" : udid, pwd);
        issued.put(serial, new Issued(serial, qr, pwd, udid, user, Codes.attrs(qr)[4]));
        u.tokens.add(serial);
        return serial;
    }

    /** A snapshot of a token this server issued, or null. */
    public synchronized Token token(String serial) {
        Issued t = issued.get(serial);
        return t == null ? null : t.snap();
    }

    /** Serials of the tokens bound to the user, in binding order. */
    public synchronized Set<String> tokensOf(String user) {
        User u = users.get(user);
        return u == null ? Set.of() : Set.copyOf(u.tokens);
    }

    public synchronized boolean isBound(String user, String serial) {
        User u = users.get(user);
        return u != null && u.tokens.contains(serial);
    }

    public synchronized boolean isRegistered(String serial) { return registered.containsKey(serial); }

    public synchronized Registration registration(String serial) { return registered.get(serial); }

    /** Opens a scan-login session; returns the text to put in the QR, "scan:<id>". ttl <= 0 is already expired. */
    public synchronized String newScanSession(long ttlSeconds) {
        String id = digits(12);
        scans.put(id, new Scan(System.currentTimeMillis() + ttlSeconds * 1000L - (ttlSeconds <= 0 ? 1 : 0)));
        return "scan:" + id;
    }

    /** The error code answered to the scan login of this session (id or "scan:<id>"), or null if none yet. */
    public synchronized String scanResult(String id) {
        Scan s = scans.get(scanId(id));
        return s == null ? null : s.result;
    }

    /** Opens a push login that the phone is to answer; returns its runid. */
    public synchronized String newLogin() {
        String runid = digits(9);
        logins.put(runid, null);
        return runid;
    }

    /** The loginpermit ("y"/"n") recorded for runid, or null while none is recorded. */
    public synchronized String loginAnswer(String runid) {
        LoginAnswer a = logins.get(runid);
        return a == null ? null : a.loginpermit();
    }

    /** The otp field recorded for runid (the app sends it encrypted, or leaves it out), or null. */
    public synchronized String loginOtp(String runid) {
        LoginAnswer a = logins.get(runid);
        return a == null ? null : a.otp();
    }

    public synchronized LoginAnswer login(String runid) { return logins.get(runid); }

    /** Waits up to timeoutMillis for an answer to runid. */
    public synchronized LoginAnswer awaitLogin(String runid, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (logins.get(runid) == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
        return logins.get(runid);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        PushServer s = start(port).verbose(true);
        s.addUser("demo", "demo123");
        System.out.println("[push-stub] listening on 127.0.0.1:" + s.port() + ", user demo/demo123, getauthtype data "
                + s.authTypeData);
        String scan = s.newScanSession(600);
        System.out.println("[push-stub] scan-login QR text (10 min): " + scan + "#127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- tiny JSON

    /** Flat JSON objects with String values (numbers, true/false read as text, null as null). */
    public static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        public static Map<String, String> parse(String text) {
            Json p = new Json(text);
            Map<String, String> m = new LinkedHashMap<>();
            p.ws(); p.expect('{'); p.ws();
            if (p.peek() == '}') return m;
            while (true) {
                p.ws(); String k = p.str(); p.ws(); p.expect(':'); p.ws();
                m.put(k, p.value()); p.ws();
                char c = p.next();
                if (c == '}') return m;
                if (c != ',') throw new IllegalArgumentException("bad JSON at " + p.i);
            }
        }

        public static String write(Map<String, String> m) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (b.length() > 1) b.append(',');
                quote(b, e.getKey()); b.append(':');
                if (e.getValue() == null) b.append("null"); else quote(b, e.getValue());
            }
            return b.append('}').toString();
        }

        private static void quote(StringBuilder b, String v) {
            b.append('"');
            for (char c : v.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }

        private String value() {
            char c = peek();
            if (c == '"') return str();
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String lit = s.substring(st, i);
            if (lit.isEmpty() || c == '{' || c == '[') throw new IllegalArgumentException("bad JSON value at " + st);
            return "null".equals(lit) ? null : lit;
        }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { if (i >= s.length()) throw new IllegalArgumentException("JSON ends early"); return s.charAt(i); }
        private char next() { char c = peek(); i++; return c; }
        private void expect(char c) { if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1)); }
    }
}
