package com.fentera.newdidikempot2019;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a replacement for the remote file host and the SHOUTcast-style
 * stream server that the playlists name and that cannot be had here. It listens on localhost
 * (port 8765 unless another is given) and serves:
 * <pre>
 * GET /audio/NAME.wav  a short silent WAV file (audio/wav) for any NAME
 * GET /stream          a live MP3 stream of silence (audio/mpeg), paced in real time, that ends
 *                      after STREAM_SECONDS; at most MAX_LISTENERS clients at once (503 beyond)
 * GET /7.html          SHOUTcast-style statistics of /stream:
 *                      &lt;html&gt;&lt;body&gt;CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;
 *                      CURRENT = clients connected to /stream now, PEAK = most at once since start,
 *                      UNIQUE = distinct client addresses among those now connected;
 *                      without statistics it answers 404 with an HTML page, as a server that
 *                      has no such page does
 * GET /error.html      an HTML page (text/html), a source of the wrong MIME type
 * </pre>
 * Start: {@code java stubs/com/fentera/newdidikempot2019/StandInStreamServer.java [port]}
 * Tests: {@code new StandInStreamServer(port, statistics).start()} ... {@code stop()}.
 */
public final class StandInStreamServer {
    public static final int DEFAULT_PORT = 8765;
    /** Length of one /stream response; the stream then ends by itself. */
    public static final int STREAM_SECONDS = 60;
    public static final int MAX_LISTENERS = 32;
    /** The stream's source is the server itself, so it is online whenever the page is served. */
    private static final int STREAM_STATUS_ONLINE = 1;
    public static final String SONG_TITLE = "Silence, stand-in stream";

    // MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono, no padding: 144 * 128000 / 44100 bytes a
    // frame of 1152 samples. Zero side info and main data decode as silence.
    private static final int BITRATE_KBPS = 128;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final byte[] FRAME = new byte[144 * BITRATE_KBPS * 1000 / SAMPLE_RATE];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }
    private static final int WAV_SECONDS = 2;
    private static final int WAV_RATE = 8000;

    private final int port;
    private final boolean statistics;
    /** The address of each client connected to /stream now, once per connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param port        Port on localhost.
     * @param statistics  Whether /7.html gives the statistics; false stands in for a stream
     *                    server without them.
     */
    public StandInStreamServer(int port, boolean statistics) {
        this.port = port;
        this.statistics = statistics;
    }

    public StandInStreamServer(int port) {
        this(port, true);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        // Each stream client holds a thread for as long as it listens.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html") && statistics) {
            send(exchange, 200, "text/html", statisticsPage().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/error.html")) {
            send(exchange, 200, "text/html", page("Error", "This is not audio."));
        } else if (path.matches("/audio/[^/]+\\.wav")) {
            send(exchange, 200, "audio/wav", silentWav());
        } else {
            send(exchange, 404, "text/html", page("404 Not Found", "No such page here."));
        }
    }

    private synchronized String statisticsPage() {
        int unique = new HashSet<>(listeners).size();
        return "<html><body>" + listeners.size() + "," + STREAM_STATUS_ONLINE + ","
                + peakListeners + "," + MAX_LISTENERS + "," + unique + "," + BITRATE_KBPS + ","
                + SONG_TITLE + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", page("503 Service Unavailable", "Server full."));
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // Any Icy-MetaData request header is ignored: a SHOUTcast server asked for metadata
            // adds an icy-metaint header and interleaves song titles in the audio, while this stub
            // sends only icy-br and plain frames.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            // This stub answers with a plain HTTP 200 status line, whereas a SHOUTcast v1 server
            // begins its stream reply with an ICY 200 OK line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long frames = (long) STREAM_SECONDS * SAMPLE_RATE / SAMPLES_PER_FRAME;
            long start = System.nanoTime();
            // One second is sent at once for the player's buffer, the rest as it falls due.
            long lead = SAMPLE_RATE / SAMPLES_PER_FRAME;
            for (long sent = 0; sent < frames; ) {
                long due = lead + (System.nanoTime() - start) / 1000000L * SAMPLE_RATE
                        / (1000L * SAMPLES_PER_FRAME);
                if (sent < due) {
                    out.write(FRAME);
                    sent++;
                } else {
                    out.flush();
                    Thread.sleep(20);
                }
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private static byte[] silentWav() {
        int dataBytes = WAV_SECONDS * WAV_RATE * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        // PCM, mono, rate, byte rate, block align, 16 bits a sample.
        wav.putShort((short) 1).putShort((short) 1).putInt(WAV_RATE).putInt(WAV_RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return wav.array();
    }

    private static byte[] page(String title, String text) {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StandInStreamServer(port).start();
        System.out.println("Stand-in stream server on http://localhost:" + port + "/");
    }
}
