/*
 * Binds a Playlist's AudioItems to RecyclerView rows inflated from a layout the caller passes in,
 * and redraws every row when the offline cache broadcasts a status change or a load. The playlist
 * reference is shared state: the count, binding and menu building all read it, and setPlaylist
 * replaces it without notifying, so the caller must trigger a redraw. The cache receiver is
 * registered while the adapter is attached to a RecyclerView and unregistered on detach. Taps and
 * context menu requests read the holder's adapter position when they fire and pass it on to the
 * screen's listeners.
 */
package com.belrobex.TFLOW;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title (the uri when untitled) and description; the current track
 * is shown in bold with its player state. A tap and a long press (context menu) go to the screen,
 * with the row index, which is also the track index. A downloadable track's row shows its offline
 * cache state, and its context menu offers the cache actions (groups 11-19) that apply to that state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called last while a row's menu is built, on the same menu that any cache actions were
     * already added to.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row, so it must contain the three ids that ViewHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null behaves as an empty list, with a count of 0 and a null item
     * for every row.
     */
    private Playlist playlist;

    /** Redraws the rows when the offline cache's index is loaded or one of its items changes state. */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinds every row, so each row looks up its cache entry again; the intent's contents
            // are not read.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Only swaps the reference; visible rows keep their old content until the caller notifies the
     * adapter.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item at a row, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.belrobex.TFLOW.AudioCache.broadcast.LOADED");
        // A filter that lists the default category still matches intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration on attach, so a detached adapter no longer rebinds on cache
        // broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the parent supplies only layout params and RecyclerView adds
        // the view itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        // Listeners are set once per holder, not on every bind; they read the position when they
        // fire, so a recycled holder reports its current row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // A holder that is being removed has no position; then nothing is added to the
                // menu, not even the screen's entries.
                if (position != RecyclerView.NO_POSITION) {
                    createContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the uri.
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        // Zero means no resource, and each value stays zero unless a branch below sets it.
        int icon = 0;
        int label = 0;
        int tint = 0;
        CacheItem cacheItem = cacheItem(item);
        // The branch order sets the priority: the current track's player state wins over its cache
        // state, and cached wins over queued, downloading or error. For example, a cached track
        // that is current and paused shows the pause icon with no label and no tint.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            icon = android.R.drawable.ic_media_play;
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            icon = android.R.drawable.ic_media_pause;
        } else if (cacheItem != null && cacheItem.cached) {
            icon = R.drawable.ic_offline_pin_black_24dp;
            label = R.string.cache_state_downloaded;
            tint = R.color.state_cached;
        } else if (cacheItem != null && cacheItem.state == CacheItem.CacheState.QUEUED) {
            icon = R.drawable.ic_file_download_black_24dp;
            label = R.string.cache_state_queued;
            tint = R.color.state_downloading;
        } else if (cacheItem != null && cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            icon = R.drawable.ic_file_download_black_24dp;
            label = R.string.cache_state_downloading;
            tint = R.color.state_downloading;
        } else if (cacheItem != null && cacheItem.state == CacheItem.CacheState.ERROR) {
            // No tint is set here, so the color filter is cleared below.
            icon = android.R.drawable.stat_notify_error;
            label = R.string.cache_state_error;
        }
        // Every status property is set on each bind, including the empty cases, because a recycled
        // holder would otherwise keep the previous row's icon, tint or description.
        holder.status.setImageResource(icon);
        if (tint != 0) {
            holder.status.setColorFilter(ContextCompat.getColor(context, tint));
        } else {
            holder.status.clearColorFilter();
        }
        holder.status.setContentDescription(label == 0 ? null : context.getString(label));
        holder.status.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
    }

    /** The offline cache's entry for a downloadable track, or null. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.INDEX_FILE);
        // hasItem is checked first, so getItem is only asked for a uri the map knows.
        return item.isDownloadable() && cache != null && cache.hasItem(item.uri) ? cache.getItem(item.uri) : null;
    }

    /**
     * Builds a row's context menu: for a downloadable track, the cache actions that apply to its
     * state (after the screen's entries); then the screen adds its entries for the track.
     */
    private void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item != null && item.isDownloadable()) {
            CacheItem cacheItem = cacheItem(item);
            // A track with no cache entry counts as NONE.
            CacheItem.CacheState state = cacheItem == null ? CacheItem.CacheState.NONE : cacheItem.state;
            boolean cached = cacheItem != null && cacheItem.cached;
            boolean pending = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
            boolean current = playlist.isCurrentIndex(position);
            boolean playing = current && playlist.playerState == AudioService.PlaybackState.Playing;
            boolean paused = current && playlist.playerState == AudioService.PlaybackState.Paused;
            boolean active = playing || paused;
            // True when the current track is paused, or when its entry has progress or is PAUSED
            // or STOPPED. For example, an entry at progress 0 in state STOPPED is resumable.
            boolean resumable = paused || cacheItem != null && (cacheItem.progress > 0
                    || state == CacheItem.CacheState.PAUSED || state == CacheItem.CacheState.STOPPED);
            // Downloading is offered only when the track is neither cached nor already queued or
            // downloading, and a network is connected.
            if (!cached && !pending && NetworkState.isConnected()) {
                addCacheAction(menu, 11, position, R.string.audio_context_menu_download_and_play);
                addCacheAction(menu, 12, position, R.string.audio_context_menu_download);
            }
            if (pending) {
                addCacheAction(menu, 13, position, R.string.audio_context_menu_cancel_download);
            }
            if (!playing) {
                // For example, a paused current track is resumable, so it gets Resume (group 15)
                // and, below, Stop (17) and Restart (18), but not Pause.
                addCacheAction(menu, resumable ? 15 : 14, position,
                        resumable ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
            }
            if (playing) {
                addCacheAction(menu, 16, position, R.string.audio_context_menu_pause);
            }
            if (active) {
                addCacheAction(menu, 17, position, R.string.audio_context_menu_stop);
            }
            if (active || resumable) {
                addCacheAction(menu, 18, position, R.string.audio_context_menu_restart);
            }
            if (cached && !pending) {
                addCacheAction(menu, 19, position, R.string.audio_context_menu_delete_download);
            }
        }
        menuListener.onCreateContextMenu(menu, position);
    }

    private static void addCacheAction(ContextMenu menu, int group, int position, int title) {
        // The group id carries the action (11-19) and the item id carries the row position, so
        // whoever handles the selection can recover both; every cache action has order 1.
        menu.add(group, position, 1, title);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and then reused on every bind.
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            status = (ImageView) itemView.findViewById(R.id.audio_row_status);
        }
    }
}
