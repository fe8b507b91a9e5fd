/*
 * RecyclerView adapter that draws a Playlist's tracks and forwards taps and long presses, as track
 * indexes, to listeners supplied by the owner. It keeps no copy of the tracks: the count and the
 * rows are read from the playlist on each bind. A new playlist or a change of current track
 * therefore shows only after setPlaylist or a notify call. The owner supplies the row layout,
 * which must contain title and description text views.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row a track, the current one activated and in bold. A tap plays the track,
 * a long press opens the activity's context menu for it.
 */
public final class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * Replaced by setPlaylist; a null playlist shows an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Range handling is left to Playlist.getItem; a null playlist gives null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // The activated state lets the row's background mark the current track if the layout uses
        // a state-list drawable.
        boolean current = playlist.isCurrentIndex(position);
        // A null item shows blank texts instead of failing.
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setActivated(current);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's position at the moment of the tap. It is
            // RecyclerView.NO_POSITION (-1) while the row is not bound to the adapter, and
            // listeners receive it as is.
            if (clickListener != null) clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Setting this listener makes the row long-clickable, so a long press builds the menu
            // here. The owner fills it for the index that getAdapterPosition gives.
            if (contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
