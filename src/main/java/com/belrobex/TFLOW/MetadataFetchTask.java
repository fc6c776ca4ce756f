package com.belrobex.TFLOW;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from the SHOUTcast-style /7.html page at the root of its server:
 * {@code <body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}.
 */
class MetadataFetchTask extends BaseHttpTask {

    MetadataFetchTask(BaseHttpTask.Listener listener) {
        super(listener);
    }

    /** scheme://host:port of the stream URL, then /7.html. */
    @Override
    protected URL getRequestUrl(String uri) throws IOException {
        URL stream = new URL(uri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /** The song title is the rest of the list, so it may hold commas. */
    @Override
    protected TrackInfo2 parse(String body) {
        String lower = body.toLowerCase(Locale.US);
        int open = lower.indexOf("<body");
        int start = lower.indexOf('>', open) + 1;
        int end = lower.indexOf("</body>", start);
        if (open < 0 || start <= 0 || end < 0) {
            return null;
        }
        String[] fields = body.substring(start, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
