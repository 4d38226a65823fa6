/*
 * Stand-in for the platform's sign-in and billing API server (SDKConfig.UserAPIURL and PayAPIURL),
 * which is not rebuilt here: plain HTTP on 127.0.0.1 at a free port, serving both paths. It opens
 * the "Hash" form field with the API key it is given (AES-GCM under the key's SHA-256, as JDEncrypt
 * seals it) and answers each cmd with {"code":0,"data":...} or {"code":n,"msg":...}, keeping
 * accounts, Ckeys, orders, auth codes, logs and points in memory. A new account has no points; only
 * addPoints, a test's own call, adds some. Item prices are the table it is started with; paying
 * with points gives as many game coins as it costs, with no bonus reward.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformApiServer implements HttpHandler {

    public static final String USER_PATH = "/Android/userapi.ashx";
    public static final String PAY_PATH = "/PayAPI.ashx";

    private final HttpServer server;
    private final SecretKeySpec key;
    private final Map<String, Integer> prices;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> points = new ConcurrentHashMap<>();
    private final Map<String, String> accountsByCkey = new ConcurrentHashMap<>();
    private final Map<String, String> openOrders = new ConcurrentHashMap<>(); // Google Play order SN -> Ckey
    private final Map<String, String> authCodes = new ConcurrentHashMap<>(); // MyCard auth code -> Ckey
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger(1000);

    public PlatformApiServer(String apiKey, Map<String, Integer> prices) throws Exception {
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8)), "AES");
        this.prices = prices;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(USER_PATH, this);
        server.createContext(PAY_PATH, this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized void addPoints(String account, int added) {
        points.merge(account, added, Integer::sum);
    }

    /** What LogWeb (cmd 9) has sent, as "mType:msg". */
    public List<String> logs() {
        return logs;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String hash = "";
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (field.startsWith("Hash=")) {
                    hash = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                }
            }
            reply = answer(open(hash));
        } catch (Exception e) {
            reply = fail(99, "請求無效");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, String> open(String hash) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(hash);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
        String content = new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String field : content.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        return fields;
    }

    private String answer(Map<String, String> q) throws JSONException {
        String cmd = q.get("cmd");
        if (q.get("gid") == null || q.get("cid") == null || q.get("version") == null) {
            return fail(98, "缺少遊戲資訊");
        }
        if ("1".equals(cmd)) {
            String name = q.get("username");
            return q.get("pwd").equals(passwords.get(name)) ? ok(newCkey(name)) : fail(1, "UL_帳號或密碼錯誤");
        }
        if ("2".equals(cmd)) {
            String name = q.get("username");
            return passwords.putIfAbsent(name, q.get("pwd")) == null ? ok(newCkey(name)) : fail(2, "UCS_帳號已被註冊");
        }
        if ("3".equals(cmd)) {
            return ok(newCkey("fb:" + q.get("id")));
        }
        if ("9".equals(cmd)) {
            logs.add(q.get("mType") + ":" + q.get("msg"));
            return ok("");
        }
        String ckey = q.get("ckey");
        String account = ckey == null ? null : accountsByCkey.get(ckey);
        if (account == null) {
            return fail(3, "Ckey無效");
        }
        if ("12".equals(cmd)) {
            return ok(String.valueOf(points.getOrDefault(account, 0)));
        }
        if ("8".equals(cmd)) {
            String orderSN = q.get("ordersn");
            boolean named = orderSN.equals(new JSONObject(q.get("verifydata")).optString("developerPayload"));
            return named && openOrders.remove(orderSN, ckey) ? ok("") : fail(6, "訂單無效");
        }
        if ("11".equals(cmd)) {
            return authCodes.remove(q.get("verifydata"), ckey)
                    ? ok(new JSONObject().put("FacTradeSeq", "GM" + sequence.incrementAndGet()).put("TradeSeq", "MC" + sequence.incrementAndGet()))
                    : fail(7, "授權碼無效");
        }
        Integer price = prices.get(q.get("itemcode"));
        if (price == null) {
            return fail(4, "儲值點不存在");
        }
        if ("13".equals(cmd)) {
            return take(account, price) ? ok(new JSONObject().put("Reward", 0).put("GMMoney", price)) : fail(5, "點數不足");
        }
        if ("7".equals(cmd)) {
            String orderSN = "GP" + sequence.incrementAndGet();
            openOrders.put(orderSN, ckey);
            return ok(orderSN);
        }
        if ("10".equals(cmd)) {
            String authCode = UUID.randomUUID().toString();
            authCodes.put(authCode, ckey);
            return ok(authCode);
        }
        return fail(9, "未知的cmd");
    }

    private String newCkey(String account) {
        String ckey = UUID.randomUUID().toString();
        accountsByCkey.put(ckey, account);
        return ckey;
    }

    private synchronized boolean take(String account, int price) {
        int balance = points.getOrDefault(account, 0);
        if (balance < price) {
            return false;
        }
        points.put(account, balance - price);
        return true;
    }

    private static String ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data).toString();
    }

    private static String fail(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
