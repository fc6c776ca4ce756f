package com.belrobex.TFLOW;

/** Marker for a service that screens bind to; it declares no methods. */
public interface BindingRecord {
    /** Told when the cache state of the item with this key (its URI) changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState cacheState);
    }
}
