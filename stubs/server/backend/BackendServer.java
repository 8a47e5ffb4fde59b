/*
 * Stand-in for the app's backend server (service.example, api.example, orders.example and the two fixed
 * upload addresses). It is an HTTP proxy on 127.0.0.1 that never connects anywhere: proxied requests,
 * CONNECT tunnels (TLS ended here with the key in backend.keystore) and direct requests are all answered
 * from in-memory state. The admin side (Java methods and /admin/ paths) plays the customers and reviewers.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.apache.commons.codec.digest.DigestUtils;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Each accepted socket goes to serve, which reads one request (or one request inside a CONNECT
 * tunnel), passes it to handle and writes one response, so every connection carries exactly one
 * exchange. All state below is guarded by this object's monitor: handle locks around route, and
 * every public admin method is synchronized.
 */
public class BackendServer {
    // status codes: ResponseConfig's table
    static final int SUCCESS = 200, WRONG_PASSWORD = 1001, NO_ACCOUNT = 1002, PHONE_REGISTERED = 1003,
            WRONG_CODE = 1004, NOT_CERTIFIED = 1005, ORDER_TAKEN = 1006, BALANCE_LOW = 1007,
            FILE_UPLOADED = 1008, BAD_REQUEST = 1009;
    /**
     * status() takes statusInfo from this map, so a code missing here would give a JSON null
     * statusInfo.
     */
    private static final Map<Integer, String> INFO = Map.of(SUCCESS, "成功", WRONG_PASSWORD, "密码错误",
            NO_ACCOUNT, "账号不存在", PHONE_REGISTERED, "该手机号已注册", WRONG_CODE, "验证码错误",
            NOT_CERTIFIED, "尚未通过认证", ORDER_TAKEN, "订单已被抢", BALANCE_LOW, "余额不足",
            FILE_UPLOADED, "文件已上传", BAD_REQUEST, "请求参数错误");
    // auth states as the app reads them (SkillItem): -1 none, 0 pending, 1 passed, 2-4 failed
    static final int AUTH_NONE = -1, AUTH_PENDING = 0, AUTH_PASSED = 1, AUTH_FAILED = 2;
    /**
     * newMaster gives every master one Auth per type in this list, and submitSkills, manualReview
     * and reviewSkill refuse any other type.
     */
    private static final int[] SKILL_TYPES = {1000000, 2000000, 3000000, 4000000};
    // order states (OrderConstant)
    private static final int STATE_UNDO = 1, STATE_DID = 2, STATE_ONGOING = 3, STATE_PAUSE = 4, STATE_FINISH = 5;
    /**
     * Where each substate is set: SUB_ORIGIN on a new open order, SUB_SEND on a new dispatched
     * order or one taken through receive, SUB_GET on one taken through force, SUB_FINISH by
     * finish, SUB_TRADING_SUCCESS by payOrder and SUB_CANCEL by cancelOrder.
     */
    private static final int SUB_ORIGIN = 10, SUB_GET = 20, SUB_SEND = 21, SUB_TRADING_SUCCESS = 50,
            SUB_FINISH = 51, SUB_CANCEL = 52;
    /**
     * Payment types; sum() totals one type, so cash is INCOME minus EXPENSES over all time.
     */
    private static final int INCOME = 1, EXPENSES = 2;
    /**
     * Shared page size for order history and wallet detail: each call returns at most this many
     * entries older than its time cursor.
     */
    private static final int PAGE = 10;
    /**
     * Withdrawals newer than this many days count as blocking in walletTotal, and withdraw returns
     * the same number as neededTime.
     */
    private static final int WITHDRAW_DAYS = 5;
    /**
     * Held as a long so that WITHDRAW_DAYS * DAY is computed in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final ServerSocket serverSocket;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private SSLContext sslContext;
    /**
     * Written by failRequests from a caller's thread and read by handle outside the lock, hence
     * volatile; null fails nothing.
     */
    private volatile String failing;

    // state
    private final Map<Integer, Master> masters = new TreeMap<>();
    /**
     * Phone to its last verification code: verifyCode overwrites it, and a successful register or
     * forgotPwd removes it.
     */
    private final Map<String, String> codes = new HashMap<>();
    /**
     * Keyed by the orderID string; insertion order makes available and processing list orders in
     * the order they were posted.
     */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /**
     * Keyed by imageKey; a later upload with a key already present keeps the first entry.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * Bodies of initialize calls in arrival order; nothing ever removes them.
     */
    private final List<JsonObject> clients = new ArrayList<>();
    /**
     * Path to whether its latest request came through a TLS tunnel; written for every path, admin
     * and file paths included.
     */
    private final Map<String, Boolean> lastSecure = new HashMap<>();
    /**
     * Ids start at nine digits, so the 0 that Order uses for no owner and for no dispatch target
     * never matches a master.
     */
    private int nextMasterId = 100000001;
    private int nextOrderId = 1001;
    /**
     * One counter for all masters, so payment ids P1, P2 and onward never repeat across accounts.
     */
    private int nextPaymentId = 1;

    /**
     * state holds AUTH_* or the failure reasons 3 and 4; applyTime and authTime are epoch
     * milliseconds with 0 for never; data is the submitted JSON; manual becomes true once
     * customerAuth is called for the skill.
     */
    static class Auth {
        int state = AUTH_NONE;
        long applyTime;
        long authTime;
        JsonObject data;
        boolean manual;
    }

    /**
     * pwd is kept exactly as register, forgotPwd or changePwd sent it, or as the MD5 hex that
     * addMaster computes; coord is the last coord body with the server's time added.
     */
    static class Master {
        int id;
        String phone;
        String pwd;
        Auth identity = new Auth();
        Map<Integer, Auth> skills = new TreeMap<>();
        List<JsonObject> payments = new ArrayList<>();
        JsonObject coord;
    }

    /**
     * fields is the JSON object the app receives; owner stays 0 until a master takes the order,
     * dispatchTo is 0 for an open order, and arrive and finish are the bodies of the start and
     * finish calls.
     */
    static class Order {
        JsonObject fields;
        int owner;
        int dispatchTo;
        JsonObject arrive;
        JsonObject finish;
    }

    /**
     * relativePath is what /files/ serves; visitPath is the absolute form returned to the app.
     */
    static class Upload {
        String key;
        String relativePath;
        String visitPath;
        String contentType;
        int purpose;
        byte[] data;
    }

    /**
     * target is the raw request-line target; readRequest derives path and query from it after
     * dropping any scheme and host.
     */
    static class Request {
        String method;
        String target;
        String path;
        String query = "";
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        boolean secure; // came through a CONNECT tunnel, TLS ended here
    }

    /**
     * type becomes the Content-Type header and body's length the Content-Length header in write.
     */
    static class Response {
        final int code;
        final String type;
        final byte[] body;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Accepts only on the loopback interface, with a backlog of 50; port 0 lets the system pick a
     * free port, which getPort then reports.
     */
    private BackendServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * The accept thread is a daemon, so the JVM can exit without stop being called; start returns
     * as soon as the socket is bound.
     */
    public static BackendServer start(int port) throws IOException {
        final BackendServer server = new BackendServer(port);
        Thread accept = new Thread(server::acceptLoop, "backend-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closing the socket makes the blocked accept throw; acceptLoop then sees isClosed and
     * returns, while connections already open finish on their own threads.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The first argument, if any, is the port; the latch is never counted down, so main blocks for
     * good while daemon threads serve.
     */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("backend stand-in listening on 127.0.0.1:" + server.getPort());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- transport

    private void acceptLoop() {
        // An accept failure while the socket is still open is ignored and the loop tries again;
        // only a closed socket ends it.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // One daemon thread per connection, so a slow client holds up only its own
                // exchange.
                Thread t = new Thread(() -> serve(socket), "backend-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * The try-with-resources closes the socket after the single response, matching the Connection:
     * close header that write sends.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            // A client that sends nothing for 30 seconds makes a read throw; the catch below then
            // closes the connection without an answer.
            s.setSoTimeout(30000);
            Request r = readRequest(new BufferedInputStream(s.getInputStream()));
            // null means the client closed before sending any request line.
            if (r == null) {
                return;
            }
            // A proxy tunnel: the client expects TLS to begin once the 200 line arrives.
            if (r.method.equals("CONNECT")) {
                OutputStream out = s.getOutputStream();
                // This line must be written and flushed before the handshake, since the client
                // starts TLS only after it reads it.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Drops the port, so a target of host:443 gives host.
                String host = r.target.contains(":") ? r.target.substring(0, r.target.lastIndexOf(':')) : r.target;
                // Layers TLS over the socket that is already connected; autoClose true means
                // closing ssl also closes s.
                try (SSLSocket ssl = (SSLSocket) sslContext().getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                    // Server mode, because this side ends TLS with the key from the keystore.
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    Request inner = readRequest(new BufferedInputStream(ssl.getInputStream()));
                    if (inner != null) {
                        // Marks the request so lastWasSecure can tell tunnelled requests from
                        // plain ones.
                        inner.secure = true;
                        write(ssl.getOutputStream(), handle(inner));
                    }
                }
                // Only the first request inside a tunnel is answered; the tunnel then closes.
                return;
            }
            // Plain requests, including absolute-URI proxy requests for http targets, are answered
            // on the socket directly.
            write(s.getOutputStream(), handle(r));
        } catch (Exception e) {
            // the connection broke or the client went away: nothing to answer
        }
    }

    /**
     * Built on the first CONNECT only, so plain HTTP needs no keystore; synchronized so concurrent
     * first tunnels build it once.
     */
    private synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            // The system properties backend.storepass and backend.keystore override the defaults;
            // one password opens both the store and its key.
            char[] pass = System.getProperty("backend.storepass", "backend1").toCharArray();
            // This KeyStore.getInstance overload detects the store type from the file itself.
            KeyStore ks = KeyStore.getInstance(new File(System.getProperty("backend.keystore", "target/backend.jks")), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            sslContext = ctx;
        }
        return sslContext;
    }

    /**
     * Reads byte by byte up to LF, dropping every CR anywhere in the line, and decodes the bytes
     * as UTF-8.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
            // Caps a line at 65536 bytes so a client sending no newline cannot grow the buffer
            // without limit.
            if (line.size() > 65536) {
                throw new IOException("line too long");
            }
        }
        // null only when the stream ends before any byte; a last line without LF is still
        // returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /**
     * readNBytes blocks until n bytes or end of stream; fewer bytes mean the peer closed mid-body.
     */
    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) {
            throw new IOException("body cut short");
        }
        return b;
    }

    /**
     * Returns null when the stream ends before a request line; malformed input throws IOException
     * or NumberFormatException, which serve answers by closing the connection.
     */
    static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        // Blank lines before the request line are skipped, so a stray CRLF ahead of it does no
        // harm.
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        // For GET /x HTTP/1.1 this gives three parts; the protocol version is never read.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request r = new Request();
        // Upper-casing lets a lower-case connect take the tunnel path too.
        r.method = parts[0].toUpperCase(Locale.ROOT);
        r.target = parts[1];
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                // Header names are lower-cased and values trimmed; a repeated header keeps its
                // last value, and a line without a colon is dropped.
                r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        // CONNECT carries no body; the tunnelled request is read only after the handshake.
        if (r.method.equals("CONNECT")) {
            return r;
        }
        // Chunked bodies take precedence over Content-Length when both are sent.
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("chunked body cut short");
                }
                int semi = size.indexOf(';');
                // The chunk size is hex and may carry an extension after a semicolon: 1a;x=y gives
                // 26 bytes.
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                // A zero-size chunk ends the body; trailer lines are read up to the blank line and
                // thrown away.
                if (n == 0) {
                    while ((h = readLine(in)) != null && !h.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                body.write(readFully(in, n));
                // Consumes the CRLF that follows each chunk's data.
                readLine(in);
            }
            r.body = body.toByteArray();
        } else if (r.headers.containsKey("content-length")) {
            // With neither header the body stays empty.
            r.body = readFully(in, Integer.parseInt(r.headers.get("content-length")));
        }
        String t = r.target;
        // Proxies send absolute targets: scheme, host, then /a/master/x?y=1 leaves path
        // /a/master/x and query y=1; a target with nothing after the host gives path /.
        if (t.startsWith("http://") || t.startsWith("https://")) {
            int slash = t.indexOf('/', t.indexOf("//") + 2);
            t = slash < 0 ? "/" : t.substring(slash);
        }
        int q = t.indexOf('?');
        if (q >= 0) {
            r.query = t.substring(q + 1);
            t = t.substring(0, q);
        }
        r.path = t;
        return r;
    }

    /**
     * Only 200, 404 and 400 get their standard reason phrase; every other code, 500 included, is
     * sent as Error.
     */
    private static void write(OutputStream out, Response res) throws IOException {
        String reason = res.code == 200 ? "OK" : res.code == 404 ? "Not Found" : res.code == 400 ? "Bad Request" : "Error";
        String head = "HTTP/1.1 " + res.code + " " + reason + "\r\nContent-Type: " + res.type
                + "\r\nContent-Length: " + res.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(res.body);
        out.flush();
    }

    /**
     * Encodes to UTF-8 bytes first, so Content-Length counts bytes of the non-ASCII statusInfo
     * texts rather than characters.
     */
    private static Response json(int code, JsonElement e) {
        return new Response(code, "application/json;charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response notFound() {
        return new Response(404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- routing

    Response handle(Request r) {
        // The lock covers only this map write; admin and file requests are recorded too.
        synchronized (this) {
            lastSecure.put(r.path, r.secure);
        }
        try {
            // Admin paths are handled before the failing check and the /master/ routing, so
            // failRequests never affects them.
            if (r.path.startsWith("/admin/")) {
                return admin(r, r.path.substring("/admin/".length()));
            }
            // Files are found by scanning uploads for a matching relativePath.
            if (r.path.startsWith("/files/")) {
                Upload u = null;
                synchronized (this) {
                    for (Upload x : uploads.values()) {
                        if (x.relativePath.equals(r.path.substring("/files/".length()))) {
                            u = x;
                        }
                    }
                }
                // The response body is the stored array itself, with the content type given at
                // upload.
                return u == null ? notFound() : new Response(200, u.contentType, u.data);
            }
            // Only app paths reach this check; the match is a substring, so failRequests of order/
            // makes every order call answer 500.
            if (failing != null && r.path.contains(failing)) {
                return new Response(500, "text/plain;charset=UTF-8", "failing".getBytes(StandardCharsets.UTF_8));
            }
            // /master/ may appear anywhere in the path; anything before its first occurrence is
            // ignored.
            int i = r.path.indexOf("/master/");
            if (i < 0) {
                return notFound();
            }
            String rest = r.path.substring(i + "/master/".length());
            // Explanation pages read only the constant PAGES and so are served without the lock.
            if (rest.startsWith("explain/")) {
                return explain(rest.substring("explain/".length()));
            }
            JsonObject result;
            // route and all it calls run under the monitor, so they never interleave with admin
            // methods.
            synchronized (this) {
                result = route(r, rest);
            }
            // route gives null for an unknown operation, which becomes 404.
            return result == null ? notFound() : json(200, result);
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException
                | NullPointerException | ClassCastException e) {
            // Malformed JSON, missing fields, wrong value types and bad numbers all answer HTTP
            // 200 with BAD_REQUEST in the body.
            return json(200, status(BAD_REQUEST));
        } catch (RuntimeException e) {
            // Any other runtime error answers 500 with the exception's text as body.
            return new Response(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * rest is either secure/<op> or <masterId>/<op>; null means the operation is unknown.
     */
    private JsonObject route(Request r, String rest) {
        // Account operations such as login and register take no master id.
        if (rest.startsWith("secure/")) {
            return account(rest.substring("secure/".length()), body(r));
        }
        // For 100000001/order/receive/1001 the id is 100000001 and op is order/receive/1001.
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return null;
        }
        int masterId;
        try {
            // A non-numeric id gives 404 rather than BAD_REQUEST.
            masterId = Integer.parseInt(rest.substring(0, slash));
        } catch (NumberFormatException e) {
            return null;
        }
        String op = rest.substring(slash + 1);
        // uploadFile is handled before the master lookup, so any numeric id is accepted and the
        // upload is tied to no master.
        if (op.equals("uploadFile")) {
            return upload(r);
        }
        Master m = masters.get(masterId);
        // Every other operation on an unknown id answers NO_ACCOUNT.
        if (m == null) {
            return status(NO_ACCOUNT);
        }
        // For identityAuth and skillAuth a GET reads the state and any other method submits.
        boolean get = r.method.equals("GET");
        switch (op) {
            case "logout":
                return status(SUCCESS);
            case "changePwd":
                return changePwd(m, body(r));
            case "profile":
                return profile(m);
            case "identityAuth":
                return get ? authJson(status(SUCCESS), m.identity) : submitIdentity(m, body(r));
            case "skillAuth":
                return get ? skillAuth(m) : submitSkills(m, body(r));
            case "coord":
                // The whole body replaces the previous location, and the server's receive time is
                // added to it.
                m.coord = body(r);
                m.coord.addProperty("time", System.currentTimeMillis());
                return status(SUCCESS);
            case "wallet/total":
                return walletTotal(m);
            case "wallet/withdraw":
                return withdraw(m, body(r));
            default:
                break;
        }
        // Splits at the last slash: order/own/history/time/1700 gives prefix
        // order/own/history/time/ and arg 1700; an op with no slash gets prefix empty and falls to
        // null.
        String arg = op.substring(op.lastIndexOf('/') + 1);
        String prefix = op.substring(0, op.lastIndexOf('/') + 1);
        switch (prefix) {
            case "customerAuth/":
                return manualReview(m, Integer.parseInt(arg));
            case "order/orders/time/":
                // The time is only checked to be a number; available lists every matching order
                // regardless of it.
                Long.parseLong(arg);
                return available(m);
            case "order/force/":
            case "order/receive/":
                // force takes an open order, receive one dispatched to this master.
                return take(m, arg, prefix.equals("order/receive/"));
            case "order/own/processing/time/":
                Long.parseLong(arg);
                return processing(m);
            case "order/own/history/time/":
                return history(m, Long.parseLong(arg));
            case "order/own/start/":
            case "order/own/finish/":
            case "order/own/pause/":
            case "order/own/resume/":
                // Strips order/own/ and the trailing slash, so order/own/pause/ gives the action
                // pause.
                return handleOrder(m, prefix.substring("order/own/".length(), prefix.length() - 1), arg, body(r));
            case "wallet/detail/time/":
                return walletDetail(m, Long.parseLong(arg));
            default:
                return null;
        }
    }

    /**
     * An empty body or a JSON value other than an object gives an empty object; malformed JSON
     * throws JsonParseException, which handle maps to BAD_REQUEST.
     */
    private static JsonObject body(Request r) {
        String s = new String(r.body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) {
            return new JsonObject();
        }
        JsonElement e = JsonParser.parseString(s);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /**
     * Builds the statusCode/statusInfo pair that every app response starts from.
     */
    private static JsonObject status(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        o.addProperty("statusInfo", INFO.get(code));
        return o;
    }

    /**
     * A missing key or JSON null gives null; a number comes back as its text, and an object value
     * throws, which handle turns into BAD_REQUEST.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- accounts

    private Master byPhone(String phone) {
        // Returns the first match in id order; register and addMaster keep each phone on one
        // master.
        for (Master m : masters.values()) {
            if (m.phone.equals(phone)) {
                return m;
            }
        }
        return null;
    }

    private JsonObject masterId(Master m) {
        JsonObject o = status(SUCCESS);
        o.addProperty("masterID", m.id);
        return o;
    }

    /**
     * Callers check first that the phone is free; every new master starts with all four skills at
     * AUTH_NONE.
     */
    private Master newMaster(String phone, String md5Pwd) {
        Master m = new Master();
        m.id = nextMasterId++;
        m.phone = phone;
        m.pwd = md5Pwd;
        for (int type : SKILL_TYPES) {
            m.skills.put(type, new Auth());
        }
        masters.put(m.id, m);
        return m;
    }

    /**
     * A null code never matches, and neither does any code when none was requested for the phone.
     */
    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(codes.get(phone));
    }

    /**
     * phone may be null here; each case checks it before use.
     */
    private JsonObject account(String op, JsonObject b) {
        String phone = str(b, "phone");
        switch (op) {
            case "initialize": {
                // The body is stored as sent, for getClients to return.
                clients.add(b);
                JsonObject o = status(SUCCESS);
                o.addProperty("serverTime", System.currentTimeMillis());
                o.addProperty("serviceState", 1);
                return o;
            }
            case "verifyCode":
                if (empty(phone)) {
                    return status(BAD_REQUEST);
                }
                // Six zero-padded digits: nextInt giving 4217 stores 004217; asking again replaces
                // the earlier code.
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return status(SUCCESS);
            case "register": {
                String pwd = str(b, "pwd");
                // Checks run in this order: missing fields, phone already registered, then the
                // code, which is removed only on success so a wrong attempt can retry with the
                // same code.
                if (empty(phone) || empty(pwd)) {
                    return status(BAD_REQUEST);
                }
                if (byPhone(phone) != null) {
                    return status(PHONE_REGISTERED);
                }
                if (!codeMatches(phone, str(b, "code"))) {
                    return status(WRONG_CODE);
                }
                codes.remove(phone);
                return masterId(newMaster(phone, pwd));
            }
            case "login": {
                Master m = byPhone(phone);
                if (m == null) {
                    return status(NO_ACCOUNT);
                }
                // The comparison ignores case, so upper- or lower-case MD5 hex both match; a
                // missing pwd becomes the text null instead of throwing.
                return m.pwd.equalsIgnoreCase(String.valueOf(str(b, "pwd"))) ? masterId(m) : status(WRONG_PASSWORD);
            }
            case "forgotPwd": {
                // The new password may come as newPwd or, failing that, as pwd.
                String pwd = str(b, "newPwd") != null ? str(b, "newPwd") : str(b, "pwd");
                if (empty(phone) || empty(pwd)) {
                    return status(BAD_REQUEST);
                }
                Master m = byPhone(phone);
                if (m == null) {
                    return status(NO_ACCOUNT);
                }
                if (!codeMatches(phone, str(b, "code"))) {
                    return status(WRONG_CODE);
                }
                codes.remove(phone);
                m.pwd = pwd;
                return masterId(m);
            }
            default:
                return null;
        }
    }

    /**
     * newPwd is checked before oldPwd, so a missing newPwd answers BAD_REQUEST even when oldPwd is
     * wrong.
     */
    private JsonObject changePwd(Master m, JsonObject b) {
        String newPwd = str(b, "newPwd");
        if (empty(newPwd)) {
            return status(BAD_REQUEST);
        }
        if (!m.pwd.equalsIgnoreCase(String.valueOf(str(b, "oldPwd")))) {
            return status(WRONG_PASSWORD);
        }
        m.pwd = newPwd;
        return masterId(m);
    }

    // ---------------------------------------------------------------- profile and certification

    private static boolean skilled(Master m) {
        // One passed skill is enough.
        for (Auth a : m.skills.values()) {
            if (a.state == AUTH_PASSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The gate for available and take: identity passed and at least one skill passed.
     */
    private static boolean certified(Master m) {
        return m.identity.state == AUTH_PASSED && skilled(m);
    }

    /**
     * Averages the rating of this master's paid orders.
     */
    private int level(Master m) {
        int sum = 0, n = 0;
        for (Order o : orders.values()) {
            // Only orders at SUB_TRADING_SUCCESS count, since payOrder is what sets their level.
            if (o.owner == m.id && o.fields.get("substate").getAsInt() == SUB_TRADING_SUCCESS) {
                sum += o.fields.get("level").getAsInt();
                n++;
            }
        }
        // Rounds half up: levels 8 and 9 give 8.5 and so 9; with no paid orders the level is 0.
        return n == 0 ? 0 : Math.round((float) sum / n);
    }

    private JsonObject profile(Master m) {
        JsonObject o = status(SUCCESS);
        o.addProperty("skilled", skilled(m));
        o.addProperty("identified", m.identity.state == AUTH_PASSED);
        JsonArray skills = new JsonArray();
        for (Map.Entry<Integer, Auth> e : m.skills.entrySet()) {
            if (e.getValue().state == AUTH_PASSED) {
                // Passed skill types come out in ascending order because skills is a TreeMap.
                skills.add(e.getKey());
            }
        }
        o.add("skills", skills);
        o.addProperty("level", level(m));
        JsonObject profile = new JsonObject();
        // The name comes from the identity submission and is shown even while that is pending or
        // failed.
        String name = m.identity.data == null ? null : str(m.identity.data, "name");
        profile.addProperty("name", name == null ? "" : name);
        o.add("profile", profile);
        return o;
    }

    /**
     * AUTH_FAILED (2) and any state not listed fall to the default text; 3 and 4 have texts of
     * their own.
     */
    private static String describe(int state) {
        switch (state) {
            case AUTH_NONE:
                return "未认证";
            case AUTH_PENDING:
                return "审核中";
            case AUTH_PASSED:
                return "已认证";
            case 3:
                return "身份证照片模糊";
            case 4:
                return "资料错误";
            default:
                return "提交资料不完整";
        }
    }

    /**
     * Adds the fields to the object given and returns it, so callers can start from a status
     * object or an empty one.
     */
    private static JsonObject authJson(JsonObject o, Auth a) {
        o.addProperty("authApplyTime", a.applyTime);
        o.addProperty("authTime", a.authTime);
        o.addProperty("authState", a.state);
        o.addProperty("authStateDescribe", describe(a.state));
        return o;
    }

    /**
     * Requires name and idNum; a new submission puts even a passed identity back to pending and
     * clears authTime.
     */
    private JsonObject submitIdentity(Master m, JsonObject b) {
        if (empty(str(b, "name")) || empty(str(b, "idNum"))) {
            return status(BAD_REQUEST);
        }
        // The whole body is kept, so getMaster shows every field the app sent.
        m.identity.data = b;
        m.identity.state = AUTH_PENDING;
        m.identity.applyTime = System.currentTimeMillis();
        m.identity.authTime = 0;
        return status(SUCCESS);
    }

    /**
     * Always lists all four skill types.
     */
    private JsonObject skillAuth(Master m) {
        JsonObject o = status(SUCCESS);
        JsonArray states = new JsonArray();
        int applied = 0;
        for (Map.Entry<Integer, Auth> e : m.skills.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("subType", e.getKey());
            states.add(authJson(s, e.getValue()));
            // Counts every skill that has left AUTH_NONE, failed ones included.
            if (e.getValue().state != AUTH_NONE) {
                applied++;
            }
        }
        o.addProperty("applyAuthSkillCount", applied);
        o.add("authStates", states);
        return o;
    }

    /**
     * Every entry needs a skillType; one missing throws and answers BAD_REQUEST.
     */
    private JsonObject submitSkills(Master m, JsonObject b) {
        JsonElement list = b.get("skillAuthObjs");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return status(BAD_REQUEST);
        }
        // Checks all types before changing any, so [1000000, 5000000] answers BAD_REQUEST and
        // leaves 1000000 untouched.
        for (JsonElement e : list.getAsJsonArray()) {
            if (!m.skills.containsKey(e.getAsJsonObject().get("skillType").getAsInt())) {
                return status(BAD_REQUEST);
            }
        }
        // If a type appears twice, the later entry's data is the one kept.
        for (JsonElement e : list.getAsJsonArray()) {
            Auth a = m.skills.get(e.getAsJsonObject().get("skillType").getAsInt());
            a.data = e.getAsJsonObject();
            a.state = AUTH_PENDING;
            a.applyTime = System.currentTimeMillis();
            a.authTime = 0;
        }
        return status(SUCCESS);
    }

    /**
     * type is the skill type from the path; an unknown type answers BAD_REQUEST.
     */
    private JsonObject manualReview(Master m, int type) {
        Auth a = m.skills.get(type);
        if (a == null) {
            return status(BAD_REQUEST);
        }
        a.manual = true;
        // A passed skill stays passed; any other becomes pending with a new applyTime, and
        // authTime is left as it was.
        if (a.state != AUTH_PASSED) {
            a.state = AUTH_PENDING;
            a.applyTime = System.currentTimeMillis();
        }
        return status(SUCCESS);
    }

    // ---------------------------------------------------------------- uploads

    private static int indexOf(byte[] data, byte[] what, int from) {
        // Plain search; -1 when what is longer than what remains of data.
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns the text between name=" and the next quote, or null when the parameter is absent.
     */
    private static String param(String headers, String name) {
        int i = headers.indexOf(name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 2;
        return headers.substring(start, headers.indexOf('"', start));
    }

    /**
     * Parses a multipart/form-data body into its file part and text fields, then stores the file
     * under its key.
     */
    private JsonObject upload(Request r) {
        String ct = r.headers.getOrDefault("content-type", "");
        int bi = ct.indexOf("boundary=");
        if (bi < 0) {
            return status(BAD_REQUEST);
        }
        // Takes the boundary parameter up to any following semicolon and drops quotes.
        String boundary = ct.substring(bi + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        // Every delimiter but the first is preceded by CRLF, which is part of the delimiter.
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Prepending CRLF lets the boundary at the very start of the body match the same delimiter
        // as all the others.
        byte[] data = new byte[r.body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(r.body, 0, data, 2, r.body.length);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = null, fileType = null;
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // Two dashes after a delimiter mark the closing one, so parsing stops there.
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
                break;
            }
            int next = indexOf(data, delim, start);
            if (next < 0) {
                return status(BAD_REQUEST);
            }
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // The part's headers must end before the next delimiter, otherwise the part has no
            // body and the request is refused.
            if (headEnd < 0 || headEnd > next) {
                return status(BAD_REQUEST);
            }
            String headers = new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1);
            // Part content lies between the blank line after its headers and the CRLF that opens
            // the next delimiter.
            byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
            String name = param(headers, "name");
            // A part with filename is the file, and the last such part wins; other named parts
            // become text fields.
            if (param(headers, "filename") != null) {
                file = content;
                fileName = param(headers, "filename");
                int t = headers.toLowerCase(Locale.ROOT).indexOf("content-type:");
                // The part's own Content-Type, or application/octet-stream when it has none.
                fileType = t < 0 ? "application/octet-stream" : headers.substring(t + "content-type:".length()).split("\r\n")[0].trim();
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (file == null) {
            return status(BAD_REQUEST);
        }
        // A form field md5Str becomes the key as given, without being checked against the bytes;
        // otherwise the file's MD5 is computed.
        String md5 = fields.get("md5Str");
        if (empty(md5)) {
            md5 = DigestUtils.md5Hex(file);
        }
        Upload u;
        // Parsing happens outside the lock; only the lookup and insert are locked.
        synchronized (this) {
            u = uploads.get(md5);
            if (u == null) {
                u = new Upload();
                u.key = md5;
                // purpose defaults to 0; a non-numeric value throws and answers BAD_REQUEST.
                u.purpose = fields.containsKey("purpose") ? Integer.parseInt(fields.get("purpose").trim()) : 0;
                int dot = fileName.lastIndexOf('.');
                // With purpose 2, key abc and file a.jpg the path is upload/2/abc.jpg; a file name
                // without a dot gets no extension.
                u.relativePath = "upload/" + u.purpose + "/" + md5 + (dot >= 0 ? fileName.substring(dot) : "");
                u.visitPath = "http://api.example/files/" + u.relativePath;
                u.contentType = fileType;
                u.data = file;
                uploads.put(md5, u);
                return uploadJson(SUCCESS, u);
            }
        }
        // A key already present answers FILE_UPLOADED with the first upload's paths, and the new
        // bytes are dropped.
        return uploadJson(FILE_UPLOADED, u);
    }

    private static JsonObject uploadJson(int code, Upload u) {
        JsonObject o = status(code);
        o.addProperty("imageKey", u.key);
        o.addProperty("relativePath", u.relativePath);
        o.addProperty("currentVisitPath", u.visitPath);
        return o;
    }

    // ---------------------------------------------------------------- orders

    private static int intOf(Order o, String key) {
        // A missing field throws NullPointerException, which handle maps to BAD_REQUEST.
        return o.fields.get(key).getAsInt();
    }

    private JsonObject orderList(List<Order> list) {
        JsonObject o = status(SUCCESS);
        JsonArray arr = new JsonArray();
        for (Order order : list) {
            // Deep copies, because handle serializes the result after releasing the lock and later
            // changes must not reach it.
            arr.add(order.fields.deepCopy());
        }
        o.add("orders", arr);
        return o;
    }

    private JsonObject available(Master m) {
        if (!certified(m)) {
            return status(NOT_CERTIFIED);
        }
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            // Unowned orders at STATE_UNDO that are open (type 1, no dispatch target) or
            // dispatched to this master; orders dispatched to others stay hidden.
            if (o.owner == 0 && intOf(o, "state") == STATE_UNDO
                    && ((intOf(o, "type") == 1 && o.dispatchTo == 0) || o.dispatchTo == m.id)) {
                list.add(o);
            }
        }
        return orderList(list);
    }

    /**
     * An unknown order answers BAD_REQUEST; one already owned or not matching the mode answers
     * ORDER_TAKEN.
     */
    private JsonObject take(Master m, String orderId, boolean dispatched) {
        if (!certified(m)) {
            return status(NOT_CERTIFIED);
        }
        Order o = orders.get(orderId);
        if (o == null) {
            return status(BAD_REQUEST);
        }
        // receive needs the order dispatched to this master; force needs an open order.
        boolean free = o.owner == 0 && intOf(o, "state") == STATE_UNDO
                && (dispatched ? o.dispatchTo == m.id : intOf(o, "type") == 1 && o.dispatchTo == 0);
        if (!free) {
            return status(ORDER_TAKEN);
        }
        // The state stays STATE_UNDO; only owner, substate and lastHandleTime change, so a second
        // taker gets ORDER_TAKEN.
        o.owner = m.id;
        o.fields.addProperty("substate", dispatched ? SUB_SEND : SUB_GET);
        o.fields.addProperty("lastHandleTime", System.currentTimeMillis());
        return status(SUCCESS);
    }

    private JsonObject processing(Master m) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            int state = intOf(o, "state");
            // Unfinished states plus finished orders waiting for payment; paid and cancelled
            // orders drop out.
            if (o.owner == m.id && (state < STATE_FINISH || (state == STATE_FINISH && intOf(o, "substate") == SUB_FINISH))) {
                list.add(o);
            }
        }
        return orderList(list);
    }

    private JsonObject history(Master m, long before) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            // Every finished substate counts (awaiting payment, paid, cancelled), but only with
            // finishTime strictly before the cursor.
            if (o.owner == m.id && intOf(o, "state") == STATE_FINISH && o.fields.get("finishTime").getAsLong() < before) {
                list.add(o);
            }
        }
        // Newest first: finishTimes 100, 300 and 200 with before 300 give 200 then 100; passing a
        // page's oldest finishTime as before gives the next page.
        list.sort((a, b) -> Long.compare(b.fields.get("finishTime").getAsLong(), a.fields.get("finishTime").getAsLong()));
        return orderList(list.subList(0, Math.min(PAGE, list.size())));
    }

    private JsonObject handleOrder(Master m, String action, String orderId, JsonObject b) {
        Order o = orders.get(orderId);
        // Only the owner may act on an order.
        if (o == null || o.owner != m.id) {
            return status(BAD_REQUEST);
        }
        int state = intOf(o, "state");
        long now = System.currentTimeMillis();
        switch (action) {
            case "start":
                // Taken orders are still STATE_UNDO, so start works right after take; the arrive
                // body is stored.
                if (state != STATE_UNDO && state != STATE_DID) {
                    return status(BAD_REQUEST);
                }
                o.arrive = b;
                o.fields.addProperty("state", STATE_ONGOING);
                break;
            case "pause":
                if (state != STATE_ONGOING) {
                    return status(BAD_REQUEST);
                }
                o.fields.addProperty("state", STATE_PAUSE);
                break;
            case "resume":
                if (state != STATE_PAUSE) {
                    return status(BAD_REQUEST);
                }
                o.fields.addProperty("state", STATE_ONGOING);
                break;
            // route passes only start, finish, pause and resume, so only finish arrives here; it
            // needs an ongoing or paused order.
            default: // finish
                if (state != STATE_ONGOING && state != STATE_PAUSE) {
                    return status(BAD_REQUEST);
                }
                o.finish = b;
                o.fields.addProperty("state", STATE_FINISH);
                o.fields.addProperty("substate", SUB_FINISH);
                o.fields.addProperty("finishTime", now);
                break;
        }
        // Every accepted action stamps lastHandleTime.
        o.fields.addProperty("lastHandleTime", now);
        return status(SUCCESS);
    }

    // ---------------------------------------------------------------- wallet

    private static double sum(Master m, int type, long since) {
        double s = 0;
        // Counts payments of the given type whose time is at or after since.
        for (JsonObject p : m.payments) {
            if (p.get("type").getAsInt() == type && p.get("time").getAsLong() >= since) {
                s += p.get("price").getAsDouble();
            }
        }
        return s;
    }

    /**
     * All income minus all withdrawals; fractional amounts carry usual double rounding.
     */
    private static double cash(Master m) {
        return sum(m, INCOME, 0) - sum(m, EXPENSES, 0);
    }

    private static JsonArray page(Master m, long before) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : m.payments) {
            // Strictly older than the cursor, so passing a page's oldest time gives the next page.
            if (p.get("time").getAsLong() < before) {
                list.add(p);
            }
        }
        // Newest first, then at most PAGE deep copies.
        list.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        JsonArray arr = new JsonArray();
        for (JsonObject p : list.subList(0, Math.min(PAGE, list.size()))) {
            arr.add(p.deepCopy());
        }
        return arr;
    }

    private JsonObject walletTotal(Master m) {
        // Midnight local time on the Monday of the current week; on a Sunday this goes back six
        // days.
        long weekStart = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JsonObject o = status(SUCCESS);
        o.addProperty("incomeWeekly", sum(m, INCOME, weekStart));
        o.addProperty("incomeTotally", sum(m, INCOME, 0));
        o.addProperty("cash", cash(m));
        // Withdrawals made within the last WITHDRAW_DAYS days.
        o.addProperty("blocking", sum(m, EXPENSES, System.currentTimeMillis() - WITHDRAW_DAYS * DAY));
        o.add("paymentDetails", page(m, Long.MAX_VALUE));
        return o;
    }

    private JsonObject walletDetail(Master m, long before) {
        JsonObject o = status(SUCCESS);
        o.add("paymentDetails", page(m, before));
        return o;
    }

    private JsonObject payment(Master m, String description, int type, double price) {
        JsonObject p = new JsonObject();
        // P followed by the shared counter, so ids are unique across masters.
        p.addProperty("paymentID", "P" + (nextPaymentId++));
        p.addProperty("description", description);
        p.addProperty("type", type);
        p.addProperty("time", System.currentTimeMillis());
        p.addProperty("price", price);
        m.payments.add(p);
        return p;
    }

    private JsonObject withdraw(Master m, JsonObject b) {
        // A missing cash amount becomes 0 and so answers BAD_REQUEST.
        double amount = b.has("cash") ? b.get("cash").getAsDouble() : 0;
        if (amount <= 0 || empty(str(b, "accountNum")) || empty(str(b, "accountName"))) {
            return status(BAD_REQUEST);
        }
        // The 1e-9 slack absorbs double rounding: income 0.3 less a withdrawal of 0.1 leaves
        // 0.19999999999999998, and withdrawing 0.2 still passes.
        if (amount > cash(m) + 1e-9) {
            return status(BALANCE_LOW);
        }
        JsonObject p = payment(m, "提现", EXPENSES, amount);
        // The whole request body is kept under account, so wallet details and getMaster show it.
        p.add("account", b);
        JsonObject o = status(SUCCESS);
        o.addProperty("neededTime", WITHDRAW_DAYS);
        return o;
    }

    // ---------------------------------------------------------------- explanation pages

    private static final Map<String, String[]> PAGES = Map.of(
            "agreement", new String[]{"用户协议", "注册即表示您同意按平台规则接单、上门维修，并如实提交身份与技能资料。"},
            "identityAuth", new String[]{"实名认证示例", "请上传清晰的身份证正面与背面照片，四角完整，文字可辨。"},
            "skillAuth", new String[]{"技能认证示例", "请上传与所选技能相符的职业资格证书照片，证书信息清晰完整。"},
            "withdrawExplain", new String[]{"提现说明", "每周二可申请提现，本周收入下周可提，可提金额满50元方可提现，预计5天内到账。"});

    /**
     * An unknown page name answers 404; known ones get a minimal HTML page from their title and
     * paragraph.
     */
    private static Response explain(String page) {
        String[] p = PAGES.get(page);
        if (p == null) {
            return notFound();
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p[0] + "</title></head><body><h1>"
                + p[0] + "</h1><p>" + p[1] + "</p></body></html>";
        return new Response(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- admin side (Java)

    /** Creates an account as register would (the password in plain text; stored as its MD5). */
    public synchronized int addMaster(String phone, String password) {
        // A phone already present returns its id and the password is ignored; the stored MD5 hex
        // is lower case, which login accepts in either case.
        Master m = byPhone(phone);
        return m != null ? m.id : newMaster(phone, DigestUtils.md5Hex(password)).id;
    }

    /** The master id of a phone, or 0. */
    public synchronized int masterIdOf(String phone) {
        Master m = byPhone(phone);
        return m == null ? 0 : m.id;
    }

    /** The last verification code made for a phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** A customer posts an order: open when dispatchTo is 0, else dispatched to that master. */
    public String postOrder(int dispatchTo, int subtype, String description, String address) {
        // Not synchronized itself; it builds the spec and leaves locking to the overload it calls.
        JsonObject spec = new JsonObject();
        spec.addProperty("dispatchTo", dispatchTo);
        spec.addProperty("subtype", subtype);
        spec.addProperty("description", description);
        spec.addProperty("address", address);
        return postOrder(spec);
    }

    /** Posts an order from a spec: any order field (createTime, workTime, category ids, phone ...) plus dispatchTo. */
    public synchronized String postOrder(JsonObject spec) {
        // Missing dispatchTo means an open order; missing subtype means 1000000. dispatchTo is not
        // checked against existing masters.
        long now = System.currentTimeMillis();
        int dispatchTo = spec.has("dispatchTo") ? spec.get("dispatchTo").getAsInt() : 0;
        int subtype = spec.has("subtype") ? spec.get("subtype").getAsInt() : 1000000;
        JsonObject f = new JsonObject();
        // orderID always comes from the counter; an orderID in the spec is ignored.
        f.addProperty("orderID", String.valueOf(nextOrderId++));
        f.addProperty("provinceName", "广东省");
        f.addProperty("cityName", "深圳市");
        f.addProperty("districtName", "南山区");
        f.addProperty("streetName", "粤海街道");
        f.addProperty("address", "科技园南区1栋101");
        f.addProperty("longitude", 113.95);
        f.addProperty("latitude", 22.54);
        f.addProperty("createTime", now);
        // workTime defaults to two hours after now.
        f.addProperty("workTime", now + 2 * 3600 * 1000L);
        f.addProperty("description", "厨房水管漏水");
        f.addProperty("subtype", subtype);
        JsonArray category = new JsonArray();
        JsonObject c = new JsonObject();
        // The default categoryID is subtype plus 1001: subtype 1000000 gives 1001001.
        c.addProperty("categoryID", subtype + 1001);
        category.add(c);
        f.add("category", category);
        f.addProperty("phone", "13800138000");
        f.addProperty("level", 0);
        f.addProperty("comment", "");
        f.addProperty("price", 0.0);
        f.addProperty("gratuity", 0.0);
        // Spec keys override the defaults; category accepts plain ids or objects, so [5, 6]
        // becomes two objects with categoryID 5 and 6.
        for (Map.Entry<String, JsonElement> e : spec.entrySet()) {
            if (e.getKey().equals("category") && e.getValue().isJsonArray()) {
                JsonArray cats = new JsonArray();
                for (JsonElement id : e.getValue().getAsJsonArray()) {
                    JsonObject cat = new JsonObject();
                    cat.add("categoryID", id.isJsonObject() ? id.getAsJsonObject().get("categoryID") : id);
                    cats.add(cat);
                }
                f.add("category", cats);
            } else if (!e.getKey().equals("dispatchTo") && !e.getKey().equals("orderID")) {
                f.add(e.getKey(), e.getValue());
            }
        }
        // These fields are set after the spec is applied, so a spec cannot override them: type 1
        // for open orders, 2 for dispatched ones.
        f.addProperty("type", dispatchTo == 0 ? 1 : 2);
        f.addProperty("state", STATE_UNDO);
        f.addProperty("substate", dispatchTo == 0 ? SUB_ORIGIN : SUB_SEND);
        f.addProperty("sortTag", 0);
        f.addProperty("finishTime", 0L);
        // lastHandleTime follows createTime, including a createTime taken from the spec.
        f.addProperty("lastHandleTime", f.get("createTime").getAsLong());
        f.addProperty("payed", false);
        Order o = new Order();
        o.fields = f;
        o.dispatchTo = dispatchTo;
        orders.put(f.get("orderID").getAsString(), o);
        return f.get("orderID").getAsString();
    }

    /** The customer pays a finished order: price (tip included), tip, rating level 0-10; adds the master's income. */
    public synchronized boolean payOrder(String orderId, double price, double gratuity, int level, String comment) {
        // Only an owned order finished and waiting for payment can be paid, so paying a second
        // time returns false.
        Order o = orders.get(orderId);
        if (o == null || o.owner == 0 || intOf(o, "state") != STATE_FINISH || intOf(o, "substate") != SUB_FINISH) {
            return false;
        }
        o.fields.addProperty("substate", SUB_TRADING_SUCCESS);
        o.fields.addProperty("price", price);
        o.fields.addProperty("gratuity", gratuity);
        o.fields.addProperty("level", level);
        o.fields.addProperty("comment", comment == null ? "" : comment);
        o.fields.addProperty("payed", true);
        // finishTime becomes the payment time, which moves the order in history order.
        o.fields.addProperty("finishTime", System.currentTimeMillis());
        o.fields.addProperty("lastHandleTime", System.currentTimeMillis());
        // The whole price becomes the owner's income, and level now counts toward the master's
        // average level.
        payment(masters.get(o.owner), "订单收入：" + str(o.fields, "description"), INCOME, price);
        return true;
    }

    /** The customer cancels an order that is not yet paid. */
    public synchronized boolean cancelOrder(String orderId) {
        // Refuses only orders already paid or cancelled; open, taken, ongoing and unpaid finished
        // orders can all be cancelled.
        Order o = orders.get(orderId);
        if (o == null || (intOf(o, "state") == STATE_FINISH && intOf(o, "substate") != SUB_FINISH)) {
            return false;
        }
        o.fields.addProperty("state", STATE_FINISH);
        o.fields.addProperty("substate", SUB_CANCEL);
        o.fields.addProperty("finishTime", System.currentTimeMillis());
        o.fields.addProperty("lastHandleTime", System.currentTimeMillis());
        return true;
    }

    /** A reviewer's verdict on a master's identity; failState 2-4 is the failure reason used when pass is false. */
    public synchronized boolean reviewIdentity(int masterId, boolean pass, int failState) {
        // Unknown master gives false.
        Master m = masters.get(masterId);
        if (m == null) {
            return false;
        }
        review(m.identity, pass, failState);
        return true;
    }

    /** A reviewer's verdict on one skill (1000000-4000000) of a master. */
    public synchronized boolean reviewSkill(int masterId, int skillType, boolean pass, int failState) {
        Master m = masters.get(masterId);
        if (m == null || !m.skills.containsKey(skillType)) {
            return false;
        }
        review(m.skills.get(skillType), pass, failState);
        return true;
    }

    /**
     * failState is ignored when pass is true.
     */
    public boolean passIdentity(int masterId) {
        return reviewIdentity(masterId, true, 0);
    }

    public boolean passSkill(int masterId, int skillType) {
        return reviewSkill(masterId, skillType, true, 0);
    }

    public boolean failSkill(int masterId, int skillType) {
        return reviewSkill(masterId, skillType, false, AUTH_FAILED);
    }

    /**
     * Applies a verdict to one Auth and stamps authTime.
     */
    private static void review(Auth a, boolean pass, int failState) {
        // Fail reasons 2 to 4 are kept and any other becomes AUTH_FAILED: failState 3 gives 3,
        // failState 7 gives 2.
        a.state = pass ? AUTH_PASSED : (failState >= 2 && failState <= 4 ? failState : AUTH_FAILED);
        a.authTime = System.currentTimeMillis();
        // A verdict on something never applied for sets applyTime to the verdict time.
        if (a.applyTime == 0) {
            a.applyTime = a.authTime;
        }
    }

    /** An order as the app sees it, plus owner, dispatchTo and the arrive/finish submissions; null if unknown. */
    public synchronized JsonObject getOrder(String orderId) {
        // Returns a copy; arrive and finish are JSON null when absent, so both keys are always
        // present.
        Order o = orders.get(orderId);
        if (o == null) {
            return null;
        }
        JsonObject j = o.fields.deepCopy();
        j.addProperty("owner", o.owner);
        j.addProperty("dispatchTo", o.dispatchTo);
        j.add("arrive", o.arrive == null ? null : o.arrive.deepCopy());
        j.add("finish", o.finish == null ? null : o.finish.deepCopy());
        return j;
    }

    /** What the server holds for a master: account, certification, wallet, last location; null if unknown. */
    public synchronized JsonObject getMaster(int masterId) {
        // Reuses profile and walletTotal, stripping their status fields, so the admin view matches
        // what the app receives.
        Master m = masters.get(masterId);
        if (m == null) {
            return null;
        }
        JsonObject j = profile(m);
        j.remove("statusCode");
        j.remove("statusInfo");
        j.addProperty("masterID", m.id);
        j.addProperty("phone", m.phone);
        // The password exactly as stored.
        j.addProperty("pwd", m.pwd);
        JsonObject id = authJson(new JsonObject(), m.identity);
        id.add("submitted", m.identity.data == null ? null : m.identity.data.deepCopy());
        j.add("identity", id);
        JsonObject skills = new JsonObject();
        for (Map.Entry<Integer, Auth> e : m.skills.entrySet()) {
            JsonObject s = authJson(new JsonObject(), e.getValue());
            s.add("submitted", e.getValue().data == null ? null : e.getValue().data.deepCopy());
            s.addProperty("manual", e.getValue().manual);
            skills.add(String.valueOf(e.getKey()), s);
        }
        j.add("skillAuth", skills);
        JsonObject wallet = walletTotal(m);
        wallet.remove("statusCode");
        wallet.remove("statusInfo");
        j.add("wallet", wallet);
        j.add("coord", m.coord == null ? null : m.coord.deepCopy());
        return j;
    }

    /** The last location the master's app posted to coord (with the server's receive time), or null. */
    public synchronized JsonObject getLastCoord(int masterId) {
        Master m = masters.get(masterId);
        return m == null || m.coord == null ? null : m.coord.deepCopy();
    }

    /** Whether the last request for the path came over TLS; null if none came. */
    public synchronized Boolean lastWasSecure(String path) {
        // The key is the path without its query string.
        return lastSecure.get(path);
    }

    /** The bytes stored under an upload's imageKey, or null. */
    public synchronized byte[] getFile(String imageKey) {
        // Returns a copy, so callers cannot alter the stored bytes.
        Upload u = uploads.get(imageKey);
        return u == null ? null : u.data.clone();
    }

    /** The bodies that initialize calls sent (client ids and devices). */
    public synchronized List<JsonObject> getClients() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : clients) {
            list.add(c.deepCopy());
        }
        return list;
    }

    /** From now on the app's requests whose path contains pathPart answer HTTP 500; null ends it. */
    public void failRequests(String pathPart) {
        // Takes effect from the next request that reads the field.
        failing = pathPart;
    }

    // ---------------------------------------------------------------- admin side (HTTP)

    private static JsonObject params(Request r) {
        // Body JSON first, then query pairs, which win on the same key; query values are strings,
        // but Gson's getAsInt and getAsBoolean parse string values, so master=100000001&pass=true
        // works.
        JsonObject p = body(r);
        for (String pair : r.query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no = or an empty name are skipped.
            if (eq > 0) {
                p.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static JsonObject result(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /**
     * Answers 404 for unknown operations and for a null result, 400 for bad JSON or any runtime
     * error, otherwise 200 with the result.
     */
    private Response admin(Request r, String op) {
        JsonObject p;
        try {
            p = params(r);
        } catch (JsonParseException e) {
            return json(400, result("error", gson.toJsonTree("bad json")));
        }
        // Any method other than GET counts as a post.
        boolean post = !r.method.equals("GET");
        JsonElement out;
        try {
            switch (op) {
                case "master":
                    if (post) {
                        out = result("masterID", gson.toJsonTree(addMaster(str(p, "phone"), str(p, "password"))));
                    } else {
                        // Looks up by master id or by phone; an unknown phone gives id 0 and so
                        // 404.
                        int id = p.has("master") ? p.get("master").getAsInt() : masterIdOf(str(p, "phone"));
                        out = getMaster(id);
                    }
                    break;
                case "code":
                    String code = lastCode(str(p, "phone"));
                    out = code == null ? null : result("code", gson.toJsonTree(code));
                    break;
                case "order":
                    // A post creates the order from all parameters as its spec and returns the
                    // stored order.
                    out = getOrder(post ? postOrder(p) : str(p, "orderID"));
                    break;
                case "pay":
                    // price is required, and missing it throws and answers 400; gratuity defaults
                    // to 0 and level to 10.
                    out = payOrder(str(p, "orderID"), p.get("price").getAsDouble(),
                            p.has("gratuity") ? p.get("gratuity").getAsDouble() : 0,
                            p.has("level") ? p.get("level").getAsInt() : 10, str(p, "comment"))
                            ? getOrder(str(p, "orderID")) : null;
                    break;
                case "cancel":
                    out = cancelOrder(str(p, "orderID")) ? getOrder(str(p, "orderID")) : null;
                    break;
                case "identity":
                    // Without reason a failed verdict uses AUTH_FAILED.
                    out = reviewIdentity(p.get("master").getAsInt(), p.get("pass").getAsBoolean(),
                            p.has("reason") ? p.get("reason").getAsInt() : AUTH_FAILED)
                            ? getMaster(p.get("master").getAsInt()) : null;
                    break;
                case "skill":
                    out = reviewSkill(p.get("master").getAsInt(), p.get("type").getAsInt(), p.get("pass").getAsBoolean(),
                            p.has("reason") ? p.get("reason").getAsInt() : AUTH_FAILED)
                            ? getMaster(p.get("master").getAsInt()) : null;
                    break;
                case "coord":
                    out = getLastCoord(p.get("master").getAsInt());
                    break;
                default:
                    return notFound();
            }
        } catch (RuntimeException e) {
            return json(400, result("error", gson.toJsonTree(String.valueOf(e))));
        }
        // Null covers unknown masters or orders, refused payments, cancels or verdicts, and phones
        // without a code.
        return out == null ? notFound() : json(200, out);
    }
}
