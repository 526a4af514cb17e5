/*
 * Stand-in for the podcast's web host, which can't be reached from here: a small HTTP server
 * (JDK com.sun.net.httpserver) serving the files of a folder (stubs/podcasthost/www: the RSS
 * feed and its episodes' audio), with a content type by file extension. The app keeps its feed
 * URL; a run points the JVM's http.proxyHost and http.proxyPort at this server, which answers
 * any host name from that folder by the request's path.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PodcastHost implements HttpHandler {
    public static final String FOLDER = "stubs/podcasthost/www";

    private final File folder;

    private PodcastHost(File folder) {
        this.folder = folder;
    }

    /** Starts serving FOLDER on 127.0.0.1 and the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PodcastHost(new File(FOLDER).getAbsoluteFile()));
        server.start();
        return server;
    }

    /** Starts the server and points this JVM's HTTP proxy at it. */
    public static HttpServer startAsProxy() throws IOException {
        HttpServer server = start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + FOLDER + " on port " + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
