/*
 * Stand-in for the app's business server, which can't be had here (see README.md).
 * HTTP: serves the files of a folder (stubs/www by default) on 127.0.0.1.
 * WebSocket: pushes each message it is given (each line typed on standard input) to every
 * connected client.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

public class StubServer {
    private final HttpServer http;
    private final WebSocketServer ws;
    private final CountDownLatch listening = new CountDownLatch(1);

    public StubServer(int httpPort, int wsPort, Path root) throws Exception {
        Path base = root.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(base) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                System.out.println("ws: connected " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                System.out.println("ws: closed " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("ws: " + ex);
            }

            @Override
            public void onStart() {
                listening.countDown();
            }
        };
        ws.setReuseAddr(true);
    }

    /** Returns once the WebSocket server listens. */
    public StubServer start() throws InterruptedException {
        http.start();
        ws.start();
        listening.await();
        return this;
    }

    /** Sends the message to every connected client. */
    public void push(String message) {
        ws.broadcast(message);
    }

    /** Closes every client connection; the server keeps listening. */
    public void dropClients() {
        for (WebSocket conn : ws.getConnections()) {
            conn.close();
        }
    }

    public int wsPort() {
        return ws.getPort();
    }

    public int clients() {
        return ws.getConnections().size();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop();
    }

    /** Arguments: [http port] [websocket port] [folder]; defaults 8888, 8889, stubs/www. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8889;
        Path root = Paths.get(args.length > 2 ? args[2] : "stubs/www");
        StubServer server = new StubServer(httpPort, wsPort, root).start();
        System.out.println("http://127.0.0.1:" + httpPort + "/ serves " + root.toAbsolutePath()
                + "; ws://127.0.0.1:" + wsPort + "/ pushes each line typed here");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isEmpty()) {
                server.push(line);
            }
        }
        // Without standard input (or after its end) the server keeps serving until it is stopped.
    }
}
