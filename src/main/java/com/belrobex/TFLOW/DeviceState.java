package com.belrobex.TFLOW;

import android.content.Context;
import android.os.Environment;

/**  Storage checks for cached files. Also gives AudioCacheMap its Context. */
public final class DeviceState {
    static Context context;

    private DeviceState() {
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /**  The storage that holds AudioCacheMap.getFolder() can be read, so cached files count. */
    public static boolean isStorageReadable() {
        if (context == null) { return false; }
        if (AudioCacheMap.getFolder().startsWith(context.getFilesDir().getAbsolutePath())) { return true; }
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
