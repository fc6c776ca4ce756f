/*
 * Tests two parsers: MetadataFetchTask.parse on status-page HTML, and TrackInfoTask.readTags on
 * ID3v2 byte streams that frame() and tag() build in memory.
 */
package com.belrobex.TFLOW;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**  The /7.html reader of MetadataFetchTask and the ID3v2 reader shared by the tag tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoParsingTest {
    /**
     * One task per test instance; these tests call only its parse method.
     */
    private final MetadataFetchTask task = new MetadataFetchTask(null);

    @Test
    public void readsStatusPageWithCommasInTitle() {
        // The title itself holds commas, so parse must take everything after the sixth comma as
        // the title and not split it further.
        TrackInfo2 info = task.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,9,50,7,128,Doe, John - Rain, Again</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Doe, John - Rain, Again", info.getSongTitle());
    }

    @Test
    public void rejectsMalformedStatusPage() {
        // Three rejected shapes: no comma fields at all, a non-numeric third field, and the fields
        // without any HTML around them; each gives null.
        assertNull(task.parse("<html><body>Not a status page</body></html>"));
        assertNull(task.parse("<html><body>3,1,x,50,7,128,Song</body></html>"));
        assertNull(task.parse("3,1,9,50,7,128,Song"));
        // An empty TrackInfo2 gives an empty title rather than null.
        assertEquals("", TrackInfo2.empty().getSongTitle());
    }

    @Test
    public void readsId3Tags() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", 0, "Sunrise".getBytes("ISO-8859-1"));
        // An APIC frame of 40 zero bytes sits between text frames, so the reader has to skip a
        // non-text frame by its size.
        frame(frames, "APIC", 0, new byte[40]);
        // Encoding 1 is UTF-16 with a byte-order mark, and encoding 3 is UTF-8; the UTF-8 artist
        // ends in a NUL that must not reach the result.
        frame(frames, "TALB", 1, "Morning Mix".getBytes(Charset.forName("UTF-16")));
        frame(frames, "TPE1", 3, "Dawn Trio\u00e9\0".getBytes("UTF-8"));
        // Only the year, "2021", is expected from this full date.
        frame(frames, "TDRC", 0, "2021-05-01".getBytes("ISO-8859-1"));
        assertArrayEquals(new String[]{"Sunrise", "Morning Mix", "Dawn Trio\u00e9", "2021"},
                TrackInfoTask.readTags(new ByteArrayInputStream(tag(4, frames.toByteArray()))));
    }

    @Test
    public void missingTagsAreNull() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", 0, "Only title".getBytes("ISO-8859-1"));
        assertArrayEquals(new String[]{"Only title", null, null, null},
                TrackInfoTask.readTags(new ByteArrayInputStream(tag(3, frames.toByteArray()))));
        // An MPEG audio frame header with no "ID3" prefix, so every slot of the result stays null.
        byte[] untagged = {(byte) 0xff, (byte) 0xfb, 0x10, (byte) 0xc4, 0, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(new String[4], TrackInfoTask.readTags(new ByteArrayInputStream(untagged)));
    }

    /** A text frame; sizes stay under 128, where v2.3 and v2.4 sizes are written alike. */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws Exception {
        out.write(id.getBytes("ISO-8859-1"));
        // Four size bytes with only the last one set, then two zero flag bytes and the encoding
        // byte; the size counts that encoding byte, so "Sunrise" (7 bytes) gives 8.
        out.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
        out.write(text);
    }

    /** The 10-byte tag header, the frames, then padding. */
    private static byte[] tag(int version, byte[] frames) {
        // The 20 extra bytes stay zero as padding after the frames; the size excludes the 10-byte
        // header.
        int size = frames.length + 20;
        byte[] tag = new byte[10 + size];
        // The size goes in as two 7-bit groups, which covers sizes up to 16383; for example, 200
        // is written as 0x01 and 0x48.
        System.arraycopy(new byte[]{'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)}, 0, tag, 0, 10);
        System.arraycopy(frames, 0, tag, 10, frames.length);
        return tag;
    }
}
