// Stand-in for both servers of the app: its content server and the statistics (UBC) server.
// Run: java stubs/server/Server.java DATA_DIR PORT   (port 0 = any free port; loopback only)
//   GET ?type=N          -> DATA_DIR/N.json, {server} replaced by this server's address
//   GET /path            -> DATA_DIR/path (apks, patches, images)
//   POST octet-stream    -> an upload: checked against CurrentLength and MD5, its records printed,
//                           answered with gzipped <Response>..<ResponseType>6 (4 on a mismatch)
//   POST text/plain      -> a check-in: answered with gzipped DATA_DIR/checkin.xml, else <Response/>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Server {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    /** Starts serving dataDir on the loopback address; port 0 takes any free port. */
    public static HttpServer start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            int status;
            try {
                status = serve(dataDir, ex);
            } catch (Exception e) {
                e.printStackTrace();
                status = send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
            ex.close();
        });
        server.start();
        System.out.println("Server: " + dataDir + " on port " + server.getAddress().getPort());
        return server;
    }

    private static int serve(File dataDir, HttpExchange ex) throws Exception {
        Map<String, String> query = new HashMap<>();
        String params = ex.getRequestURI().getRawQuery();
        for (String pair : params == null ? new String[0] : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if ("POST".equals(ex.getRequestMethod()) && type.startsWith("application/octet-stream")) {
            byte[] body = readAll(ex.getRequestBody());
            boolean ok = String.valueOf(body.length).equals(query.get("CurrentLength"))
                    && md5(body).equals(query.get("MD5"));
            if (ok) {
                byte[] raw = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                ByteBuffer records = ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder());
                while (records.remaining() >= 8) {
                    int id = records.getInt();
                    byte[] data = new byte[records.getInt()];
                    records.get(data);
                    System.out.printf("record %08x %d %s%n", id, data.length, new String(data, StandardCharsets.UTF_8));
                }
            }
            return send(ex, 200, "application/octet-stream", gzip(("<Response><Header><ResponseType>"
                    + (ok ? 6 : 4) + "</ResponseType></Header></Response>").getBytes(StandardCharsets.UTF_8)));
        }
        if ("POST".equals(ex.getRequestMethod()) && type.startsWith("text/plain")) {
            File checkin = new File(dataDir, "checkin.xml");
            byte[] xml = checkin.isFile() ? Files.readAllBytes(checkin.toPath()) : "<Response/>".getBytes(StandardCharsets.UTF_8);
            return send(ex, 200, "application/octet-stream", gzip(xml));
        }
        String name = query.containsKey("type") ? query.get("type") + ".json" : ex.getRequestURI().getPath();
        File file = new File(dataDir, name);
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        if (!query.containsKey("type")) {
            return send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
        // {server} in the data stands for this server's own address
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        return send(ex, 200, "application/json", json.replace("{server}", self).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
