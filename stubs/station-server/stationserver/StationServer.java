/*
 * Station server stand-in: serves, on this machine, what the app reads from its servers - the
 * station feed (stations.xml), the more-apps feed (moreapps.xml), a thumbnail (thumb.png) and each
 * station's endless MP3 stream of silent frames, with ICY titles from stations.xml when the request
 * asks for them with "Icy-MetaData: 1".
 *
 * Run from the repository root: java stubs/station-server/stationserver/StationServer.java [port]
 * (the default port, 8765, is the one the app's XML_database_url strings name).
 */
package stationserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StationServer {

    static final int DEFAULT_PORT = 8765;
    static final int META_INTERVAL = 8192;
    static final File DATA = new File("stubs/station-server");

    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: a 417-byte frame whose side info and main
    // data are all zero decodes to silence.
    static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private static ServerSocket running;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station server on http://localhost:" + running.getLocalPort());
        Thread.currentThread().join();
    }

    /** Starts the server on the loopback address once per process; later calls do nothing. */
    public static synchronized void start(int port) throws Exception {
        if (running != null) {
            return;
        }
        String base = "http://localhost:" + port;
        final Map<String, byte[]> files = new HashMap<>();
        files.put("/stations.xml", read("stations.xml", base));
        files.put("/moreapps.xml", read("moreapps.xml", base));
        files.put("/thumb.png", Files.readAllBytes(new File(DATA, "thumb.png").toPath()));
        final Map<String, List<String>> titles = readTitles();

        running = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = running.accept();
                    Thread worker = new Thread(() -> serve(client, files, titles));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "station-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static byte[] read(String name, String base) throws IOException {
        String text = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
        return text.replace("{server}", base).getBytes(StandardCharsets.UTF_8);
    }

    // stream path -> its titles, in the order the feed gives them
    static Map<String, List<String>> readTitles() throws Exception {
        Map<String, List<String>> titles = new HashMap<>();
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(DATA, "stations.xml")).getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String url = item.getElementsByTagName("url").item(0).getTextContent();
            List<String> list = new ArrayList<>();
            NodeList nodes = item.getElementsByTagName("title");
            for (int j = 0; j < nodes.getLength(); j++) {
                list.add(nodes.item(j).getTextContent());
            }
            titles.put(url.substring(url.indexOf("/stream/")), list);
        }
        return titles;
    }

    static void serve(Socket client, Map<String, byte[]> files, Map<String, List<String>> titles) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String path = requestLine.split(" ")[1];
            boolean wantsTitles = false;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                wantsTitles |= header.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            if (files.containsKey(path)) {
                byte[] body = files.get(path);
                String type = path.endsWith(".png") ? "image/png" : "text/xml; charset=utf-8";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else if (titles.containsKey(path)) {
                stream(out, wantsTitles ? titles.get(path) : null);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    // Writes silent frames until the client closes; with titles, a metadata block follows every
    // META_INTERVAL bytes of audio, the titles in turn (an empty block when the station has none).
    static void stream(OutputStream out, List<String> titles) throws IOException {
        String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                + (titles != null ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        int frameOffset = 0;
        for (int block = 0; ; block++) {
            byte[] audio = new byte[titles != null ? META_INTERVAL : SILENT_FRAME.length];
            for (int i = 0; i < audio.length; i++) {
                audio[i] = SILENT_FRAME[frameOffset];
                frameOffset = (frameOffset + 1) % SILENT_FRAME.length;
            }
            out.write(audio);
            if (titles != null) {
                out.write(metadataBlock(titles.isEmpty() ? "" : titles.get(block % titles.size())));
            }
            out.flush();
        }
    }

    static byte[] metadataBlock(String title) {
        if (title.isEmpty()) {
            return new byte[1];
        }
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = (text.length + 15) / 16;
        byte[] block = new byte[1 + length * 16];
        block[0] = (byte) length;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
