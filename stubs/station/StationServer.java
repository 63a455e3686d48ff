/*
 * Stand-in for the radio stations' server, which this machine cannot reach. It serves, on localhost,
 * for any station number N (the app's stations are 258178 to 258185):
 *   /N/stream1, /N/stream2   a live stream: endless MPEG audio frames of silence, audio/mpeg
 *   /N/listen.pls            a .pls playlist naming those two streams
 *   /N/listen.m3u            an .m3u playlist naming them
 *   /N/sample.mp3            a small downloadable audio file with ID3 title and artist tags
 *   /7.html                  the SHOUTcast v1 status line of the server's live streams:
 *                            current,status,peak,max,unique,bitrate,song title
 * Start it with: java stubs/station/StationServer.java [port]   (port 8000 by default).
 * Tests start it in-process with StationServer.start(port).
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {

    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 128;
    /** One MPEG-1 Layer III frame at 128 kbit/s and 44.1 kHz is 417 bytes and lasts 26 ms. */
    static final int FRAME_BYTES = 417;

    private static final Pattern STATION_PATH = Pattern.compile("/(\\d+)/(stream[12]|listen\\.pls|listen\\.m3u|sample\\.mp3)");

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private String songTitle = "";

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
    }

    public static StationServer start(int port) throws IOException {
        StationServer s = new StationServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        start(port);
        System.out.println("Station server on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = STATION_PATH.matcher(path);
        try {
            if ("/7.html".equals(path)) {
                String line;
                synchronized (this) {
                    // In this stub, the second field is 1 only while some listener is connected,
                    // and the song title is the name of the last stream a listener opened. A
                    // SHOUTcast v1 server instead reports in these fields whether a source is
                    // connected and the title that the source sends.
                    line = currentListeners + "," + (currentListeners > 0 ? 1 : 0) + "," + peakListeners + ","
                            + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
                }
                send(exchange, "text/html", "<html><body>" + line + "</body></html>");
            } else if (!m.matches()) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            } else {
                String station = m.group(1);
                String base = "http://localhost:" + port() + "/" + station + "/";
                switch (m.group(2)) {
                    case "listen.pls":
                        send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                                + "File1=" + base + "stream1\nTitle1=Station " + station + " (128k)\nLength1=-1\n"
                                + "File2=" + base + "stream2\nTitle2=Station " + station + " (backup)\nLength2=-1\nVersion=2\n");
                        break;
                    case "listen.m3u":
                        send(exchange, "audio/x-mpegurl", "#EXTM3U\n"
                                + "#EXTINF:-1,Station " + station + " (128k)\n" + base + "stream1\n"
                                + "#EXTINF:-1,Station " + station + " (backup)\n" + base + "stream2\n");
                        break;
                    case "sample.mp3":
                        byte[] file = sampleFile("Sample of station " + station, "Station " + station);
                        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                        exchange.sendResponseHeaders(200, file.length);
                        exchange.getResponseBody().write(file);
                        break;
                    default:
                        stream(exchange, "Station " + station + " - " + m.group(2));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends silent frames at about the stream's bitrate until the listener goes away. */
    private void stream(HttpExchange exchange, String title) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
            songTitle = title;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = frame();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frame);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** A frame header (sync, MPEG-1 Layer III, no CRC, 128 kbit/s, 44.1 kHz, stereo) with an empty body: silence. */
    static byte[] frame() {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x04;
        return frame;
    }

    /** An ID3v2.3 tag with title and artist, then about two seconds of silent frames. */
    static byte[] sampleFile(String title, String artist) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        byte[] frame = frame();
        for (int i = 0; i < 80; i++) {
            file.write(frame, 0, frame.length);
        }
        return file.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
        out.write(value, 0, value.length);
    }
}
