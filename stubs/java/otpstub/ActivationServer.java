// Stand-in for the online activation server, which cannot be had. It listens on 127.0.0.1 only and
// answers GET /act?tkid=..&udid=..&ap=.. (the URL the app's getOnlineURL builds) with
// "status=0&data=<offline QR>" or "status=<n>" (1 unknown tkid, 2 wrong activation password,
// 3 already downloaded). The body is sent in two segments, as a network may deliver it, and kept
// under 1024 bytes, because the app reads it into a single 1024-byte buffer. Plain Java 17 (com.sun.net.httpserver) plus Codes.
package otpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class ActivationServer {
    /** An online token: its tkid, AP (null = none), and once downloaded the udid, serial and offline QR. */
    public record Online(String tkid, String actPwd, int extType, String udid, String serial, String offlineQr) {}

    private final Map<String, Online> tokens = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer http;
    private boolean verbose;

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ActivationServer start(int port) throws IOException {
        ActivationServer s = new ActivationServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        s.http.createContext("/act", s::serve);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/act"; }

    public void stop() { http.stop(0); }

    public ActivationServer verbose(boolean v) { verbose = v; return this; }

    /**
     * Makes an online token and returns its QR text, e.g. "20tkid=1000000001@http://127.0.0.1:8090/act".
     * tkid null = a new 10-digit one; actPwd null = no activation password (the app then uses "000000").
     */
    public synchronized String issue(String tkid, String actPwd, int extType) {
        if (tkid == null) {
            do { tkid = digits(10); } while (tokens.containsKey(tkid));
        }
        tokens.put(tkid, new Online(tkid, actPwd, extType, null, null, null));
        return Codes.onlineQr('2', actPwd != null, tkid, url());
    }

    /** The state of an online token, or null when unknown. */
    public synchronized Online token(String tkid) { return tokens.get(tkid); }

    /** Answers one download; public so tests can call it without HTTP. */
    public synchronized String answer(String tkid, String udid, String ap) {
        Online t = tkid == null ? null : tokens.get(tkid);
        if (t == null) return "status=1";
        String pwd = t.actPwd() == null ? PushServer.INITPIN : t.actPwd();
        if (ap == null || !ap.equalsIgnoreCase(Codes.apHash(pwd))) return "status=2";
        if (t.serial() != null) return "status=3";
        String u = udid == null ? "" : udid;
        String serial = digits(13);
        int days = Codes.expiryDays(System.currentTimeMillis() / 1000 + 365L * 86400);
        String qr = Codes.offlineQr('2', t.actPwd() != null, t.extType(), days, 0, digits(10), serial, u, pwd);
        tokens.put(tkid, new Online(tkid, t.actPwd(), t.extType(), u, serial, qr));
        return "status=0&data=" + qr;
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body;
            try {
                body = "GET".equals(ex.getRequestMethod())
                        ? answer(q.get("tkid"), q.get("udid"), q.get("ap")) : "status=1";
            } catch (RuntimeException e) {   // e.g. a udid that is not digits
                body = "status=1";
            }
            if (verbose) System.out.println("[act-stub] " + ex.getRequestURI() + " -> " + body);
            byte[] b = body.getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, b.length);
            OutputStream out = ex.getResponseBody();
            out.write(b, 0, b.length / 2);   // two segments, well under 1024 bytes in all
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            out.write(b, b.length / 2, b.length - b.length / 2);
            out.flush();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder(n);
        b.append((char) ('1' + rnd.nextInt(9)));
        while (b.length() < n) b.append((char) ('0' + rnd.nextInt(10)));
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ActivationServer s = start(port).verbose(true);
        System.out.println("[act-stub] listening on " + s.url());
        System.out.println("[act-stub] demo online QR (no activation password): " + s.issue("1000000001", null, 4));
        System.out.println("[act-stub] demo online QR (activation password 123456): " + s.issue("1000000002", "123456", 4));
    }
}
