package com.belrobex.TFLOW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page over HTTP and hands the result that the subclass parses from it to a
 * BaseHttpTask.Listener. Any failure (bad URL, IO or HTTP error, a body that does not parse)
 * arrives as TrackInfo2.empty().
 */
abstract class BaseHttpTask extends TrackInfoTask<String, TrackInfo2> {
    private static final int TIMEOUT_MS = 10000;
    /** SHOUTcast v1 answers /7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    /** Receives the stream status; never null. */
    interface Listener {
        void onComplete(TrackInfo2 info);
    }

    private final BaseHttpTask.Listener listener;

    protected BaseHttpTask(BaseHttpTask.Listener listener) {
        this.listener = listener;
    }

    /** The address to fetch for the given track uri. */
    protected abstract URL getRequestUrl(String uri) throws IOException;

    /** The result read from the page body, or null when the body is not the expected page. */
    protected abstract TrackInfo2 parse(String body);

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL url = getRequestUrl(uris[0]);
            if (!url.getProtocol().startsWith("http")) {
                return null;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        listener.onComplete(result != null ? result : TrackInfo2.empty());
    }
}
