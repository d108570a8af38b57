/*
 * RecyclerView adapter that shows the tracks of a Playlist, one row each, with the title,
 * description and a mark on the current track. Taps and context-menu requests are forwarded by
 * position to the listener and menu creator given at construction. A null playlist shows an empty
 * list, and setPlaylist swaps it and redraws everything.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, a row each, marking the current one. A tap on a row goes to the
 * click listener; a long press opens the row's context menu, which the menu creator fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the three views once per row so binding does not search the layout again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutId;
    /**
     * May be null; getItemCount then gives 0, so onBindViewHolder is never called without a
     * playlist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int index) {
        // Null when no playlist is set.
        return playlist != null ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on each bind, and resolve the position when
        // they fire.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time so the index follows moved rows; it is
                // RecyclerView.NO_POSITION (-1) while a row is being removed, and that value is
                // passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as for taps, so the menu is built for the row's current
                // index.
                menuCreator.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrent(position);
        // GONE rather than INVISIBLE, so a non-current row leaves no space for the mark.
        holder.current.setVisibility(current ? View.VISIBLE : View.GONE);
        // The activated state lets state-list drawables in the row react to the current track.
        holder.itemView.setActivated(current);
    }
}
