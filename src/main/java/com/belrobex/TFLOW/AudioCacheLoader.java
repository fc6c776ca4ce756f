package com.belrobex.TFLOW;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads cache index files one at a time, in the order requested, and registers each map with
 * AudioCacheService before it broadcasts LOADED. In merge mode a file that cannot be read counts
 * as not found, so it is flagged once and not retried.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.belrobex.TFLOW.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        boolean merge = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            if (map != null) {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException e) {
            result = merge ? "FILE_NOT_FOUND" : "ERROR";
        }
        Intent broadcast = new Intent("com.belrobex.TFLOW.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**  Reads an index file from the app's files directory; null when there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
