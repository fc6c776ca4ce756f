/*
 * Turns one asset descriptor into four tag strings and hands them to the listener given at
 * construction. doInBackground reads and closes the descriptor, and onPostExecute passes the
 * array's first four entries on in order.
 */
package com.belrobex.TFLOW;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads title, album, artist and year from the ID3v2 tag of a bundled asset, then closes it. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is read.
        AssetFileDescriptor file = files[0];
        try {
            InputStream in = file.createInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // On a failed read the listener is still called, with four nulls.
            return new String[4];
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
