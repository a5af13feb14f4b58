package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the mapping upload service at uploadAddress. It answers the two symbol paths the
 * rewriter posts to (/symbol/authKey/A/appKey/B and /app-api/symbol/appKey/B), keeps the uploaded
 * mapping.txt as DIR/B/mapping.txt and the form fields and keys in DIR/B/fields.properties, and says
 * 400 when the mapping part is missing. Usage: MappingUploadServer PORT DIR (on 127.0.0.1).
 */
public class MappingUploadServer {
    private static final Pattern PATH = Pattern.compile("^/app-api/symbol/appKey/([^/]+)$|^/symbol/authKey/([^/]+)/appKey/([^/]+)$");
    private final HttpServer server;
    private final File dir;

    public MappingUploadServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MappingUploadServer server = new MappingUploadServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("mapping upload server on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
            reply(exchange, 404, "unknown path");
            return;
        }
        String authKey = path.group(2);
        String appKey = path.group(1) != null ? path.group(1) : path.group(3);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            reply(exchange, 400, "not multipart");
            return;
        }
        Properties fields = new Properties();
        if (authKey != null) {
            fields.setProperty("authKey", authKey);
        }
        fields.setProperty("appKey", appKey);
        byte[] mapping = null;
        // ISO-8859-1 keeps one char a byte, so the parts can be cut out as they were sent.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (name.group(1).equals("mapping")) {
                mapping = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.setProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (mapping == null) {
            reply(exchange, 400, "mapping part missing");
            return;
        }
        File target = new File(dir, appKey);
        target.mkdirs();
        Files.write(new File(target, "mapping.txt").toPath(), mapping);
        try (OutputStream out = Files.newOutputStream(new File(target, "fields.properties").toPath())) {
            fields.store(out, null);
        }
        reply(exchange, 200, "ok");
    }

    private static void reply(HttpExchange exchange, int code, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
