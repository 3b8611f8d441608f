/*
 * Stand-in for the Shoutcast-style internet radio server that the station lists in
 * res/values/stations.xml point at (no such server can be had here). Not part of the app: this
 * folder is a test source root. Like a Shoutcast v1 server, each station listens on its own port
 * (station 1 on the base port, default 8226, station 2 on the next) and serves:
 *   /  and /stream   the station's stream: its one-second tone, looped in real time while the listener stays
 *   /7.html          "current,status,peak,max,unique,bitrate,songtitle" of that station, kept from its live connections
 *   /listen.pls      the .pls playlist of all stations
 *   /recordings/NAME the recorded shows, whole files
 * Start (from the project root; the audio is read from stubs/streamserver/audio):
 *   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StreamServer
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    public static final int DEFAULT_PORT = 8226;
    static final int MAX_LISTENERS = 32;
    /** name, tone file, song title */
    private static final String[][] STATIONS = {
            {"Tone FM", "station1.ogg", "A 440 Hz tone"},
            {"Tone Two", "station2.ogg", "A 660 Hz tone"},
    };

    private final File audioDir;
    private final List<Station> stations = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stream-server");
        thread.setDaemon(true);
        return thread;
    });

    private final class Station {
        final String name;
        final String songTitle;
        final byte[] tone;
        final HttpServer server;
        /** Addresses of the listeners connected now, one entry a connection. */
        final List<String> listeners = new ArrayList<>();
        int peak;

        Station(String[] config, int port) throws IOException {
            name = config[0];
            songTitle = config[2];
            tone = Files.readAllBytes(new File(audioDir, config[1]).toPath());
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::stream);
            server.createContext("/7.html", this::statistics);
            server.createContext("/listen.pls", StreamServer.this::playlist);
            server.createContext("/recordings/", StreamServer.this::recording);
            server.setExecutor(executor);
        }

        int port() {
            return server.getAddress().getPort();
        }

        /** The tone is one second long, so its size gives the bitrate. */
        int bitrate() {
            return Math.round(tone.length * 8 / 1000f);
        }

        private void stream(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/") && !path.equals("/stream")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                if (listeners.size() >= MAX_LISTENERS) {
                    send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                listeners.add(address);
                peak = Math.max(peak, listeners.size());
            }
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.getResponseHeaders().set("icy-name", name);
                exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
                // Sends an HTTP 200 status line; the servers this imitates answer a stream request
                // with ICY 200 OK.
                exchange.sendResponseHeaders(200, 0);
                // A quarter of the tone every quarter second, until the listener goes away.
                int quarter = (tone.length + 3) / 4;
                for (int offset = 0; ; offset = (offset + quarter) % (quarter * 4)) {
                    out.write(tone, offset, Math.min(quarter, tone.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (IOException | InterruptedException gone) {
                // the listener disconnected, or the server stops
            } finally {
                synchronized (this) {
                    listeners.remove(address);
                }
                exchange.close();
            }
        }

        private void statistics(HttpExchange exchange) throws IOException {
            String body;
            synchronized (this) {
                // The status field is always 1 here; the server imitated reports 0 when no source
                // is connected.
                body = listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size()
                        + "," + bitrate() + "," + songTitle;
            }
            send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private StreamServer(File audioDir) {
        this.audioDir = audioDir;
    }

    /** Starts every station, station i on basePort + i; a base port of 0 gives each a free port. */
    public static StreamServer start(int basePort) throws IOException {
        StreamServer streamServer = new StreamServer(new File("stubs/streamserver/audio"));
        for (int i = 0; i < STATIONS.length; i++) {
            streamServer.stations.add(streamServer.new Station(STATIONS[i], basePort == 0 ? 0 : basePort + i));
        }
        for (Station station : streamServer.stations) {
            station.server.start();
        }
        return streamServer;
    }

    /** The port of station 1, 2, ... */
    public int port(int station) {
        return stations.get(station - 1).port();
    }

    public String streamUrl(int station) {
        return "http://127.0.0.1:" + port(station) + "/stream";
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port(1) + path;
    }

    public void stop() {
        for (Station station : stations) {
            station.server.stop(0);
        }
        executor.shutdownNow();
    }

    private void playlist(HttpExchange exchange) throws IOException {
        StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=" + stations.size() + "\n");
        for (int i = 1; i <= stations.size(); i++) {
            pls.append("File").append(i).append('=').append(streamUrl(i)).append('\n')
                    .append("Title").append(i).append('=').append(stations.get(i - 1).name).append('\n')
                    .append("Length").append(i).append("=-1\n");
        }
        pls.append("Version=2\n");
        send(exchange, 200, "audio/x-scpls", pls.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void recording(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/recordings/".length());
        File file = new File(new File(audioDir, "recordings"), name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/ogg", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StreamServer server = start(DEFAULT_PORT);
        for (int i = 1; i <= server.stations.size(); i++) {
            System.out.println("Station " + i + " (" + server.stations.get(i - 1).name + "): " + server.streamUrl(i)
                    + "  statistics: http://127.0.0.1:" + server.port(i) + "/7.html");
        }
        System.out.println("Playlist: " + server.url("/listen.pls") + "  recordings: " + server.url("/recordings/"));
        Thread.currentThread().join();
    }
}
