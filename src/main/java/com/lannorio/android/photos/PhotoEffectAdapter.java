/*
 * Shows one thumbnail and name per filter and reports taps through IPhotoEffectListener. The
 * caller supplies the rendered thumbnails and the name map. The row count comes from the thumbnail
 * list, while each name is found through FiltersUtils.IMAGE_FILTER.values() at the same position,
 * so the list must be built in enum order. selectedPosition is the only state the adapter changes
 * itself: a tap updates it, and the next bind colours that row's name.
 */
package com.lannorio.android.photos;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.photos.utils.FiltersUtils;

import java.util.List;
import java.util.Map;

/**
 * The strip of filter thumbnails: position i shows thumbnails.get(i), which is the image rendered
 * with FiltersUtils.IMAGE_FILTER.values()[i], under that filter's display name. A tap marks the
 * position as chosen and reports it; the listener redraws the strip with notifyDataSetChanged.
 */
public class PhotoEffectAdapter extends RecyclerView.Adapter<PhotoEffectAdapter.ViewHolder> {

    public interface IPhotoEffectListener {
        /**
         * effect is the ordinal of the chosen FiltersUtils.IMAGE_FILTER.
         */
        void onEffectChanged(int effect);
    }

    private Map<FiltersUtils.IMAGE_FILTER, String> names;
    private List<Bitmap> thumbnails;
    private IPhotoEffectListener listener;
    /**
     * -1 matches no row, so before the first tap every name is bound gray.
     */
    private int selectedPosition = -1;

    public PhotoEffectAdapter(Map<FiltersUtils.IMAGE_FILTER, String> names, List<Bitmap> thumbnails,
                              IPhotoEffectListener listener) {
        this.names = names;
        this.thumbnails = thumbnails;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_effect, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.thumbnail.setImageBitmap(thumbnails.get(position));
        // names is keyed by the enum constant, not by position; a constant with no entry gives
        // setText(null), which shows an empty label.
        holder.name.setText(names.get(FiltersUtils.IMAGE_FILTER.values()[position]));
        // The chosen filter's name is blue, the others gray.
        holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                position == selectedPosition ? R.color.oasis_blue : R.color.bt_light_gray));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only selectedPosition changes here; other rows keep the colour they were bound
                // with until they are rebound. For example, tapping row 2 after row 0 leaves row 0
                // blue until the strip is redrawn.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    selectedPosition = position;
                    listener.onEffectChanged(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The thumbnail list, not the enum, decides how many rows exist.
        return thumbnails.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_effect_thumbnail);
            name = (TextView) itemView.findViewById(R.id.tv_effect_name);
        }
    }
}
