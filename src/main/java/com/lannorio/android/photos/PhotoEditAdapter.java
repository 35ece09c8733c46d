/*
 * Shows one row per editor tool and turns a tap into a call on IPhotoEditorListener. getItemCount
 * and onBindViewHolder both index EditorUtils.IMAGE_EDITOR.values(), so the row at position i
 * stands for the i-th constant. Its label is looked up in the EditorUtils.EDITORS map. The tapped
 * position goes to the listener and equals that constant's ordinal.
 */
package com.lannorio.android.photos;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.photos.utils.EditorUtils;

/**
 * The strip of editor tools, one per EditorUtils.IMAGE_EDITOR in declaration order, each shown by
 * its label; a tap reports the tool's position.
 */
public class PhotoEditAdapter extends RecyclerView.Adapter<PhotoEditAdapter.ViewHolder> {

    public interface IPhotoEditorListener {
        /**
         * editor is the ordinal of the chosen EditorUtils.IMAGE_EDITOR.
         */
        void onEditorChanged(int editor);
    }

    /**
     * Receives every tap; set once by the constructor and never replaced.
     */
    private IPhotoEditorListener listener;

    public PhotoEditAdapter(IPhotoEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_editor, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(EditorUtils.EDITORS.get(EditorUtils.IMAGE_EDITOR.values()[position]));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind time,
                // because the holder may since have been rebound to another row or moved.
                // NO_POSITION means the row is being removed or not yet laid out, and the tap is
                // dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onEditorChanged(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return EditorUtils.IMAGE_EDITOR.values().length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_editor_name);
        }
    }
}
