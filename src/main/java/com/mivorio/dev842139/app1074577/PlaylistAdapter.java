package com.mivorio.dev842139.app1074577;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row (inflated from rowLayout) per track with its title and
 * description; the current track's row is activated and shows the playlist's playing or paused
 * sign. A tap on a row goes to the OnRowClickListener; a long press opens the row's context
 * menu, which the OnRowContextListener fills. The menu's choices then reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        /** position is the tapped row's index, or RecyclerView.NO_POSITION. */
        void onRowClick(int position);
    }

    public interface OnRowContextListener {
        /** Fills the context menu of the row at index (or RecyclerView.NO_POSITION). */
        void onRowContext(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener rowClickListener;
    private final OnRowContextListener rowContextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener rowClickListener,
                           OnRowContextListener rowContextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowClickListener = rowClickListener;
        this.rowContextListener = rowContextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position; null when there is no such track. */
    public AudioItem getItem(int position) {
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = (item == null) ? null : item.title;
        String description = (item == null) ? null : item.description;

        holder.titleView.setText(title);
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(
                ((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);

        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = current ? playlist.playerState : null;
        holder.itemView.setActivated(current);
        holder.stateView.setImageResource((state == AudioService.PlaybackState.Paused)
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        holder.stateView.setVisibility(((state == AudioService.PlaybackState.Playing)
                || (state == AudioService.PlaybackState.Paused)) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            stateView = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (rowClickListener != null)
                rowClickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (rowContextListener != null)
                rowContextListener.onRowContext(menu, getAdapterPosition());
        }
    }
}
