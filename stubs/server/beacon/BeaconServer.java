/*
 * Stand-in for the tracking server (TCP) and the InTouch HTTP endpoint, for runs on this machine.
 * It reads the frames ("$type|code|content*") and the form POSTs (code, content) that the SDK
 * sends, decodes each payload (hex -> AES/GCM with the device key -> gunzip -> JSON), prints it,
 * and answers as the SDK expects: over TCP one byte, 1 when the frame decoded and 0 otherwise;
 * over HTTP 202 when the payload decoded and 400 otherwise.
 *
 * Run: java stubs/server/beacon/BeaconServer.java DEVICE_KEY [TCP_PORT] [HTTP_PORT]
 */
package beacon;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BeaconServer {

    /** Each decoded payload as "type|code|json"; HTTP posts carry type "http". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** When false, every frame and post is refused, as a server that is down would. */
    public volatile boolean accepting = true;

    private final String key;
    private ServerSocket tcp;
    private HttpServer http;

    public BeaconServer(String key) {
        this.key = key;
    }

    public static void main(String[] args) throws IOException {
        BeaconServer server = new BeaconServer(args[0]);
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 4016, args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("TCP on 127.0.0.1:" + server.tcpPort() + ", HTTP on http://127.0.0.1:" + server.httpPort() + "/");
    }

    /** Listens on this machine only; port 0 takes a free one. */
    public void start(int tcpPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket client = tcp.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            boolean ok = accept("http", form.get("code"), form.get("content"));
            exchange.sendResponseHeaders(ok ? 202 : 400, -1);
            exchange.close();
        });
        http.start();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        tcp.close();
        http.stop(0);
    }

    private void serve(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '*') {
                    frame.write(b);
                    continue;
                }
                String[] parts = frame.toString(StandardCharsets.UTF_8).split("\\|", 3);
                frame.reset();
                boolean ok = parts.length == 3 && parts[0].startsWith("$")
                        && accept(parts[0].substring(1), parts[1], parts[2]);
                out.write(ok ? 1 : 0);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection closed: " + e.getMessage());
        }
    }

    private boolean accept(String type, String code, String content) {
        try {
            String json = decode(content, key);
            System.out.println("type " + type + ", code " + code + ": " + json);
            if (!accepting) return false;
            received.add(type + "|" + code + "|" + json);
            return true;
        } catch (Exception e) {
            System.out.println("type " + type + ", code " + code + ": not decoded (" + e + ")");
            return false;
        }
    }

    /** hex -> AES/GCM (12-byte IV first, key = SHA-256 of the device key) -> gunzip -> UTF-8. */
    public static String decode(String hex, String key) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, data, 0, 12));
        byte[] compressed = cipher.doFinal(data, 12, data.length - 12);
        return new String(new GZIPInputStream(new java.io.ByteArrayInputStream(compressed)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
