package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the game's storage server (see the README): keeps the bytes of each PUT or POST
 * under the request's path, below a folder, and answers 201 (after DELAY_MS, when given, as a slow
 * server would); a request it can't take gets an error status with a short body.
 * Run: java stubs/storage/StorageReceiver.java PORT FOLDER [DELAY_MS]
 */
public final class StorageReceiver {
    private StorageReceiver() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0);
        System.out.println("storage receiver on 127.0.0.1:" + server.getAddress().getPort() + ", keeping bytes in " + args[1]);
    }

    /** Listens on 127.0.0.1 (port 0: any free port) until stopped. */
    public static HttpServer start(int port, Path folder, long delayMs) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try (exchange) {
                receive(exchange, root, delayMs);
            }
        });
        server.start();
        return server;
    }

    private static void receive(HttpExchange exchange, Path root, long delayMs) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Path target = root.resolve(path.substring(1)).normalize();
        try (InputStream body = exchange.getRequestBody()) {
            if (!method.equals("PUT") && !method.equals("POST")) {
                body.transferTo(OutputStream.nullOutputStream());
                answer(exchange, 405, method + " is not taken here; PUT or POST the bytes");
                return;
            }
            if (path.endsWith("/") || !target.startsWith(root) || target.equals(root)) {
                body.transferTo(OutputStream.nullOutputStream());
                answer(exchange, 400, "no object name in " + path);
                return;
            }
            Files.createDirectories(target.getParent());
            // Kept under the name only once the whole body has come.
            Path partial = target.resolveSibling(target.getFileName() + ".partial");
            Files.copy(body, partial, StandardCopyOption.REPLACE_EXISTING);
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        answer(exchange, 201, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
