package com.belrobex.TFLOW;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads title, album, artist and year from the ID3v2 tag at the start of a file given by URL
 * (http, https, file) or by path. Only the tag is read, not the whole file.
 */
class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private static final int TIMEOUT_MS = 10000;
    private final TrackInfoTask.Listener listener;

    RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            InputStream in = open(uris[0]);
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new String[4];
        }
    }

    private static InputStream open(String uri) throws IOException {
        if (!uri.contains("://")) {
            return new FileInputStream(uri);
        }
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
