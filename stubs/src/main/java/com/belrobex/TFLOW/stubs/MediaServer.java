/*
 * Stand-in for the app's outside servers, for the start and the tests only:
 * - the remote track host: /audio/<name>.mp3, a few silent MP3 frames behind an ID3v2.3 tag, with Range;
 * - a live stream and its SHOUTcast-style status page: /stream (a short, bounded mp3 body) and /7.html;
 * - the podcast feed: /podcast.rss, an RSS 2.0 feed whose enclosures point at this server's /audio files.
 * JDK com.sun.net.httpserver only; binds localhost. Run: java com.belrobex.TFLOW.stubs.MediaServer [port]
 */
package com.belrobex.TFLOW.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer {
    private static final int DEFAULT_PORT = 8089;

    private static final Pattern AUDIO_PATH = Pattern.compile("/audio/([A-Za-z0-9_\\-]+)\\.mp3");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;

    private MediaServer(HttpServer server) {
        this.server = server;
    }

    public static MediaServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MediaServer media = new MediaServer(server);
        server.createContext("/", media::handle);
        server.start();
        return media;
    }

    public void stop() {
        server.stop(0);
    }

    private int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Media server stand-in at http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher audio = AUDIO_PATH.matcher(path);
            if (audio.matches()) {
                String name = audio.group(1);
                sendRanged(exchange, mp3(titleOf(name), 40));
            } else if (path.equals("/stream")) {
                send(exchange, 200, "audio/mpeg", mp3("Live Stand-in", 80));
            } else if (path.equals("/7.html")) {
                // The listener counts, bitrate and song here never change, unlike a SHOUTcast
                // server, whose 7.html reports its current listeners, stream status, bitrate and
                // the song now playing.
                send(exchange, 200, "text/html", ascii("<html><body>7,1,15,100,11,128,Stand-in Song by Stub Band</body></html>"));
            } else if (path.equals("/podcast.rss")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ascii("Not found"));
            }
        } finally {
            exchange.close();
        }
    }

    private String feed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stand-in Podcast</title>\n<link>http://localhost:" + getPort() + "/</link>\n"
                + "<description>Episodes served by the local media server.</description>\n"
                + "<itunes:author>Stub Host</itunes:author>\n");
        String[] days = {"Mon, 06 May 2024", "Mon, 13 May 2024", "Mon, 20 May 2024"};
        for (int i = 1; i <= 3; i++) {
            xml.append("<item>\n<title>Episode ").append(i).append("</title>\n")
                    .append("<description>Episode ").append(i).append(" of the stand-in podcast.</description>\n")
                    .append("<pubDate>").append(days[i - 1]).append(" 10:00:00 +0000</pubDate>\n")
                    .append("<enclosure url=\"http://localhost:").append(getPort()).append("/audio/episode").append(i)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"").append(mp3("Episode " + i, 40).length).append("\"/>\n")
                    .append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** "episode1" -> "Episode 1", "my_song-two" -> "My song two". */
    static String titleOf(String name) {
        String words = name.replace('_', ' ').replace('-', ' ').replaceAll("([A-Za-z])(\\d)", "$1 $2").trim();
        return words.isEmpty() ? "Untitled" : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** ID3v2.3 tag (TIT2, TPE1, TALB, TYER) followed by silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono). */
    static byte[] mp3(String title, int frames) {
        ByteArrayOutputStream tagFrames = new ByteArrayOutputStream();
        textFrame(tagFrames, "TIT2", title);
        textFrame(tagFrames, "TPE1", "Stub Artist");
        textFrame(tagFrames, "TALB", "Stand-in Album");
        textFrame(tagFrames, "TYER", "2024");
        int size = tagFrames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        out.write((size >> 21) & 0x7f);
        out.write((size >> 14) & 0x7f);
        out.write((size >> 7) & 0x7f);
        out.write(size & 0x7f);
        out.write(tagFrames.toByteArray(), 0, size);
        byte[] frame = new byte[144 * 32000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x10;
        frame[3] = (byte) 0xC4;
        for (int i = 0; i < frames; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = body.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(size >>> 24);
        out.write(size >>> 16 & 0xff);
        out.write(size >>> 8 & 0xff);
        out.write(size & 0xff);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(body, 0, body.length);
    }

    private static void sendRanged(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(exchange, 200, "audio/mpeg", body);
            return;
        }
        int total = body.length;
        int from;
        int to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, total - Integer.parseInt(m.group(2)));
            to = total - 1;
        } else {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Integer.parseInt(m.group(2)));
        }
        if (from >= total || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(body, from, part, 0, part.length);
        send(exchange, 206, "audio/mpeg", part);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
