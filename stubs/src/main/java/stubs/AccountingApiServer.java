package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the accounting web API that the compiled Groovy modules of 005 call over HTTPS
 * with OAuth 1. It answers those calls for real: GET Organisation gives the organisation name it
 * was started with; a POST to an endpoint stores the form field xml, which a GET of that endpoint
 * returns (404 for an endpoint nothing was posted to); a request without an OAuth signature gets
 * 401, as the API answers it.
 *
 * <p>Usage: AccountingApiServer PORT ORGANISATION KEYSTORE.p12 PASSWORD. The modules reach it with
 * settings of the plug-in process only: a host-name file (-Djdk.net.hosts.file) that maps the
 * API's host name to 127.0.0.1, and a trust store (-Djavax.net.ssl.trustStore) holding this
 * server's certificate; it must listen on 443, the port in the modules' address.
 */
public class AccountingApiServer {
    private static final String BASE = "/api.xro/2.0/";
    private final HttpsServer server;
    private final Map<String, String> stored = new ConcurrentHashMap<>();

    public AccountingApiServer(int port, String organisationName, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE, exchange -> {
            String endpoint = exchange.getRequestURI().getPath().substring(BASE.length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String oauth = exchange.getRequestHeaders().getFirst("Authorization") + "&" + exchange.getRequestURI().getRawQuery() + "&" + body;
            if (!oauth.contains("oauth_signature=")) {
                respond(exchange, 401, "oauth_problem=signature_missing");
            } else if (exchange.getRequestMethod().equals("POST")) {
                stored.put(endpoint, formField(body, "xml"));
                respond(exchange, 200, "<Response><Status>OK</Status></Response>");
            } else if (endpoint.equals("Organisation")) {
                respond(exchange, 200, "<Response><Status>OK</Status><Organisations><Organisation><Name>"
                        + organisationName + "</Name></Organisation></Organisations></Response>");
            } else if (stored.containsKey(endpoint)) {
                respond(exchange, 200, stored.get(endpoint));
            } else {
                respond(exchange, 404, "The resource you're looking for cannot be found");
            }
        });
        server.start();
    }

    private static String formField(String form, String name) {
        for (String field : form.split("&")) {
            if (field.startsWith(name + "=")) return URLDecoder.decode(field.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new AccountingApiServer(Integer.parseInt(args[0]), args[1], args[2], args[3].toCharArray());
        System.out.println("Accounting API stand-in for organisation \"" + args[1] + "\" on port " + args[0]);
    }
}
