// Replacement for the OBS object storage server, which can't be had here: listens on 127.0.0.1,
// keeps objects as files under a folder (<folder>/<bucket>/<key>) and answers what the OBS SDK
// sends for path-style uploads: a PUT of an object, and the multipart upload (initiate, upload
// part, complete). No signature check.
package obs_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ObsServer {
    private final File root;

    private ObsServer(File root) {
        this.root = root;
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port), keeping objects under root. */
    public static HttpServer start(int port, File root) throws IOException {
        ObsServer server = new ObsServer(root);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (IOException | RuntimeException e) {
                server.answer(exchange, 500, "", xml("Error", "Code", "InternalError", "Message", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("OBS server on http://127.0.0.1:" + http.getAddress().getPort() + ", objects in " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        String[] parts = path.substring(1).split("/", 2);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        // Requests naming only a bucket, such as creating or listing one, are refused here though
        // OBS serves them.
        if (parts.length < 2 || parts[1].isEmpty()) {
            answer(exchange, 400, "", xml("Error", "Code", "InvalidRequest", "Message", method + " " + path));
            return;
        }
        String bucket = parts[0], key = parts[1];
        File object = new File(new File(root, bucket), key);
        String uploadId = query.get("uploadId");
        if (method.equals("PUT") && uploadId != null) {
            // Any upload id is accepted, even one never initiated, whereas OBS answers
            // NoSuchUpload.
            File part = new File(uploads(uploadId), query.get("partNumber"));
            answer(exchange, 200, store(exchange.getRequestBody(), part), "");
        } else if (method.equals("PUT")) {
            answer(exchange, 200, store(exchange.getRequestBody(), object), "");
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            uploads(id).mkdirs();
            answer(exchange, 200, "", xml("InitiateMultipartUploadResult", "Bucket", bucket, "Key", key, "UploadId", id));
        } else if (method.equals("POST") && uploadId != null) {
            // The part list in the body is dropped: every stored part is joined in part-number
            // order, while OBS joins only the listed parts and checks their ETags.
            exchange.getRequestBody().readAllBytes();
            File[] pieces = uploads(uploadId).listFiles();
            if (pieces == null) {
                answer(exchange, 404, "", xml("Error", "Code", "NoSuchUpload", "Message", uploadId));
                return;
            }
            Arrays.sort(pieces, Comparator.comparingInt(f -> Integer.parseInt(f.getName())));
            object.getParentFile().mkdirs();
            try (OutputStream out = Files.newOutputStream(object.toPath())) {
                for (File piece : pieces) {
                    Files.copy(piece.toPath(), out);
                    piece.delete();
                }
            }
            uploads(uploadId).delete();
            String etag = etag(Files.readAllBytes(object.toPath()));
            answer(exchange, 200, "", xml("CompleteMultipartUploadResult", "Location", path, "Bucket", bucket,
                    "Key", key, "ETag", etag));
        } else {
            // GET, HEAD, DELETE and the rest of the OBS API get 405 here.
            answer(exchange, 405, "", xml("Error", "Code", "MethodNotAllowed", "Message", method + " " + path));
        }
    }

    private File uploads(String uploadId) {
        // Parts are kept per upload id alone, so completion writes them to whatever bucket and key
        // the request names; OBS ties an upload to its object.
        return new File(new File(root, ".uploads"), uploadId);
    }

    /** Writes the request body to the file through a temporary one and answers its ETag. */
    private static String store(InputStream body, File file) throws IOException {
        file.getParentFile().mkdirs();
        File partial = new File(file.getPath() + ".partial");
        Files.copy(body, partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return etag(Files.readAllBytes(file.toPath()));
    }

    private static String etag(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange, int status, String etag, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!etag.isEmpty()) exchange.getResponseHeaders().set("ETag", etag);
        if (bytes.length > 0) exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-obs-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return query;
    }

    /** An XML document: the root element holding the given name and value pairs, values escaped. */
    private static String xml(String rootName, String... pairs) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(rootName).append('>');
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(pairs[i]).append('>').append(value).append("</").append(pairs[i]).append('>');
        }
        return xml.append("</").append(rootName).append('>').toString();
    }
}
