/*
 * Stand-in for the wallpaper API server, used by the tests and the starts. It listens on
 * 127.0.0.1 at an ephemeral port; the apps reach it through App.client.setProxy, so a request line
 * carries the full URL and this server answers by its path. It makes a catalogue at start (25
 * images for each app's type, every second one an editor's pick, the four apps as collections),
 * computes every answer from it and the posted form, and serves each image as a PNG of one colour.
 */
package com.quabera.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WallpaperApiServer {

    public static final String[] TYPES = {"nature", "Cars", "sport", "Wallpaper Changer Randomly"};
    public static final String[] PACKAGES = {"com.quabera.wallpaper", "com.quabera.carwallpaper",
            "com.quabera.sportwallpaper", "com.quabera.changerrandomlywallpaper"};
    public static final int IMAGES_PER_TYPE = 25;
    public static final int PAGE_SIZE = 10;

    private static final String API = "/wallpaper/api_wallpaper/";

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** Catalogue: image id to its row, in id order. */
    private final Map<Integer, Map<String, Object>> images = new LinkedHashMap<>();
    private final Map<Integer, String> typeOfImage = new LinkedHashMap<>();

    public WallpaperApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        for (int t = 0; t < TYPES.length; t++) {
            for (int n = 1; n <= IMAGES_PER_TYPE; n++) {
                int id = (t + 1) * 100 + n;
                Map<String, Object> image = new LinkedHashMap<>();
                image.put("img_id", id);
                image.put("img_name", TYPES[t].toLowerCase() + " wallpaper " + n);
                image.put("img_thumb_path", url("/images/" + id + "/thumb.png"));
                image.put("img_full_path", url("/images/" + id + "/full.png"));
                image.put("likes", String.valueOf(id * 7 % 50));
                image.put("downloads", String.valueOf(id * 13 % 90));
                images.put(id, image);
                typeOfImage.put(id, TYPES[t]);
            }
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Likes of an image as the server holds them now. */
    public synchronized int likes(int imgId) {
        return Integer.parseInt((String) images.get(imgId).get("likes"));
    }

    /** The colour an image is drawn in: one hue per id, vivid enough for a palette to find. */
    public static Color colourOf(int imgId) {
        float[] brightness = {0.45f, 0.75f, 0.95f};
        return Color.getHSBColor((imgId * 37 % 360) / 360f, 0.85f, brightness[imgId % 3]);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                sendImage(exchange, Integer.parseInt(path.split("/")[2]));
            } else if (path.startsWith(API)) {
                Map<String, String> form = parseForm(exchange.getRequestBody());
                send(exchange, 200, "application/json", gson.toJson(answer(path.substring(API.length()), form)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Map<String, Object> answer(String endpoint, Map<String, String> form) {
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (endpoint) {
            case "image_list":
            case "editor_image_list":
                String type = form.get("type");
                if (!Arrays.asList(TYPES).contains(type)) break;
                List<Map<String, Object>> matching = new ArrayList<>();
                for (Map<String, Object> image : images.values()) {
                    int id = (Integer) image.get("img_id");
                    boolean pick = id % 2 == 0;
                    if (typeOfImage.get(id).equals(type) && (pick || endpoint.equals("image_list"))) matching.add(image);
                }
                int page = Integer.parseInt(form.get("page_no"));
                int from = (page - 1) * PAGE_SIZE, to = Math.min(from + PAGE_SIZE, matching.size());
                if (page < 1 || from >= matching.size()) break;
                answer.put("status_code", "1");
                answer.put("limit", PAGE_SIZE);
                answer.put("page_no", to < matching.size() ? page + 1 : -1);
                answer.put("image_list", new ArrayList<>(matching.subList(from, to)));
                return answer;
            case "like_dislike":
                Map<String, Object> image = images.get(Integer.valueOf(form.get("img_id")));
                int change = "1".equals(form.get("type")) ? 1 : "2".equals(form.get("type")) ? -1 : 0;
                if (image == null || change == 0) break;
                image.put("likes", String.valueOf(Math.max(0, Integer.parseInt((String) image.get("likes")) + change)));
                answer.put("status_code", "1");
                return answer;
            case "collection_list":
                List<Map<String, Object>> collections = new ArrayList<>();
                for (int t = 0; t < TYPES.length; t++) {
                    Map<String, Object> collection = new LinkedHashMap<>();
                    int coverId = (t + 1) * 100 + 1;
                    collection.put("cat_id", String.valueOf(t + 1));
                    collection.put("cat_name", TYPES[t]);
                    collection.put("cat_logo", url("/images/" + coverId + "/thumb.png"));
                    collection.put("cat_banner", url("/images/" + coverId + "/full.png"));
                    collection.put("cat_package_name", PACKAGES[t]);
                    collections.add(collection);
                }
                answer.put("status_code", "1");
                answer.put("collection_list", collections);
                return answer;
            default:
                break;
        }
        answer.put("status_code", "0");
        return answer;
    }

    private void sendImage(HttpExchange exchange, int imgId) throws IOException {
        if (!images.containsKey(imgId)) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colourOf(imgId));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
