/*
 * Binds a Playlist to RecyclerView rows. Each recycled holder is inflated once from rowLayoutResId
 * and gets both listeners at that time, and onBindViewHolder fills its texts and state icon per
 * position. The playlist is the only shared state: getItemCount, getItem and onBindViewHolder all
 * read it, and setPlaylist swaps it and redraws every row.
 */
package com.lormelin.korayavcinewsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current track with the player
 * state. Clicks and context menus of a row go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told when a row is clicked. */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a row. */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The views of one row. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Layout used for every row; it must hold an ImageView row_state and TextViews row_title and
     * row_description, or the ViewHolder casts fail.
     */
    private final int rowLayoutResId;
    /**
     * May be null, which shows an empty list; only setPlaylist changes it after construction.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** The track at position, or null without a list or for a bad index. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** Shows another list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** Inflates a row and wires its click and context menu to the listeners. */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout params of the row apply.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time because holders are recycled and rows
                    // move. It is RecyclerView.NO_POSITION (-1) while a row is being removed or
                    // right after the data changed, and the listener receives that value as is.
                    clickListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    // Same position rule as the click: -1 can reach the menu listener.
                    menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    /**
     * Title (or the uri), the description when there is one, and the state icon on the current
     * row only: pause when paused or stopped, play otherwise.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty or null title falls back to the uri, e.g. title "" with uri "a.mp3" shows
        // a.mp3.
        holder.title.setText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
        holder.description.setText(item.description);
        // Visibility is set in both cases because a recycled holder would otherwise keep the
        // previous row's state.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // The current row is decided only at bind time, so the icon changes only after the adapter
        // is notified of a new index or player state.
        if (position == playlist.getCurrentIndex()) {
            AudioService.State state = playlist.playerState;
            holder.state.setImageResource(state == AudioService.State.Paused || state == AudioService.State.Stopped
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so all rows keep the same layout.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
