/*
 * Binds a list of ColorItem entries to a RecyclerView. Each row inflates R.layout.item_color and
 * is painted with the resolved colour. A tap passes the item's resource id, not the resolved ARGB
 * value, to OnColorClickListener. The list is kept by reference rather than copied, so later edits
 * reach the grid only once the adapter is notified.
 */
package com.syriro.botao_trick_ff;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows each colour as a solid swatch; a tap hands that colour's resource id to the listener.
 */
public class ColorItemAdapter extends RecyclerView.Adapter<ColorItemAdapter.ViewHolder> {

    public interface OnColorClickListener {
        void onColorClick(int colorResId);
    }

    private final List<ColorItem> colorItems;
    private final OnColorClickListener listener;

    public ColorItemAdapter(List<ColorItem> colorItems, OnColorClickListener listener) {
        this.colorItems = colorItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are built for it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int colorResId = colorItems.get(position).getColorResId();
        // ContextCompat.getColor turns the resource id into the ARGB int that setBackgroundColor
        // needs.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), colorResId));
        // The listener is set again on every bind because holders are reused for other positions;
        // the lambda captures this position's id.
        holder.itemView.setOnClickListener(v -> listener.onColorClick(colorResId));
    }

    @Override
    public int getItemCount() {
        return colorItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
