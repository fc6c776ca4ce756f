package com.belrobex.TFLOW;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The items of one cache index file, keyed by audio URI. Thread-safe: it is used from the main
 * thread, from the screens' sync tasks and from the loader, saver and updater threads. Every
 * change is reported to the status listener.
 */
public class AudioCacheMap {
    /**  Placeholder compared by identity; never made current, registered or changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**  The index that the screens select, registered by AudioCacheService. */
    static final String INDEX_FILE = "audio_cache.dat";
    /**  Index file format: "ACM1". */
    private static final int MAGIC = 0x41434D31;

    public volatile BindingRecord.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**  Reports the deletion of a file that an item no longer uses. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean result);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**  Returns a copy of the item, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        if ((key == null) || (state == null) || ((item != null) && (item.state == state))) { return; }
        item = obtain(key, item);
        item.state = state;
        changed(item);
    }

    public synchronized void setDownloaded(String key, boolean cached) {
        CacheItem item = items.get(key);
        if ((key == null) || ((item != null) && (item.cached == cached))) { return; }
        item = obtain(key, item);
        item.cached = cached;
        changed(item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if ((key == null) || ((item != null) && (item.progress == progress))) { return; }
        item = obtain(key, item);
        item.progress = progress;
        changed(item);
    }

    /**  Stores the file of an item. A different file that the item had before is deleted. */
    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = items.get(key);
            if ((key == null) || (path == null) || ((item != null) && path.equals(item.fileName))) { return; }
            item = obtain(key, item);
            oldPath = item.fileName;
            item.fileName = path;
            changed(item);
        }
        if ((oldPath.length() > 0) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onComplete(boolean result) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(key, oldPath, result);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Returns the file of the item with this key. Any other argument is taken as a stored file
     * path: an absolute one is returned as is, a relative one is resolved in getFolder(). Never null.
     */
    public synchronized String getPath(String keyOrFileName) {
        if ((keyOrFileName == null) || (keyOrFileName.length() == 0)) { return ""; }
        CacheItem item = items.get(keyOrFileName);
        if (item != null) { return item.fileName; }
        if (new File(keyOrFileName).isAbsolute()) { return keyOrFileName; }
        return new File(getFolder(), keyOrFileName).getPath();
    }

    /**  The directory for downloaded audio: external files if mounted, else internal files. */
    public static String getFolder() {
        Context context = DeviceState.context;
        if (context == null) { return ""; }
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "audio").getAbsolutePath();
    }

    /**  The same path for the same key: getFolder()/SHA-1 of the key, plus the URI's extension. */
    public String generatePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String ext = ((dot >= 0) && (segment.length() - dot <= 5)) ? segment.substring(dot) : "";
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new File(getFolder(), name + ext).getPath();
    }

    /**  Copies every item of other whose key is not here yet. */
    public void addIfNotDefined(AudioCacheMap other) {
        List<CacheItem> copies = other.snapshot();
        synchronized (this) {
            for (CacheItem item : copies) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**  Copies of all items. */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**  Reads an index file. An interrupted download is read back as QUEUED. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("Not an audio cache index");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            String state = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            map.items.put(item.key, item);
        }
        return map;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        List<CacheItem> copies = snapshot();
        out.writeInt(MAGIC);
        out.writeInt(copies.size());
        for (CacheItem item : copies) {
            out.writeUTF(item.key);
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    private CacheItem obtain(String key, CacheItem item) {
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        BindingRecord.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.key, item.state);
        }
    }
}
