// Stand-in for the cape web service (see README): a small HTTP server on 127.0.0.1 over a folder of
// cape images and its index.json, which gives each image file its tags and use count.
//   GET /search?order=trending_30d&size=N&offset=K[&input=Q]  the capes whose tags contain Q (any case),
//       most used first, from offset K, at most N: {"results":[{"image_hash":…,"use_count":…,"tags":…}]}
//   GET /<image_hash>.png  the image's bytes, 404 when unknown. image_hash is the SHA-256 hex of the bytes.
// The folder is read again for each request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class CapeWebService {
    private record Cape(String hash, int useCount, String tags, byte[] bytes) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(Path.of(args.length > 0 ? args[0] : "stubs/capes"), port);
        System.out.println("Cape web service on http://127.0.0.1:" + port + "/ serving " + (args.length > 0 ? args[0] : "stubs/capes"));
    }

    /** Starts the service on 127.0.0.1; port 0 picks a free one. */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                List<Cape> capes = read(folder);
                if (path.equals("/search")) {
                    search(exchange, capes);
                    return;
                }
                for (Cape cape : capes) {
                    if (path.equals("/" + cape.hash() + ".png")) {
                        reply(exchange, 200, cape.bytes());
                        return;
                    }
                }
                reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    private static List<Cape> read(Path folder) throws Exception {
        List<Cape> capes = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(folder.resolve("index.json"))).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            byte[] bytes = Files.readAllBytes(folder.resolve(entry.get("file").getAsString()));
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            capes.add(new Cape(hash, entry.get("use_count").getAsInt(), entry.get("tags").getAsString(), bytes));
        }
        return capes;
    }

    private static void search(HttpExchange exchange, List<Cape> capes) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String input = query.getOrDefault("input", "").toLowerCase();
        JsonArray results = new JsonArray();
        capes.stream()
                .filter(c -> c.tags().toLowerCase().contains(input))
                .sorted(Comparator.comparingInt(Cape::useCount).reversed())
                .skip(Long.parseLong(query.getOrDefault("offset", "0")))
                .limit(Long.parseLong(query.getOrDefault("size", "36")))
                .forEach(c -> {
                    JsonObject result = new JsonObject();
                    result.addProperty("image_hash", c.hash());
                    result.addProperty("use_count", c.useCount());
                    result.addProperty("tags", c.tags());
                    results.add(result);
                });
        JsonObject body = new JsonObject();
        body.add("results", results);
        reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
