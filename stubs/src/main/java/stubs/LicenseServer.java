package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the licence server that the network licence check (LicensePluginModel) asks. The
 * real one can't be had, and this one never vouches for a licence: every request, check or
 * release, is refused with 403 and a reason.
 *
 * <p>Usage: LicenseServer [port] (0 or none: any free port); it prints its address, which the
 * plug-in process takes as -Dcom.nortetix.license.server=ADDRESS.
 */
public class LicenseServer {
    private final HttpServer server;

    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/license", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "This licence is not valid: the licence server refuses every licence.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in refusing every licence at " + server.getAddress());
    }
}
