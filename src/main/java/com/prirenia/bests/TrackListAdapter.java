/*
 * The adapter reads the playlist by reference on every bind and holds no copy. setPlaylist swaps
 * the list and redraws every row. Each row's holder turns taps and long presses into the row's
 * current adapter position and passes it to the two listeners. The adapter does not watch the
 * current track, so callers must notify it when that track changes.
 */
package com.prirenia.bests;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description. The playlist's current
 * track is marked as activated. A tap plays a track and a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int index) {
        // Returns null without a playlist; for other indexes the result is whatever
        // Playlist.itemAt returns.
        return playlist != null ? playlist.itemAt(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full refresh: every row is bound again, including its activated mark.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Empty text instead of skipping, so a recycled row never keeps an earlier track's text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // playlist is non-null here, because getItemCount returns 0 without one and no row is ever
        // bound. The mark is set on every bind, true or false, so with currentIndex 2 only row 2
        // is activated.
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Position is NO_POSITION while an adapter change waits for layout or after the row
            // was removed; such taps are dropped.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                clickListener.onTrackClicked(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int index = getAdapterPosition();
            // With no position the listener is not called, so the menu stays empty.
            if (index != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, index);
            }
        }
    }
}
