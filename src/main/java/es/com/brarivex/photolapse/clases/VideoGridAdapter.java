/*
 * Binds a list of video files to grid rows showing the file name, its size in readable units and a
 * shared play-button image. Click and long-click listeners come from the caller and attach when
 * row views are created. Each bind swaps in a long-click listener that stores the pressed position
 * for getSelectedPosition, and the row's context menu offers delete and share with the same ids as
 * the photo grid.
 */
package es.com.brarivex.photolapse.clases;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import es.com.brarivex.photolapse.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoViewHolder> {

    Context context;
    private List<File> videos = new ArrayList<>();

    protected View.OnClickListener itemClickListener; // Listener pulsación
    protected View.OnLongClickListener longClickListener; // Listener pulsación larga
    /**
     * Last long-pressed row; 0 until a long press.
     */
    private int selectedPosition;

    public VideoGridAdapter(Context context, List<File> videos) {
        this.context = context;
        // Keeps the caller's list itself, not a copy.
        this.videos = videos;
    }

    // Init itemlicklistener
    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Init longclick Listener
    public void setOnItemLongClickListener(View.OnLongClickListener longClickListener) {

        this.longClickListener = longClickListener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    // Devuelve numero videos
    @Override
    public int getItemCount() {

        return videos.size();
    }

    // Devuelve posicion seleccionada
    public int getSelectedPosition() {

        return selectedPosition;
    }

    // Cuando se cargue una entrada video
    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {

        // Replaces the listener from onCreateViewHolder; returning false leaves the press
        // unconsumed, so the context menu opens with the position already stored.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                setSelectedPosition(holder.getAdapterPosition());
                return false;
            }

        });

        // Formatter.formatFileSize turns the byte length into a short unit string; File.length
        // gives 0 for a missing file.
        String sizeString = context.getString(R.string.size2) + " "
                + Formatter.formatFileSize(context, videos.get(position).length());
        holder.sizeText.setText(sizeString); // Texto tamaño video
        holder.nameText.setText(videos.get(position).getName());

        // Every row shows the same play_button drawable at 100 px square; no frame is taken from
        // the video.
        RequestBuilder<Drawable> request = Glide.with(context)
                .load(R.drawable.play_button);
        request.override(100, 100);
        request.into(holder.thumbnail);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rv_grid_videos, parent, false);
        // Listeners are read here, so they must be set before rows are built.
        v.setOnClickListener(itemClickListener);
        v.setOnLongClickListener(longClickListener);
        return new VideoViewHolder(v);
    }

    // Anular onlongclicklistener
    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        // Drops the per-bind listener; the next bind sets a fresh one.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    // Holder video
    public static class VideoViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {

        public ImageView thumbnail;
        public TextView nameText, sizeText;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_video_grid);
            nameText = itemView.findViewById(R.id.nombre_video);
            sizeText = itemView.findViewById(R.id.size_video);

            // Lets an unconsumed long press open the context menu built below.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            menu.setHeaderTitle(R.string.Sel_action);
            // Item ids: Menu.FIRST deletes, Menu.FIRST + 1 shares. Keep these ids stable.
            menu.add(0, Menu.FIRST, 0, R.string.eliminar_item);
            menu.add(0, Menu.FIRST + 1, 0, R.string.share_video);

        }
    }

}
