/*
 * Shows a Playlist as RecyclerView rows, inflated from a layout the caller chooses, and reads each
 * track from the playlist again on every bind, so a new list needs only setPlaylist, which rebinds
 * every row. Each holder looks up its two text views once. It passes clicks and context-menu
 * creation to the two listeners with the row's adapter position at that moment. Either listener
 * may be null, and its event is then ignored.
 */
package com.miritix.felakuti;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description (ids row_title and row_description in the row
 * layout), the current track in bold and activated. A click plays the row's track; a long press
 * opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the row's adapter position, not the track; the listener resolves the track itself,
     * for example through getTrack.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Any row layout can be passed: a layout without either text view leaves that holder field
     * null, and onBindViewHolder checks both for null.
     */
    private final int layoutRes;
    /**
     * Null means an empty list: getItemCount gives 0 and getTrack gives null for any position.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the adapter keeps no per-row state to update one row at a
        // time.
        notifyDataSetChanged();
    }

    public AudioItem getTrack(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem track = getTrack(position);
        // The playlist is asked whether this index is current, so rows reflect a change of current
        // track only when they are bound again.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (holder.title != null) {
            holder.title.setText(track != null ? track.title : "");
            // The typeface is set both ways because holders are recycled; a row that was once bold
            // would otherwise stay bold after another track became current.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = track != null ? track.description : "";
            holder.description.setText(description);
            // An empty or missing description hides the line with GONE, so the row takes only the
            // title's height; VISIBLE is set back for recycled rows.
            holder.description.setVisibility(TextUtils.isEmpty(description)
                    ? View.GONE : View.VISIBLE);
        }
        // Activated is set or cleared on every bind, for the same recycling reason.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time because the row may have moved since it was
            // bound; NO_POSITION during a pending layout change drops the click.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick: without a valid position, or without a listener, the
            // menu is left as the view built it.
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
