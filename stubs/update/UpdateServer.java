// Stand-in for the hot update's server (its real server cannot be had): a loopback HTTP server
// answering AppUpdater.checkUpdate with {"r": <unsigned JWT>}. Given a ZIP and VERSION, a check
// whose "d" header (the app's version.txt) carries a sourceVersion below VERSION gets code "1"
// with the ZIP's URL (served at /source.zip), the MD5 of its bytes and VERSION; every other check
// gets code "0", which the app leaves alone. Other methods get 405.
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static final int DEFAULT_PORT = 18081;
    static final Pattern SOURCE_VERSION = Pattern.compile("\"sourceVersion\"\\s*:\\s*\"?(\\d+)");

    /** Starts the server on 127.0.0.1:port (0 picks a free port), offering zip as version when zip is not null. */
    public static HttpServer start(int port, File zip, final int version) throws IOException {
        final byte[] source = zip == null ? null : Files.readAllBytes(zip.toPath());
        final String md5 = source == null ? null : md5(source);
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
                    if (source != null && "/source.zip".equals(exchange.getRequestURI().getPath())) {
                        send(exchange, "application/zip", source);
                        return;
                    }
                    int current = sourceVersion(exchange.getRequestHeaders().getFirst("d"));
                    String payload = "{\"code\":\"0\"}";
                    if (source != null && current >= 0 && current < version) {
                        String data = "{\"source_url\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
                                + "/source.zip\",\"source_md5\":\"" + md5 + "\",\"source_version\":\"" + version
                                + "\",\"title\":\"Update installed\",\"content\":\"Version " + version
                                + " is installed. Restart the app to use it.\",\"conform\":\"Restart\"}";
                        payload = "{\"code\":\"1\",\"data\":\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                    }
                    System.out.println("update check: sourceVersion " + current + " -> " + payload);
                    send(exchange, "application/json; charset=utf-8",
                            ("{\"r\":\"" + jwt(payload) + "\"}").getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The sourceVersion in a version.txt (an unsigned JWT), or -1 if it has none. */
    static int sourceVersion(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.trim().split("\\.")[1]), StandardCharsets.UTF_8);
            Matcher m = SOURCE_VERSION.matcher(payload);
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** An unsigned JWT ("alg":"none") carrying the payload, as JwtUtils.mainEncode writes it. */
    static String jwt(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Lower-case hex MD5, as AppUpdater.fileMd5 gives it. */
    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Port from args[0], default 18081; args[1] and args[2]: the update's ZIP and VERSION. Runs until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length == 2 || args.length > 3) {
            throw new IllegalArgumentException("usage: update.UpdateServer PORT [ZIP VERSION]");
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File zip = args.length > 2 ? new File(args[1]) : null;
        HttpServer server = start(port, zip, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + (zip == null ? " (no update)" : " offering " + zip + " as version " + args[2]));
    }
}
