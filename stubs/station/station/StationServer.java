/*
 * Stand-in for the station's server and the cover-art search service, run on this machine by the start and the
 * tests; not part of the app. One HTTP server on one port (8000 unless told) serves:
 *   /stream  audio bytes (silence); asked with "Icy-MetaData: 1", a metadata block after every METAINT bytes whose
 *            StreamTitle goes through the lines of playlist.txt in turn, a new one every few seconds;
 *   /search  ?term=...&limit=... as {"resultCount":n,"results":[{"artworkUrl30":...}]}, the entries of catalog.txt
 *            (artist|song|image) whose artist and song both stand in the term;
 *   /art/<size>/<image>  the catalog's placeholder images from art/, whatever the size token.
 * Run: java stubs/station/station/StationServer.java [port [seconds per title]]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

public class StationServer {
    static final int METAINT = 8192;
    static final Path DIR = Path.of("stubs/station");

    private final HttpServer server;
    private final List<String> playlist;
    private final List<String[]> catalog;
    private final long start = System.currentTimeMillis();
    private final long millisPerTitle;

    public StationServer(int port, long secondsPerTitle) throws IOException {
        playlist = Files.readAllLines(DIR.resolve("playlist.txt"));
        catalog = Files.readAllLines(DIR.resolve("catalog.txt")).stream().map(l -> l.split("\\|")).toList();
        millisPerTitle = secondsPerTitle * 1000;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/stream", this::stream);
        server.createContext("/search", this::search);
        server.createContext("/art/", this::art);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void stream(HttpExchange ex) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(new byte[METAINT]);
                if (icy) {
                    String title = playlist.get((int) ((System.currentTimeMillis() - start) / millisPerTitle % playlist.size()));
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                    block[0] = (byte) ((block.length - 1) / 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            ex.close();
        }
    }

    private void search(HttpExchange ex) throws IOException {
        String term = "";
        int limit = 50;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("term")) {
                term = value.toLowerCase();
            } else if (kv[0].equals("limit")) {
                limit = Integer.parseInt(value);
            }
        }
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (String[] entry : catalog) {
            if (count < limit && term.contains(entry[0].toLowerCase()) && term.contains(entry[1].toLowerCase())) {
                results.append(count++ == 0 ? "" : ",").append("{\"artworkUrl30\":\"http://localhost:")
                        .append(port()).append("/art/30x30/").append(entry[2]).append("\"}");
            }
        }
        send(ex, "application/json", ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void art(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path image = DIR.resolve("art").resolve(path.substring(path.lastIndexOf('/') + 1));
        if (Files.isRegularFile(image)) {
            send(ex, "image/png", Files.readAllBytes(image));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                args.length > 1 ? Long.parseLong(args[1]) : 10);
        System.out.println("station on http://localhost:" + station.port());
    }
}
