package example.app.beacon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the settings server http://beacon.app.example/settings/, which can't be reached from here.
 * It serves a settings JSON file on this machine; Java's http.proxyHost/http.proxyPort send the app's
 * unchanged settings URL to it (the absolute request URI is matched by its path).
 * Run: java stubs/settings/example/app/beacon/SettingsServer.java [settings file] [port]
 */
public class SettingsServer {

    public static HttpServer start(final Path settingsFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/settings/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.readAllBytes(settingsFile);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path settingsFile = Paths.get(args.length > 0 ? args[0] : "stubs/settings/settings.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(settingsFile, port);
        System.out.println("Settings stand-in: serving " + settingsFile + " on port " + port);
    }
}
