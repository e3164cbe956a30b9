package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the platform and site servers that the app talks to (which cannot be had here).
 * A plain HTTP server on localhost, on the port that the app's URL resources name. Each route
 * answers the app's request in the form that the app's code reads; any other path is served as a
 * file from the files folder. Every request is logged for the tests.
 */
public class StandInServer {
    public static final int PORT = 18765;

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }
    }

    /** One answer: status, headers and body. */
    public static class Response {
        public int status = 200;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public static Response text(String text) {
            Response r = new Response();
            r.body = text.getBytes(StandardCharsets.UTF_8);
            r.headers.put("Content-Type", "text/plain; charset=UTF-8");
            return r;
        }

        public static Response redirect(String location) {
            Response r = new Response();
            r.status = 302;
            r.headers.put("Location", location);
            return r;
        }

        public static Response status(int status) {
            Response r = new Response();
            r.status = status;
            return r;
        }
    }

    /** A route's handler. */
    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final File filesRoot;
    PlatformRoutes platform;

    public StandInServer(File filesRoot) throws IOException {
        this.filesRoot = filesRoot;
        server = bind();
        server.createContext("/", this::serve);
    }

    /** Runs on one machine share the port: wait up to two minutes for another run to free it. */
    private static HttpServer bind() throws IOException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /** Starts a server that serves files from filesRoot. */
    public static StandInServer start(File filesRoot) throws IOException {
        StandInServer s = new StandInServer(filesRoot);
        PlatformRoutes.register(s);
        ChargeRoutes.register(s);
        s.server.start();
        return s;
    }

    /** The platform routes' state and setters. */
    public PlatformRoutes platform() {
        return platform;
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public File getFilesRoot() {
        return filesRoot;
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests received so far for one path. */
    public List<Request> getRequests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : getRequests()) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = read(exchange);
            requests.add(request);
            Route route = routes.get(request.path);
            response = route != null ? route.handle(request) : file(request.path);
        } catch (Exception e) {
            response = Response.status(500);
        }
        exchange.getResponseHeaders().putAll(toHeaders(response.headers));
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response file(String path) throws IOException {
        File file = new File(filesRoot, path);
        if (filesRoot == null || !file.isFile()
                || !file.getCanonicalPath().startsWith(filesRoot.getCanonicalPath())) {
            return Response.status(404);
        }
        Response r = new Response();
        r.body = Files.readAllBytes(file.toPath());
        return r;
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parseQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), String.join(",", e.getValue()));
        }
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, headers);
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, List<String>> toHeaders(Map<String, String> headers) {
        Map<String, List<String>> result = new HashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            result.put(e.getKey(), Collections.singletonList(e.getValue()));
        }
        return result;
    }
}
