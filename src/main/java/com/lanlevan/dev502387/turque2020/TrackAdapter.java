/*
 * Shows each AudioItem as a padded, full-width TextView holding its title, and passes taps and
 * long presses on a row to the OnTrackListener given at construction. setTracks swaps in a whole
 * new list and redraws every row, and each bind hands its listeners the track bound at that
 * moment.
 */
package com.lanlevan.dev502387.turque2020;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The players' track grid: a title per track. A tap or a long press on a track goes to the
 * listener.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {

    interface OnTrackListener {
        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    private final List<AudioItem> tracks = new ArrayList<>();
    private final OnTrackListener listener;

    TrackAdapter(OnTrackListener listener) {
        this.listener = listener;
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list
     * don't reach the grid until this is called again; a null list throws from addAll.
     */
    void setTracks(List<AudioItem> items) {
        tracks.clear();
        tracks.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code with no layout file, and onBindViewHolder casts itemView back to
        // TextView, which depends on this.
        TextView view = new TextView(parent.getContext());
        view.setPadding(24, 24, 24, 24);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A recycled holder gets both listeners replaced here, so a tap always reports the track
        // last bound to that row.
        final AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title);
        holder.itemView.setOnClickListener(view -> listener.onTrackClick(item));
        holder.itemView.setOnLongClickListener(view -> {
            listener.onTrackLongClick(item);
            // Returning true consumes the long press, so no click is fired after it.
            return true;
        });
    }
}
