/*
 * Stand-in for the game's web server, built on the JDK's HTTP server: on 127.0.0.1 it serves the
 * files of a folder (resources.jar), the high-score table as /scores.dat (20 entries, three lines
 * each: name, score, country, highest first) and /savescore.php?name=&score=&country=, which sorts
 * the entry into the table and keeps the lowest out. The table is kept in the folder's scores.dat.
 * Usage: java -cp arcadia.jar host.WebServer [folder] [port]   (defaults: . and 80)
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class WebServer {
    private static final int ENTRIES = 20;
    private final File folder;
    private final File scoreFile;
    private final String[][] table = new String[ENTRIES][];
    private final HttpServer server;

    public WebServer(File folder, int port) throws IOException {
        this.folder = folder;
        scoreFile = new File(folder, "scores.dat");
        List<String> lines = scoreFile.exists() ? Files.readAllLines(scoreFile.toPath()) : List.of();
        for (int i = 0; i < ENTRIES; i++) {
            table[i] = 3 * i + 2 < lines.size()
                    ? new String[] {lines.get(3 * i), lines.get(3 * i + 1), lines.get(3 * i + 2)}
                    : new String[] {"-", "0", "-"};
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/scores.dat", exchange -> reply(exchange, 200, scoreText().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/savescore.php", this::saveScore);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new WebServer(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String scoreText() {
        StringBuilder text = new StringBuilder();
        for (String[] row : table) {
            text.append(row[0]).append('\n').append(row[1]).append('\n').append(row[2]).append('\n');
        }
        return text.toString();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) reply(exchange, 200, Files.readAllBytes(file.toPath()));
        else reply(exchange, 404, new byte[0]);
    }

    private void saveScore(HttpExchange exchange) throws IOException {
        String[] entry = {"", "0", ""};
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] part = pair.split("=", 2);
            String value = part.length > 1 ? URLDecoder.decode(part[1], StandardCharsets.UTF_8) : "";
            if (part[0].equals("name")) entry[0] = value;
            else if (part[0].equals("score")) entry[1] = value;
            else if (part[0].equals("country")) entry[2] = value;
        }
        synchronized (this) {
            int score = Integer.parseInt(entry[1]);
            int pos = 0;
            while (pos < ENTRIES && Integer.parseInt(table[pos][1]) >= score) pos++;
            if (pos < ENTRIES) {
                System.arraycopy(table, pos, table, pos + 1, ENTRIES - pos - 1);
                table[pos] = entry;
                Files.write(scoreFile.toPath(), scoreText().getBytes(StandardCharsets.UTF_8));
            }
        }
        reply(exchange, 200, "ok\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
