/*
 * A stand-in for a SHOUTCAST v1 server, not the real one: it lets the app's track info read a
 * stream's status on this machine. It streams silence and reports its own state:
 *   GET /7.html                              the status page: current listeners, stream status,
 *                                            peak, max and unique listeners, bitrate, song title
 *   GET /admin.cgi?mode=updinfo&song=TITLE   a source sets the song title
 *   GET /stream                              a listener, counted while it stays connected
 * Start it with: java stubs/ShoutcastStub.java [port, default 8000] [bitrate, default 128]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShoutcastStub {
    static final int MAX_LISTENERS = 32;

    private final int bitrate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<InetAddress> unique = ConcurrentHashMap.newKeySet();
    private volatile String song = "";

    private ShoutcastStub(int bitrate) {
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        start(port, args.length > 1 ? Integer.parseInt(args[1]) : 128);
        System.out.println("SHOUTCAST stand-in on http://localhost:" + port + "/stream");
    }

    /**
     * Serves on port of the loopback address until the returned server is stopped.
     */
    public static HttpServer start(int port, int bitrate) throws IOException {
        ShoutcastStub stub = new ShoutcastStub(bitrate);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", stub::status);
        server.createContext("/admin.cgi", stub::admin);
        server.createContext("/stream", stub::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void status(HttpExchange exchange) throws IOException {
        String fields = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + "," + bitrate + "," + song;
        reply(exchange, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + fields + "</body></html>");
    }

    private void admin(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String mode = null, title = null;
        for(String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if(name.equals("mode")) mode = value;
            else if(name.equals("song")) title = value;
        }
        if("updinfo".equals(mode) && title != null) {
            song = title;
            reply(exchange, "text/html", "<html><body>OK</body></html>");
        } else {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try(OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            byte[] silence = new byte[bitrate * 128 / 10]; // a tenth of a second
            while(true) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch(IOException | InterruptedException listenerLeft) {
            // the listener has gone
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
