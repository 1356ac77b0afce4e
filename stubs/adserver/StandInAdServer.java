/*
 * A stand-in for the ad server, not the real service. It runs on this machine, bound to 127.0.0.1
 * only, so that the library, its tests and its example have a server to talk to: it answers the
 * requests that TapdaqIntegrationServiceImpl makes, serves creatives of one solid colour made at
 * start-up, prints one line a request and keeps a record of every request it took.
 *
 * On its own: java stubs/adserver/StandInAdServer.java PORT
 * Point the library at it with -Dtapdaq.baseUrl=http://127.0.0.1:PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInAdServer {
    /** Campaigns in each answer to a fetch. */
    public static final int CAMPAIGNS_PER_FETCH = 3;

    /** One request as it came in: form parameters for a POST, query parameters for a GET. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> parameters;
        public final String authorization;

        Request(String method, String path, Map<String, String> parameters, String authorization) {
            this.method = method;
            this.path = path;
            this.parameters = parameters;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + parameters + " " + authorization;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastCampaign = new AtomicInteger();
    // Portrait creatives are taller than wide, landscape ones wider than tall.
    private final String portraitImage = solidPng(300, 500, Color.BLUE);
    private final String landscapeImage = solidPng(500, 300, Color.ORANGE);

    public StandInAdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request taken so far, oldest first. */
    public List<Request> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String form = method.equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Request request = new Request(method, path, parse(form), exchange.getRequestHeaders().getFirst("Authorization"));
        requests.add(request);

        int status = 200;
        String body = "";
        if (method.equals("POST") && path.equals("/v1/activate/sdk")) {
            // The device is known by its consumer id: without one there is nothing to activate.
            String consumerId = request.parameters.get("consumerId");
            status = consumerId == null || consumerId.isEmpty() ? 400 : 200;
        } else if (method.equals("GET") && path.matches("/v1/interstitials/[^/]+(/more)?")) {
            body = campaigns("landscape".equals(request.parameters.get("orientation")));
        } else if (!method.equals("POST") || !path.matches("/v1/analytics/(bootup|impression|click)")) {
            status = 404;
        }
        System.out.println("stand-in ad server: " + request + " -> " + status);

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String campaigns(boolean landscape) {
        StringBuilder json = new StringBuilder("{\"campaigns\":[");
        for (int i = 0; i < CAMPAIGNS_PER_FETCH; i++) {
            int n = lastCampaign.incrementAndGet();
            json.append(i == 0 ? "" : ",")
                    .append("{\"appId\":\"app-").append(n)
                    .append("\",\"campaignId\":\"campaign-").append(n)
                    .append("\",\"url\":\"http://localhost:").append(port()).append("/landing/").append(n)
                    .append("\",\"creative\":{\"id\":\"creative-").append(n)
                    .append("\",\"filedata\":\"").append(landscape ? landscapeImage : portraitImage)
                    .append("\"}}");
        }
        return json.append("]}").toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return parameters;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static String solidPng(int width, int height, Color colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    public static void main(String[] args) throws IOException {
        StandInAdServer server = new StandInAdServer(Integer.parseInt(args[0]));
        System.out.println("stand-in ad server on http://127.0.0.1:" + server.port());
    }
}
