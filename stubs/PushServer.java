// A stand-in for the push server that the app listens to, which can't be had here.
// POST <path><key> with a body hands that body, as one line, to every open GET <path><key> stream
// of the same key. Run: java stubs/PushServer.java [port]   (8787 by default, as the app's setting).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class PushServer {

    private static final String PATH = "/push/";

    private final HttpServer server;
    private final Map<String, List<OutputStream>> streams = new HashMap<>();

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PATH, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(PATH.length());
        if (exchange.getRequestMethod().equals("POST")) {
            byte[] line = (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("[\r\n]+", " ") + "\n").getBytes(StandardCharsets.UTF_8);
            synchronized (streams) {
                // A stream whose reader has gone is dropped.
                streams.getOrDefault(key, new ArrayList<>()).removeIf(out -> {
                    try {
                        out.write(line);
                        out.flush();
                        return false;
                    } catch (IOException gone) {
                        return true;
                    }
                });
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.flush();
            synchronized (streams) {
                streams.computeIfAbsent(key, k -> new ArrayList<>()).add(out);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new PushServer(port);
        System.out.println("Push server on http://127.0.0.1:" + port + PATH);
    }
}
