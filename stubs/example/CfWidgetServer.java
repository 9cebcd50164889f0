package example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for api.cfwidget.com: a local HTTP server on this machine answering the project's files list
 * from a data file, and counting the requests it answered.
 */
public final class CfWidgetServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private CfWidgetServer(Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/minecraft/mc-mods/create-xaeros-map", exchange -> {
            byte[] body = Files.readAllBytes(data);
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static CfWidgetServer start(Path data) throws IOException {
        return new CfWidgetServer(data);
    }

    /** The project's address on this server, for the ralvoro.updateApiUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/minecraft/mc-mods/create-xaeros-map";
    }

    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
