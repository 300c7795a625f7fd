// Stands in for the app's backend (https://backend.example/app/) and CDN (https://cdn.example/Data/):
// an HTTP server on 127.0.0.1 that serves the files of a folder at their paths under it, with their
// Content-Length, and 404 for a missing file. Repository reads its base URLs from the Prefs keys
// "backend.url" (<base>app/, for GENCATALOG.CSV and <code>.DAT) and "cdn.url" (<base>Data/, for
// <code>/<image or code.bin>). By hand: java stubs.BackendServer <folder> [port]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class BackendServer {

    /** Serves folder on 127.0.0.1 at port (0: any free port); stop it with stop(server). */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            System.out.println("BackendServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (found ? " 200 " + file.length() + " bytes" : " 404"));
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The server's base URL, such as http://127.0.0.1:8080/ */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void stop(HttpServer server) {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        String base = baseUrl(server);
        System.out.println("BackendServer serving " + args[0] + " at " + base
                + " (backend.url=" + base + "app/, cdn.url=" + base + "Data/)");
    }
}
