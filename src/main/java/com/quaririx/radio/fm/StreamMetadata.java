package com.quaririx.radio.fm;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the ICY title a stream sends: the audio is asked for with "Icy-MetaData: 1", the
 * icy-metaint header tells how many audio bytes come before the metadata block, and the block
 * holds StreamTitle='Artist - Song';.
 */
public class StreamMetadata {

    private String artist = "";
    private String song = "";

    public StreamMetadata(URL streamUrl) throws IOException {
        URLConnection connection = streamUrl.openConnection();
        // Without this request header the server sends plain audio and no icy-metaint.
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        DataInputStream stream = new DataInputStream(connection.getInputStream());
        try {
            String metaInterval = connection.getHeaderField("icy-metaint");
            // With no icy-metaint header nothing is read, and artist and song stay "".
            if (metaInterval != null) {
                // This skips the audio that comes before the block. For example, "16000" reads and
                // drops 16000 bytes.
                stream.readFully(new byte[Integer.parseInt(metaInterval.trim())]);
                // The length byte counts 16-byte units: 2 gives 32 bytes, and 0 gives an empty
                // block and an empty title.
                byte[] metadata = new byte[stream.readUnsignedByte() * 16];
                stream.readFully(metadata);
                // ISO-8859-1 maps each byte to one char, so indexOf works on the raw block.
                splitTitle(readTitle(new String(metadata, "ISO-8859-1")));
            }
        } finally {
            stream.close();
        }
    }

    private static String readTitle(String metadata) {
        String start = "StreamTitle='";
        int from = metadata.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = metadata.indexOf("';", from);
        // When there is no closing "';", the rest of the block is kept. trim() also drops the NUL
        // padding, since it removes chars up to U+0020.
        return to < 0 ? metadata.substring(from).trim() : metadata.substring(from, to);
    }

    // A title without " - " is all song.
    private void splitTitle(String title) {
        int separator = title.indexOf(" - ");
        if (separator < 0) {
            song = title.trim();
        } else {
            artist = title.substring(0, separator).trim();
            // The split is at the first " - ". "Ayo Kone - Morning Drive" gives artist "Ayo Kone"
            // and song "Morning Drive".
            song = title.substring(separator + 3).trim();
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }
}
