/*
 * Stand-in for the app's back end (the matchpro-0.4.0-TEST web application), for runs on this
 * machine only. Users and their image names are kept in memory; uploaded images are saved in a folder.
 * It listens on 127.0.0.1 and serves /matchpro-0.4.0-TEST both directly and as an HTTP proxy.
 * Run: java -cp "target/dependency/*" stubs/MatchproServer.java [port, 8080] [upload folder, uploads]
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchproServer {

    private static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> images = new ConcurrentHashMap<>();
    private static final Pattern IMAGE_PART = Pattern.compile("name=\"image\"; filename=\"([^\"]+)\"");
    private static Path uploads;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        uploads = Paths.get(args.length > 1 ? args[1] : "uploads");
        Files.createDirectories(uploads);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/matchpro-0.4.0-TEST", MatchproServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + port + ", uploads in " + uploads.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String job = path.substring(path.lastIndexOf('/') + 1);
        JSONObject sent = null;
        String answer;
        if (job.equals("image")) {
            answer = saveImages(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else {
            try {
                sent = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                // not JSON: sent stays null, and the answer is ERROR
            }
            answer = answer(job, sent);
        }
        System.out.println("/" + job + " " + (sent == null ? "-" : sent.getString("username")) + " " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String answer(String job, JSONObject sent) {
        String name = sent == null ? null : sent.getString("username");
        if (name == null || (!job.equals("imagesql") && sent.getString("password") == null)) return "ERROR";
        JSONObject stored = users.get(name);
        switch (job) {
            case "register":
                return users.putIfAbsent(name, sent) == null ? "SUCCESS" : "FAILED";
            case "login":
                return stored != null && stored.getString("password").equals(sent.getString("password")) ? "SUCCESS" : "FAILED";
            case "update":
                if (stored == null) return "FAILED";
                stored.putAll(sent);
                return "SUCCESS";
            case "imagesql":
                String names = sent.getString("filenames");
                if (stored == null) return "FAILED";
                if (names == null) return "ERROR";
                images.computeIfAbsent(name, user -> new ArrayList<>()).addAll(Arrays.asList(names.split(";")));
                return "SUCCESS";
            default:
                return "ERROR";
        }
    }

    // Saves each "image" part of a multipart/form-data body under its file name.
    private static String saveImages(String contentType, byte[] body) throws IOException {
        if (contentType == null || !contentType.startsWith("multipart/form-data; boundary=")) return "ERROR";
        String boundary = "--" + contentType.substring(contentType.indexOf('=') + 1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher image = IMAGE_PART.matcher(start < 0 ? "" : part.substring(0, start));
            if (!image.find()) continue;
            String content = part.substring(start + 4, part.length() - 2);
            Path file = uploads.resolve(Paths.get(image.group(1)).getFileName());
            Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return "SUCCESS";
    }
}
