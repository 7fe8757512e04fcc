/*
 * Tests StreamMetadata against the local server's streams: the lagoon title splits into artist and
 * song, the savane title yields only a song, and the port stream and the image yield both as empty
 * strings, not null.
 */
package com.quaririx.radio.fm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.URL;

public class StreamMetadataTest extends RadioTestBase {

    static String[] read(String path) throws Exception {
        // Builds the reader for a path on the local station server and returns artist and song in
        // that order.
        StreamMetadata metadata = new StreamMetadata(new URL("http://localhost:8765" + path));
        return new String[] {metadata.getArtist(), metadata.getSong()};
    }

    @Test
    public void theIcyTitleSplitsIntoArtistAndSong() throws Exception {
        assertEquals("Ayo Kone|Morning Drive", String.join("|", read("/stream/lagoon")));
    }

    @Test
    public void titleWithoutSeparatorOrWithoutMetadata() throws Exception {
        assertEquals("|Harmattan Morning Show", String.join("|", read("/stream/savane")));
        assertEquals("|", String.join("|", read("/stream/port")));
        assertEquals("|", String.join("|", read("/thumb.png")));
    }
}
