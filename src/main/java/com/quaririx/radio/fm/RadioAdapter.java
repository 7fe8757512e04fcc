/*
 * Adapts a list of ready-made station rows to a RecyclerView. getItemViewType returns the
 * position, so onCreateViewHolder receives the position as its view type and wraps exactly that
 * row. Binding only attaches a click listener, which reports the holder's current adapter position
 * to the listener given through setOnItemClickListener. That listener must be set before any row
 * is tapped.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the station rows in a RecyclerView. Each row is its own RadioItemView, so every position
 * has a view type of its own and a holder is never rebound to another station.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.RowHolder> {

    private ArrayList<RadioItemView> stations;
    private RecyclerView recyclerView;
    private RadioListView.OnItemClickListener clickListener;

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View row) {
            super(row);
        }
    }

    public RadioAdapter(Context context, ArrayList<RadioItemView> stations) {
        this.stations = stations;
    }

    public void setStations(ArrayList<RadioItemView> stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setOnItemClickListener(RadioListView.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    // Scrolls the list so the row at the given position shows.
    public RadioListView.OnPositionSelectedListener getPositionListener() {
        return new RadioListView.OnPositionSelectedListener() {
            @Override
            public void onPositionSelected(int position) {
                // Needs setRecyclerView to have been called first.
                recyclerView.scrollToPosition(position);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int position) {
        RadioItemView row = stations.get(position);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read when the tap happens, so it gives the row's current
                // place and not the position it had when bound.
                clickListener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }
}
