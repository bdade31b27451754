// Stand-in for the command server that client.net2 talks to, which can't be had here: it echoes the
// body of each POST on /command, gunzipped and gzipped as the headers say, and times it in Server-Timing.
// Start: java stubs/EchoServer.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class EchoServer {
    public static void main(final String[] args) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/command", exchange -> {
            final long start = System.nanoTime();
            final InputStream body = exchange.getRequestBody();
            final boolean zipIn = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            final byte[] data = (zipIn ? new GZIPInputStream(body) : body).readAllBytes();
            final boolean zipOut = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
            if (zipOut) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Server-Timing", "exec;dur=" + (System.nanoTime() - start) / 1e6);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = zipOut ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
    }
}
