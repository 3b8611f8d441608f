/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from the layout id the screen passes.
 * Row taps and context-menu creation go to the screen's two listeners as adapter positions. The
 * playlist may be null or swapped later through setPlaylist. A null playlist counts as zero rows,
 * and a swap redraws every row.
 */
package com.mivorio.dev535138.app780636;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the layout the screen passes (ids row_title and
 * row_description); a tap on a row and its context menu are handed to the screen.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount and getItem treat that as an empty list.
     */
    private Playlist playlist;

    public AudioAdapter(Context context, TrackClickListener clickListener,
                        TrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the list would keep showing the old playlist's rows and count.
        notifyDataSetChanged();
    }

    /** The track in the row, or null when there is none at that position. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder, not on each bind, and they read the holder's adapter
        // position when the event fires. They therefore follow rows that have moved. That position
        // can be RecyclerView.NO_POSITION (-1) while a removal is pending, and the listeners get
        // it unchanged.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem track = getItem(position);
        // A position outside the playlist leaves the row showing whatever it showed before.
        if (track == null) {
            return;
        }
        // A null or empty title falls back to the URI; for example, title "" with uri "a.mp3"
        // shows "a.mp3".
        holder.title.setText(track.title != null && track.title.length() > 0 ? track.title : track.uri);
        holder.description.setText(track.description);
    }

    /**
     * Holds the two text views found once when the row is created, so binding does no lookups.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
