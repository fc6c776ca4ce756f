package com.belrobex.TFLOW;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Common parent of the track-info tasks. The screens hold any of them in one field and only cancel
 * it. Each task calls its listener exactly once, from onPostExecute, and never after cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags of a file. An absent tag is null; an unreadable file gives four nulls. */
    interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year (in that order) from the ID3v2.3 or v2.4 tag at the
     * start of the stream. A stream without such a tag gives four nulls.
     */
    static String[] readTags(InputStream in) throws IOException {
        String[] tags = new String[4];
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return tags;
        }
        int remaining = syncsafe(header, 6);
        if ((header[5] & 0x40) != 0) {
            // Extended header: its size excludes the size field in v2.3 and includes it in v2.4.
            data.readFully(header, 0, 4);
            int extended = version == 4 ? syncsafe(header, 0) - 4 : data32(header, 0);
            if (extended < 0 || extended > remaining - 4) {
                return tags;
            }
            skip(data, extended);
            remaining -= extended + 4;
        }
        while (remaining >= 10) {
            data.readFully(header);
            remaining -= 10;
            if (header[0] == 0) {
                break; // padding
            }
            int size = version == 4 ? syncsafe(header, 4) : data32(header, 4);
            if (size < 0 || size > remaining) {
                break;
            }
            remaining -= size;
            int slot = frameSlot(new String(header, 0, 4, "ISO-8859-1"));
            if (slot < 0) {
                skip(data, size);
                continue;
            }
            byte[] body = new byte[size];
            data.readFully(body);
            String text = decodeText(body);
            // TDRC holds a date such as 2019-05-01; only the year is kept.
            tags[slot] = text != null && text.length() > 4 && slot == 3 ? text.substring(0, 4) : text;
        }
        return tags;
    }

    /** Slot in the result of a text frame id, or -1 for a frame that is not read. */
    private static int frameSlot(String frameId) {
        switch (frameId) {
            case "TIT2":
                return 0;
            case "TALB":
                return 1;
            case "TPE1":
                return 2;
            case "TYER":
            case "TDRC":
                return 3;
            default:
                return -1;
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int data32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** The first string of a text frame body (encoding byte, then text); null when empty. */
    private static String decodeText(byte[] body) {
        if (body.length < 2) {
            return null;
        }
        String charset = body[0] == 1 ? "UTF-16" : body[0] == 2 ? "UTF-16BE" : body[0] == 3 ? "UTF-8" : "ISO-8859-1";
        int unit = body[0] == 1 || body[0] == 2 ? 2 : 1;
        int end = body.length;
        for (int i = 1; i + unit <= body.length; i += unit) {
            if (body[i] == 0 && body[i + unit - 1] == 0) {
                end = i;
                break;
            }
        }
        String text = new String(body, 1, end - 1, Charset.forName(charset)).trim();
        return text.length() > 0 ? text : null;
    }
}
