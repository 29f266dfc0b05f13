/*
 * Binds one row per track of the current playlist, showing title and description, an optional
 * cache label, and a play or pause icon on the current track that depends on the playlist's player
 * state. Taps and long presses pass the row's adapter position to the listeners given to the
 * constructor. The playlist is read only when rows are bound, so changes to its tracks, current
 * index or player state show only after setPlaylist or a notify call.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the track the player is on. A tap opens a row,
 * a long press its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Marks a screen that shows a PlaylistAdapter. */
    public interface PlaylistAdapterListener {
    }

    /** Marks a screen whose rows show the cache's state. */
    public interface CacheAdapterListener {
    }

    private final LayoutInflater inflater;
    private final ItemEventListener.EpisodeOpenListener openListener;
    private final ItemEventListener.ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain the title, description and state
     * views, while the cache label view is optional.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May stay null; rows then show no cache label.
     */
    private CacheSourceTask cacheSource;

    public PlaylistAdapter(Context context, ItemEventListener.EpisodeOpenListener openListener,
                           ItemEventListener.ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.openListener = openListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public PlaylistAdapter(Context context, ItemEventListener.EpisodeOpenListener openListener,
                           ItemEventListener.ContextMenuListener menuListener, Playlist playlist,
                           CacheSourceTask cacheSource, int rowLayout) {
        this(context, openListener, menuListener, playlist, rowLayout);
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which is also how a change in current track or player state gets
        // shown.
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheSourceTask cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null when no playlist is set or the position is out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, so onBindViewHolder is never called with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides its view completely, so the title takes the space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only layouts that include the cache label view get one.
        if (holder.cacheState != null) {
            CacheItem.CacheState cacheState = cacheSource != null ? cacheSource.getState(item.uri) : CacheItem.CacheState.NONE;
            // NONE shows an empty label, not the state's text.
            holder.cacheState.setText(cacheState != CacheItem.CacheState.NONE ? cacheState.getLabel(holder.itemView.getContext()) : "");
        }
        AudioService.PlayerState state = playlist.playerState;
        // Preparing shows the same play icon as Playing, so a track that is still loading already
        // looks active.
        if (playlist.isCurrentIndex(position) && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (playlist.isCurrentIndex(position) && state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the icon's space so titles stay aligned across rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            // findViewById returns null when the layout has no cache label, which onBindViewHolder
            // checks.
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // changed, and the listener receives that value as is.
            openListener.onEpisodeOpen(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu's items come from the listener; the row only passes on its position.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
