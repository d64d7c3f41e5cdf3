/*
 * Binds each track of a Playlist to a row inflated from a layout the caller picks, filling the
 * title, an optional description and, on the current index only, a playback state label. The
 * playlist may be null, which yields zero rows and null items; setPlaylist swaps it and redraws
 * every row. Tap and long-press listeners are attached once per holder in onCreateViewHolder and
 * read the holder's adapter position when the event fires, so a recycled holder reports the row it
 * shows at that moment.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, the player state. A tap
 * reports the row to OnRowClickListener, a long press builds the row's context menu through
 * OnRowContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row, which is RecyclerView.NO_POSITION if the
     * row has no current position.
     */
    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /**
     * Fills the context menu for the long-pressed row at the given adapter position.
     */
    public interface OnRowContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's three text views so binding does not look them up again on every bind.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain row_title, row_description and row_state,
     * because binding uses them without null checks.
     */
    private final int rowLayoutResId;
    /**
     * Replaced by setPlaylist; null counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, OnRowClickListener click, OnRowContextMenuListener menu,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Redraws every row, because the new playlist may differ from the old one in both size and
     * content.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    /** Item of the row, or null. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View row = inflater.inflate(rowLayoutResId, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either listener may be null, and then the gesture does nothing.
                if (clickListener != null) {
                    // The position is read when the tap happens, not when the row is bound, so it
                    // stays right after items move or the holder is reused.
                    clickListener.onRowClick(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        // A null item returns early and leaves the views as they were last bound.
        if (item == null) {
            return;
        }

        holder.title.setText(item.title);

        // Null and empty descriptions are both hidden with GONE, so the row collapses instead of
        // showing a blank line.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // 0 means no label, since no resource has id 0.
        int stateResId = 0;
        // Only the current track shows a state. For example, with current index 1 and state
        // Paused, row 1 shows row_state_paused and rows 0 and 2 hide the label.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Preparing:
                    stateResId = R.string.row_state_preparing;
                    break;
                case Playing:
                    stateResId = R.string.row_state_playing;
                    break;
                case Paused:
                    stateResId = R.string.row_state_paused;
                    break;
                // Any other state leaves stateResId at 0, so the label is hidden.
                default:
                    break;
            }
        }
        if (stateResId != 0) {
            holder.state.setText(stateResId);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }
}
