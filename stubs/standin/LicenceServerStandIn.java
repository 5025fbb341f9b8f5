package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the author's licence server, which the plugin's own licence client asks: a small
 * HTTP server on loopback that refuses every request with a failure answer.
 */
class LicenceServerStandIn implements AutoCloseable {

    private static final byte[] REFUSAL =
        "{\"code\":500,\"msg\":\"授权服务器拒绝授权！\",\"data\":null}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, REFUSAL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSAL);
            }
        });
        server.start();
    }

    String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
