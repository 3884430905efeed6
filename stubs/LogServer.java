/*
 * Stand-in for the log service (https://api.logsvc.example), which can't be had here: a small working
 * replacement on the JDK's own HTTP server. Run: java stubs/LogServer.java [port] [closed]
 *
 * POST /api/log/check  checks the sign and issues a flag for the request's uuid ({"code":0,"data":{"flag":F}});
 *                      started with "closed" it answers an empty flag.
 * POST /api/log/report checks the sign and that the flag was issued here, prints the report on one line and
 *                      answers {"code":0}.
 * A bad sign or an unknown flag gets a non-zero code.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LogServer {

    /** The key that com.landebex.boomextension.utils.Constants.PRIVATE_KEY holds. */
    static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    static final Map<String, String> flags = new ConcurrentHashMap<>();
    static boolean closed;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        closed = Arrays.asList(args).contains("closed");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/log/check", exchange -> answer(exchange, check(form(exchange))));
        server.createContext("/api/log/report", exchange -> answer(exchange, report(form(exchange))));
        server.start();
        System.out.println("log service on 127.0.0.1:" + port + (closed ? " (closed)" : ""));
    }

    static String check(Map<String, String> form) {
        if (!signed(form))
            return "{\"code\":1,\"msg\":\"bad sign\"}";
        String flag = closed ? "" : flags.computeIfAbsent(form.getOrDefault("uuid", ""),
                uuid -> UUID.randomUUID().toString().replace("-", ""));
        return "{\"code\":0,\"data\":{\"flag\":\"" + flag + "\"}}";
    }

    static String report(Map<String, String> form) {
        if (!signed(form))
            return "{\"code\":1,\"msg\":\"bad sign\"}";
        if (!flags.containsValue(form.getOrDefault("flag", "")))
            return "{\"code\":2,\"msg\":\"unknown flag\"}";
        System.out.println("report event=" + form.get("boom_event") + " status=" + form.get("boom_status")
                + " message=" + form.get("boom_message") + " data=" + form.get("data") + " flag=" + form.get("flag"));
        return "{\"code\":0}";
    }

    /** The sign is the MD5 of k=v&... over the sorted keys, without data, boom_message and empty values. */
    static boolean signed(Map<String, String> form) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("sign") && !key.equals("data") && !key.equals("boom_message") && !entry.getValue().isEmpty())
                text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + PRIVATE_KEY).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)).equals(form.get("sign"));
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
