/*
 * Holds AudioItems in display order, plus a current index and a separate play order that next()
 * and previous() follow under the shuffle and repeat modes. PlaylistExpander builds a Playlist
 * from parallel resource arrays, fetching each podcast RSS feed over HTTP and putting its episodes
 * in the feed's place. PlaylistLoader saves a Playlist as JSON in app-private storage and turns a
 * saved file back into one, checking the stored play order and current index. Both helpers report
 * progress through the shared LoaderState values, and both set the timestamp that a save and load
 * carry along.
 */
package com.belrobex.TFLOW;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An ordered track list. The display order (row index = track index) never changes; shuffle()
 * changes only the play order that next() and previous() follow.
 */
public class Playlist {

    /**
     * Under SHUFFLE, next() and previous() step through order; under SEQUENTIAL they step through
     * track indexes.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK affects only COMPLETED advances; ALL_TRACKS makes both directions wrap.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: built from the screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL steps ignore ONE_TRACK and wrap past the last track even with repeat off.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by isSamePlaylist; build() uses the name when no id is given.
     */
    public String id;
    /** The "AudioNNNNNN/playlist_…" key, which is also the asset folder. */
    public String name;
    public String title;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Resume offset in ms. */
    public int position;

    public String author;
    public String category;
    public String description;
    public String language;
    public String imageUrl;
    public String info;
    public String link;
    public String timeZone;
    public String timeFormat;
    public String dateFormat;
    public boolean adjacentOnNextPage;
    public String playlistDefaultLyricsURL;
    public String playlistDefaultPhotoURL;
    public String playlistDefaultWebsiteURL;
    public String playlistDefaultGroups;

    /**
     * Package-private so the builder and loader fill it directly; index i is both the shown row
     * and the track index.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order under SHUFFLE: order[k] is the track index played k-th. */
    int[] order = new int[0];
    /**
     * -1 means no current track, as after next() runs past the end with repeat off.
     */
    int currentIndex = -1;
    /** When the content was built or expanded, in ms; kept across saves. */
    long timestamp;

    /**
     * Package-private; the builders in this class fill in the fields.
     */
    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Only -1 or a valid index is taken; any other value leaves the current index as it was.
        if (i == -1 || isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        // The i >= 0 test keeps -1 from matching when nothing is current.
        return i >= 0 && i == currentIndex;
    }

    /** The cache key of a track. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public boolean isSamePlaylist(Playlist p) {
        // A playlist without an id is never the same as any other, itself included.
        return p != null && id != null && id.equals(p.id);
    }

    /** This object, or one with the same id, tracks, track order and current index. */
    public boolean contentEquals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        // Modes and play order are not compared, only tracks in display order and the current
        // index.
        if (!isSamePlaylist(p) || p.size() != size() || p.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist p) {
        if (p == this) {
            return true;
        }
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            // Compares the k-th played track of each list, so the same tracks under different
            // shuffles differ.
            if (!AudioItem.areSame(items.get(playIndex(k)), p.items.get(p.playIndex(k)))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the current track stays current. */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates over a fresh identity array: each position k swaps with a random j in 0..k,
        // so every permutation is equally likely. currentIndex is a track index and is not
        // touched, so the same track stays current while its place in play order moves.
        order = identity(size());
        for (int k = order.length - 1; k > 0; k--) {
            int j = random.nextInt(k + 1);
            int t = order[k];
            order[k] = order[j];
            order[j] = t;
        }
    }

    public int indexOf(AudioItem a) {
        for (int i = 0; i < size(); i++) {
            // The exact instance is searched first so it wins over an earlier equal track; only
            // then is isSameTrack used.
            if (items.get(i) == a) {
                return i;
            }
        }
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameTrack(a)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** One step back in play order; wraps to the last only under ALL_TRACKS. */
    public void previous() {
        if (size() == 0) {
            return;
        }
        // k is -1 when nothing is current or the current track is not in play order.
        int k = playPosition();
        if (k > 0) {
            currentIndex = playIndex(k - 1);
        } else if (k == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndex(size() - 1);
        } else {
            // Reached for k == 0 without ALL_TRACKS, which keeps the first played track, and for k
            // == -1, which starts there.
            currentIndex = playIndex(0);
        }
    }

    /**
     * One step on in play order. ONE_TRACK repeats the track unless the step is manual; at the end
     * the list wraps under ALL_TRACKS or for a manual step, and otherwise stops (-1).
     */
    public void next(AdvanceReason reason) {
        if (size() == 0) {
            return;
        }
        int k = playPosition();
        // Nothing current yet: start at the first played track whatever the reason or mode.
        if (k == -1) {
            currentIndex = playIndex(0);
        } else if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return;
        } else if (k + 1 < size()) {
            currentIndex = playIndex(k + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = playIndex(0);
        } else {
            // Example: three tracks, SEQUENTIAL, current 2, repeat OFF, COMPLETED: k = 2 and k + 1
            // = 3 is not below 3, so the index becomes -1; a MANUAL step would wrap to 0 instead.
            currentIndex = -1;
        }
    }

    private int playIndex(int k) {
        // When order does not hold exactly size() entries it is ignored and play follows track
        // order, so order[k] is only read with k in range.
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == size() ? order[k] : k;
    }

    private int playPosition() {
        // A linear search on each call, since no map from track index to play position is kept.
        for (int k = 0; k < size(); k++) {
            if (playIndex(k) == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    private static int[] identity(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        return a;
    }

    private static boolean isHttpUrl(String s) {
        // Only absolute http or https URLs count; asset paths and other schemes do not.
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /** True if some entry of the arrays is a feed on the network, which the manager expands. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than files; missing codes reach TrackType.fromCode as
            // null, together with the file entry.
            String code = i < types.length ? types[i] : null;
            // An entry counts only if its type is expandable and it is an http or https URL.
            if (TrackType.fromCode(code, files[i]).isExpandable() && isHttpUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Kept for the callers that call it before comparing lists; there is nothing to do. */
    public static void sync() {
    }

    /**
     * Builds a playlist from the parallel resource arrays. expand() replaces each podcast feed by
     * its episodes; it runs on the manager's worker thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        /**
         * Matches the first standalone run of four digits in an episode's pubDate, which is kept
         * as its year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;
        public int currentIndex = -1;
        public int position;
        public String title;
        public String author;
        public String category;
        public String description;
        public String language;
        public String imageUrl;
        public String info;
        public String link;
        public String timeZone;
        public String timeFormat;
        public String dateFormat;
        public boolean adjacentOnNextPage;
        public String defaultLyricsURL;
        public String defaultPhotoURL;
        public String defaultWebsiteURL;
        public String defaultGroups;

        private final String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Stays PENDING until expand() runs; loadTracks alone never changes it, so build() still
         * succeeds after loadTracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set by cancel() from another thread and polled between entries and between episodes;
         * volatile makes the write visible to the worker.
         */
        private volatile boolean cancelled;

        /**
         * id and name start null; build() takes the id from name, which may be set afterwards.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per array entry, as written; no network access. */
        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // One item per files entry; shorter title, description or type arrays give nulls
                // for the missing places, and longer ones are cut to the length of files.
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        /** Adds the entries, each podcast feed replaced by one FILE item per episode. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // A cancel stops the loop before the next entry; a feed fetch or parse already under
            // way still runs to its end.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = entry(files, titles, descriptions, types, i);
                if (!item.type.isExpandable()) {
                    items.add(item);
                    continue;
                }
                try {
                    // The episodes take the feed's place in list order.
                    addEpisodes(item.uri);
                } catch (Exception e) {
                    // An unreachable or unreadable feed adds nothing; the other entries stay.
                    Log.w("PlaylistExpander", "Feed not read: " + item.uri, e);
                }
            }
            // FAILED means nothing at all was added, as when every entry is a feed that could not
            // be read; a cancel wins even if items were added.
            state = cancelled ? PlaylistLoader.LoaderState.CANCELLED
                    : items.isEmpty() ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        /** The playlist, or null after a failed or cancelled expand. */
        public Playlist build() {
            // Items collected before a cancel are dropped with the rest.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist();
            // With no id the name doubles as id, and that is the value isSamePlaylist compares.
            p.id = id != null ? id : name;
            p.name = name;
            p.folder = name;
            p.title = title;
            if (source != null) {
                p.source = source;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            p.activityClassName = activityClassName;
            // Takes the screen class from the part of name before the first slash, e.g.
            // Audio534055/playlist_a gives com.belrobex.TFLOW.Audio534055; a slash at position 0
            // gives nothing.
            if (p.activityClassName == null && name != null && name.indexOf('/') > 0) {
                p.activityClassName = "com.belrobex.TFLOW." + name.substring(0, name.indexOf('/'));
            }
            p.position = position;
            p.author = author;
            p.category = category;
            p.description = description;
            p.language = language;
            p.imageUrl = imageUrl;
            p.info = info;
            p.link = link;
            p.timeZone = timeZone;
            p.timeFormat = timeFormat;
            p.dateFormat = dateFormat;
            p.adjacentOnNextPage = adjacentOnNextPage;
            p.playlistDefaultLyricsURL = defaultLyricsURL;
            p.playlistDefaultPhotoURL = defaultPhotoURL;
            p.playlistDefaultWebsiteURL = defaultWebsiteURL;
            p.playlistDefaultGroups = defaultGroups;
            p.items.addAll(items);
            // order always gets size() entries; under SHUFFLE it is then replaced by a random
            // permutation.
            p.order = identity(p.size());
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            // Set after the items are added, since setCurrentIndex rejects indexes not below
            // size(); an out-of-range value leaves -1.
            p.setCurrentIndex(currentIndex);
            // Marks the content as built now; write() keeps this value instead of stamping its
            // own.
            p.timestamp = System.currentTimeMillis();
            return p;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Pairs the i-th entries of the parallel arrays; a missing title, description or type
         * becomes null.
         */
        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            String title = i < titles.length ? titles[i] : null;
            String description = i < descriptions.length ? descriptions[i] : null;
            String code = i < types.length ? types[i] : null;
            return new AudioItem(files[i], title, description, TrackType.fromCode(code, files[i]));
        }

        private void addEpisodes(String feedUrl) throws Exception {
            // The timeouts bound how long one unreachable feed can hold up expand().
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            try {
                // getInputStream throws for an HTTP error status, so such a feed adds nothing.
                InputStream in = connection.getInputStream();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references stay unexpanded and every external entity or DTD resolves to
                // empty input, so parsing reads nothing beyond the response body.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document document = builder.parse(in);
                // Only the first channel gives the album and artist; a feed without one leaves
                // both null, since child() accepts a null parent.
                Element channel = (Element) document.getElementsByTagName("channel").item(0);
                String album = childText(channel, "title");
                // The factory is not namespace-aware, so tags match as written, prefix included;
                // itunes:author is preferred over plain author.
                String artist = childText(channel, "itunes:author");
                if (artist == null) {
                    artist = childText(channel, "author");
                }
                // Items are taken from the whole document, not only from the first channel.
                NodeList episodes = document.getElementsByTagName("item");
                // A cancel stops before the next episode; episodes already added stay in items.
                for (int i = 0; i < episodes.getLength() && !cancelled; i++) {
                    Element episode = (Element) episodes.item(i);
                    Element enclosure = child(episode, "enclosure");
                    // Episodes without an enclosure, or whose enclosure URL is not http or https,
                    // are skipped.
                    if (enclosure == null || !isHttpUrl(enclosure.getAttribute("url"))) {
                        continue;
                    }
                    AudioItem item = new AudioItem(enclosure.getAttribute("url"), childText(episode, "title"),
                            childText(episode, "description"), TrackType.FILE);
                    item.artist = artist;
                    item.album = album;
                    String date = childText(episode, "pubDate");
                    Matcher year = YEAR.matcher(date == null ? "" : date);
                    // A missing pubDate, or one without a four-digit number, leaves year null.
                    item.year = year.find() ? year.group(1) : null;
                    items.add(item);
                }
            } finally {
                // The connection is closed whether parsing succeeds or throws; the exception still
                // reaches expand(), which logs it.
                connection.disconnect();
            }
        }

        private static Element child(Element parent, String tag) {
            if (parent == null) {
                return null;
            }
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Only direct children count, so a same-named element deeper in the tree is not
                // picked up.
                if (n instanceof Element && tag.equals(n.getNodeName())) {
                    return (Element) n;
                }
            }
            return null;
        }

        private static String childText(Element parent, String tag) {
            Element e = child(parent, tag);
            // Text of all descendants, trimmed; an element that is present but empty gives an
            // empty string, not null.
            return e == null ? null : e.getTextContent().trim();
        }
    }

    /**
     * Reads and writes the saved playlist file, a JSON document in the app's private files:
     * {"format":1, "timestamp":…, "playlist":{…}}. A failed read or write throws.
     */
    public static class PlaylistLoader {

        /**
         * Shared by PlaylistExpander and PlaylistLoader; within PlaylistLoader only the main
         * thread sets CANCELLED, as its comment states.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written to CANCELLED from the main thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The content time of the loaded file, valid after load. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The playlist object of the last successful load; null until then.
         */
        private JSONObject document;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException and
         * malformed content an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does not touch the file and leaves document
            // null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read returns without parsing and without an exception; the
                // state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp reads as 0.
                timestamp = root.optLong("timestamp");
                // getJSONObject throws when playlist is missing or not an object, which ends as an
                // IOException below.
                document = root.getJSONObject("playlist");
                // Only RUNNING moves to FINISHED, so a cancel set from the main thread during
                // parsing is kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so callers handle a single exception type; the state is
                // FAILED in both catch branches.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of the loaded file, or null if none was loaded. */
        public Playlist toPlaylist(Context context) {
            JSONObject o = document;
            if (o == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.name = text(o, "name");
            p.title = text(o, "title");
            p.folder = text(o, "folder");
            // Enum fields fall back to their defaults when absent or unknown.
            p.source = parse(PlaylistSource.class, text(o, "source"), PlaylistSource.AUTOMATIC);
            p.shuffleMode = parse(ShuffleMode.class, text(o, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = parse(RepeatMode.class, text(o, "repeatMode"), RepeatMode.OFF);
            p.activityClassName = text(o, "activityClassName");
            // A missing position reads as 0.
            p.position = o.optInt("position");
            JSONObject meta = o.optJSONObject("meta");
            if (meta != null) {
                p.author = text(meta, "author");
                p.category = text(meta, "category");
                p.description = text(meta, "description");
                p.language = text(meta, "language");
                p.imageUrl = text(meta, "imageUrl");
                p.info = text(meta, "info");
                p.link = text(meta, "link");
                p.timeZone = text(meta, "timeZone");
                p.timeFormat = text(meta, "timeFormat");
                p.dateFormat = text(meta, "dateFormat");
                p.adjacentOnNextPage = meta.optBoolean("adjacentOnNextPage");
                p.playlistDefaultLyricsURL = text(meta, "playlistDefaultLyricsURL");
                p.playlistDefaultPhotoURL = text(meta, "playlistDefaultPhotoURL");
                p.playlistDefaultWebsiteURL = text(meta, "playlistDefaultWebsiteURL");
                p.playlistDefaultGroups = text(meta, "playlistDefaultGroups");
            }
            JSONArray items = o.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject j = items.optJSONObject(i);
                // Entries that are not objects or lack a uri are dropped; the saved order then no
                // longer has size() entries and track order is used.
                if (j == null || text(j, "uri") == null) {
                    continue;
                }
                AudioItem item = new AudioItem(text(j, "uri"), text(j, "title"), text(j, "description"),
                        TrackType.fromCode(text(j, "type"), text(j, "uri")));
                item.artist = text(j, "artist");
                item.album = text(j, "album");
                item.year = text(j, "year");
                item.genre = text(j, "genre");
                item.language = text(j, "language");
                item.country = text(j, "country");
                item.quality = text(j, "quality");
                p.items.add(item);
            }
            p.order = identity(p.size());
            JSONArray order = o.optJSONArray("order");
            // Example: three tracks with saved order [2, 0, 1] sort to [0, 1, 2], equal to the
            // identity, and are taken; [0, 0, 2], or an entry read as -1, is rejected and track
            // order stays.
            if (order != null && order.length() == p.size()) {
                int[] read = new int[p.size()];
                for (int k = 0; k < read.length; k++) {
                    read[k] = order.optInt(k, -1);
                }
                int[] sorted = read.clone();
                Arrays.sort(sorted);
                // Only a permutation of the track indexes is a valid play order.
                if (Arrays.equals(sorted, p.order)) {
                    p.order = read;
                }
            }
            // Applied after the items are filled so the saved index is checked against the real
            // size; one out of range leaves -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            // Taken from the file's top level, not from the playlist object.
            p.timestamp = timestamp;
            return p;
        }

        /** Writes the playlist to the named file. */
        public void write(Context context, String filename) throws IOException {
            // write() does not check for a cancel and replaces any earlier state with RUNNING.
            state = LoaderState.RUNNING;
            try {
                // A playlist with no timestamp is stamped now, which changes the passed playlist
                // itself; an existing stamp is kept.
                if (playlist.timestamp == 0) {
                    playlist.timestamp = System.currentTimeMillis();
                }
                JSONObject root = new JSONObject();
                root.put("format", 1);
                root.put("timestamp", playlist.timestamp);
                root.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any file of that name; the file is opened only after the
                // whole JSON is built, so a JSON error leaves the old file in place.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // JSONObject.put removes the key for a null value, so null fields are left out and
            // text() reads them back as null.
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("title", p.title);
            o.put("folder", p.folder);
            o.put("source", p.source.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("activityClassName", p.activityClassName);
            // currentIndex and order are saved as track indexes; toPlaylist checks both on the way
            // back.
            o.put("currentIndex", p.currentIndex);
            o.put("position", p.position);
            JSONArray order = new JSONArray();
            for (int k = 0; k < p.order.length; k++) {
                order.put(p.order[k]);
            }
            o.put("order", order);
            JSONObject meta = new JSONObject();
            meta.put("author", p.author);
            meta.put("category", p.category);
            meta.put("description", p.description);
            meta.put("language", p.language);
            meta.put("imageUrl", p.imageUrl);
            meta.put("info", p.info);
            meta.put("link", p.link);
            meta.put("timeZone", p.timeZone);
            meta.put("timeFormat", p.timeFormat);
            meta.put("dateFormat", p.dateFormat);
            meta.put("adjacentOnNextPage", p.adjacentOnNextPage);
            meta.put("playlistDefaultLyricsURL", p.playlistDefaultLyricsURL);
            meta.put("playlistDefaultPhotoURL", p.playlistDefaultPhotoURL);
            meta.put("playlistDefaultWebsiteURL", p.playlistDefaultWebsiteURL);
            meta.put("playlistDefaultGroups", p.playlistDefaultGroups);
            o.put("meta", meta);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject j = new JSONObject();
                j.put("uri", item.uri);
                j.put("title", item.title);
                j.put("description", item.description);
                // The type is saved by enum name and read back through TrackType.fromCode together
                // with the uri.
                j.put("type", item.type.name());
                j.put("artist", item.artist);
                j.put("album", item.album);
                j.put("year", item.year);
                j.put("genre", item.genre);
                j.put("language", item.language);
                j.put("country", item.country);
                j.put("quality", item.quality);
                items.put(j);
            }
            o.put("items", items);
            return o;
        }

        private static String text(JSONObject o, String key) {
            // A missing key and a JSON null both give null; any other value comes back as its
            // string form, so a number becomes text.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
            try {
                // A null or unknown name gives the fallback, so a file with other enum names still
                // loads.
                return name == null ? fallback : Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
