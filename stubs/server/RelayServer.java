/*
 * Stand-in for the pairing server and the computer's program, which can't be had here: a small
 * relay on com.sun.net.httpserver with its state in memory. Start: java stubs/server/RelayServer.java [port]
 * (default 8080). Parameters come as a query or a form; every reply is JSON with "ok".
 *   computer: code -> a fresh 8-digit code (valid 5 minutes, once) and a token;
 *             send (token, number) -> queues the number for the phone paired with that token.
 *   phone:    pair (code) -> a new key; poll (key) -> the oldest queued number, waiting up to
 *             25 s while there is none; unpair (key) ends that pairing.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RelayServer {
    private final SecureRandom random = new SecureRandom();
    /** Code -> {token, expiry in ms}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Computer token -> key of the phone paired with it. */
    private final Map<String, String> paired = new ConcurrentHashMap<>();
    /** Key -> numbers waiting for that phone. */
    private final Map<String, BlockingQueue<String>> queues = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("relay on port " + s.getAddress().getPort());
    }

    /** Starts on the port (0 for a free one) of this machine's loopback. */
    public static HttpServer start(int port) throws IOException {
        RelayServer relay = new RelayServer();
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", relay::handle);
        s.start();
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String reply;
        try {
            reply = answer(ex.getRequestURI().getPath().replaceAll("^/+", ""), p);
        } catch (InterruptedException e) {
            reply = fail("stopped");
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private String answer(String path, Map<String, String> p) throws InterruptedException {
        switch (path) {
            case "code": {
                String code = String.format("%08d", random.nextInt(100_000_000));
                String token = secret();
                codes.put(code, new String[]{token, Long.toString(System.currentTimeMillis() + 300_000)});
                return "{\"ok\":true,\"code\":\"" + code + "\",\"token\":\"" + token + "\"}";
            }
            case "pair": {
                String[] c = codes.remove(p.getOrDefault("code", ""));
                if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis()) return fail("code");
                String key = secret();
                queues.put(key, new LinkedBlockingQueue<>());
                paired.put(c[0], key);
                return "{\"ok\":true,\"key\":\"" + key + "\"}";
            }
            case "send": {
                BlockingQueue<String> q = queues.get(paired.getOrDefault(p.getOrDefault("token", ""), ""));
                String number = p.getOrDefault("number", "").replaceAll("[^\\d+]", "");
                if (q == null) return fail("unpaired");
                if (number.isEmpty()) return fail("number");
                q.add(number);
                return "{\"ok\":true}";
            }
            case "poll": {
                BlockingQueue<String> q = queues.get(p.getOrDefault("key", ""));
                if (q == null) return fail("key");
                String number = q.poll(25, TimeUnit.SECONDS);
                return number == null ? "{\"ok\":true}" : "{\"ok\":true,\"number\":\"" + number + "\"}";
            }
            case "unpair": {
                String key = p.getOrDefault("key", "");
                queues.remove(key);
                paired.values().remove(key);
                return "{\"ok\":true}";
            }
            default:
                return fail("path");
        }
    }

    private String secret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String fail(String error) {
        return "{\"ok\":false,\"error\":\"" + error + "\"}";
    }
}
