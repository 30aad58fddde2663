package standin;

import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the maker's server, which cannot be had: a small HTTP server on 127.0.0.1 at a free
 * port, run in-process by the tests and the launcher. Its address goes into the system property
 * "calsanor.server", which the stand-in native library builds its URLs from. It speaks the app's
 * transport: JSON encrypted with CryptoUtil both ways (except where an endpoint is plain), and keeps
 * its users in memory.
 * Endpoints: account sync (/api/sync), calculation (/calc, see CalcEndpoint), billing (/pay/order, /pay/query, /pay/sign, see BillingEndpoint).
 */
public class StandInServer {
    public static StandInServer instance;

    public final HttpServer http;
    /** The accounts it knows, by id. */
    public final Map<String, JSONObject> users = new HashMap<>();
    /** The last request each path received, decrypted. */
    public final Map<String, JSONObject> lastRequest = new HashMap<>();

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/api/sync", this::sync);
        route("/calc", CalcEndpoint::calc);
        route("/pay/order", BillingEndpoint::order);
        route("/pay/query", BillingEndpoint::query);
        route("/pay/sign", BillingEndpoint::sign);
        http.start();
    }

    /** Starts the server once per process and points the app at it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
        }
        System.setProperty("calsanor.server", instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** An endpoint on the encrypted transport: the handler gets the request and returns the reply. */
    public interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    public void route(String path, Handler handler) {
        http.createContext(path, exchange -> {
            String key = NativeBridge.getCryptoKey();
            JSONObject reply;
            try {
                JSONObject request = new JSONObject(CryptoUtil.decrypt(read(exchange), key));
                lastRequest.put(path, request);
                reply = handler.handle(request);
            } catch (Exception e) {
                reply = error(1003, "Bad request");
            }
            write(exchange, CryptoUtil.encrypt(reply.toString(), key));
        });
    }

    public static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public static void write(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Adds an account without membership or trial, as a first sign-in leaves it, and returns it. */
    public JSONObject addUser(String id) throws Exception {
        JSONObject user = new JSONObject().put("id", id).put("unionid", "union" + id).put("openid", "open" + id)
                .put("from", "wx").put("dev_tag", "standin").put("displayName", "User " + id).put("valid", false);
        users.put(id, user);
        return user;
    }

    /**
     * Account sync: a known user gets its account, an unknown id 1001 (signed out); a request
     * without identity gets the anonymous state. Both carry the login time and version code.
     */
    public JSONObject sync(JSONObject request) throws Exception {
        JSONObject reply;
        if (request.has("id")) {
            JSONObject user = users.get(request.getString("id"));
            if (user == null) {
                return error(1001, "Not signed in");
            }
            reply = new JSONObject(user.toString());
        } else {
            reply = new JSONObject();
        }
        return reply.put("code", 1000).put("loginTime", now()).put("versionCode", 1).put("trialDays", 3)
                .put("products", prices());
    }

    /** The price table the subscription screen shows, with its plans' prices. */
    public static JSONObject prices() throws Exception {
        return new JSONObject().put("InTsdTokens", 1).put("InTsdTokensPrice", "0.01").put("OutTsdTokens", 1)
                .put("OutTsdTokensPrice", "0.03").put("resPoint", "10").put("resPtUnit", "1000").put("ocrUnit", "100").put("ocr", "10")
                .put("Week", "6").put("Month", "18").put("Year", "128").put("Weekly", "5").put("Monthly", "15").put("Yearly", "98");
    }
}
