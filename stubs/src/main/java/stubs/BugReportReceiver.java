package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the company's bug-report server. It takes the form that problem reports POST
 * (email, phone, problemReport, pluginName, pluginVersion, systemEnvironment, orderId,
 * licenseInfo, log), keeps each report and writes it as report-N.txt into its folder, and
 * answers 200.
 *
 * <p>Usage: BugReportReceiver [port [folder]]; it prints its address, which the plug-in process
 * takes as -Dcom.nortetix.bugreport.url=ADDRESS.
 */
public class BugReportReceiver {
    private final HttpServer server;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    public BugReportReceiver(int port, File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/BugReporter/Plugin", exchange -> {
            Map<String, String> report = new LinkedHashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = field.indexOf('=');
                if (eq > 0) report.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
            reports.add(report);
            StringBuilder text = new StringBuilder();
            report.forEach((name, value) -> text.append(name).append(": ").append(value).append('\n'));
            Files.writeString(new File(folder, "report-" + reports.size() + ".txt").toPath(), text);
            System.out.println("Report " + reports.size() + " from " + report.get("email") + " about " + report.get("pluginName"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/BugReporter/Plugin";
    }

    /** The reports received so far, each as its form fields. */
    public List<Map<String, String>> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BugReportReceiver receiver = new BugReportReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "bugreports"));
        System.out.println("Bug-report receiver at " + receiver.getAddress());
    }
}
