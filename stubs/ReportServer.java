/*
 * Stand-in for the bug report server that ServicePleaseApplication's formUri names, which can't be
 * had here. It takes ACRA's form-encoded report POSTs on this machine, writes each report's fields
 * to standard output and answers 200.
 *
 * Start: java stubs/ReportServer.java [port]   (no port or 0: a free one; the first line names it)
 * Point the app at it with ACRA.getConfig().setFormUri("http://127.0.0.1:PORT/report").
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder report = new StringBuilder("Report received at " + exchange.getRequestURI() + "\n");
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                report.append(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)).append(": ")
                      .append(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "").append('\n');
            }
            System.out.print(report);
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
