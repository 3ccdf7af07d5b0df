// Stand-in for the app's expiry-check server (its real server cannot be had): a loopback HTTP
// server that refuses every app, answering each GET with {"status":"1","msg":"App <expired>"}
// (the message in Chinese, as the app's own default) as MainActivity.checkAppExpiry reads it.
// Other methods get 405.
package expiry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExpiryServer {
    public static final int DEFAULT_PORT = 18080;
    // The message is escaped so the source encoding does not matter.
    static final String REFUSAL = "{\"status\":\"1\",\"msg\":\"App \u5df2\u8fc7\u671f\"}";

    /** Starts the server on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!"GET".equals(exchange.getRequestMethod())) {
                        exchange.getResponseHeaders().set("Allow", "GET");
                        exchange.sendResponseHeaders(405, -1);
                        return;
                    }
                    byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    /** Port from args[0], default 18080; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("expiry server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
