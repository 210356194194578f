/*
 * The adapter holds a Playlist reference and reads its size, items and current index only when a
 * row is bound. Changes made inside that playlist show only after a notify call, such as the one
 * in setPlaylist. Each ViewHolder passes taps and context-menu requests on with its adapter
 * position, and the two listeners decide what they mean.
 */
package com.garvevik.gong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. A tap goes to OnItemClickListener; a long press
 * opens the activity's context menu, which OnItemContextMenuListener fills. The current track's
 * row is marked activated.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; then the list has no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioItemAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated mark to the new current index.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item leaves the row's text empty.
        holder.title.setText(item != null ? item.title : null);
        // Needs no null check: rows are bound only when getItemCount is above zero, which needs a
        // playlist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being
                    // removed or is not yet laid out; the listener receives that value as it is.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            // The view's own listener makes it long-clickable; the menu's choice then goes to
            // the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // The position is read at press time, so the listener gets the row's present
                    // place in the list, not the one it was bound for.
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
