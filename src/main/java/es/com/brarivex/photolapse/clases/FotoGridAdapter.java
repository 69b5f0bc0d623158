/*
 * Binds a list of photo files to a grid, loading each through Glide as a square, centre-cropped
 * thumbnail with a placeholder while it loads. The caller's click and long-click listeners attach
 * as each row view is created, so they must be set before the grid first lays out. Each bind then
 * records the long-pressed row in selectedPosition, for reading back through getSelectedPosition
 * once the delete/share context menu appears.
 */
package es.com.brarivex.photolapse.clases;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import es.com.brarivex.photolapse.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Recyclerview para mostrar las fotos del lapso
public class FotoGridAdapter extends RecyclerView.Adapter<FotoGridAdapter.PhotoViewHolder> {

    Context context;
    int thumbnailSize; // dimensiones foto
    private List<File> files = new ArrayList<>();

    protected View.OnClickListener itemClickListener; // Listener pulsación
    protected View.OnLongClickListener longClickListener; // Listener pulsación larga
    /**
     * Position of the last long-pressed row; 0 before any long press.
     */
    private int selectedPosition;

    public FotoGridAdapter(Context context, List<File> files, int thumbnailSize) {
        this.context = context;
        // Keeps the caller's list itself, not a copy, so getItemCount follows its size.
        this.files = files;
        this.thumbnailSize = thumbnailSize;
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

    // Devuelve numero fotos
    @Override
    public int getItemCount() {
        return files.size();
    }

    // Devuelve posicion seleccionada
    public int getSelectedPosition() {
        return selectedPosition;
    }


    // Cuando se cargue una entrada
    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, final int position) {

        // This replaces the long-click listener set in onCreateViewHolder. Returning false leaves
        // the press unconsumed, so the row's context menu still opens after the position is
        // stored.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // getAdapterPosition, unlike the captured position, stays right after rows move;
                // it is NO_POSITION (-1) if the row is no longer bound.
                setSelectedPosition(holder.getAdapterPosition());
                return false;
            }

        });

        RequestBuilder<Drawable> request = Glide.with(context)
                .load(files.get(position));

        request.placeholder(R.drawable.placeholder_jpg);
        // Decodes at thumbnailSize pixels square, then centre-crops to fill the cell.
        request.override(thumbnailSize, thumbnailSize);
        request.centerCrop();
        request.into(holder.photo);

    }

    // Init holder
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rv_grid_fotos, parent, false);
        v.setOnClickListener(itemClickListener);
        v.setOnLongClickListener(longClickListener);
        return new PhotoViewHolder(v);
    }

    // Anular onlongclicklistener
    @Override
    public void onViewRecycled(PhotoViewHolder holder) {
        // Drops the per-bind listener from a recycled row; the next bind sets a fresh one.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }


    // Holder foto
    public static class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {

        public ImageView photo;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.iv_foto_grid);

            // Lets the long press, left unconsumed, open the context menu built below.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            menu.setHeaderTitle(R.string.Sel_action);
            // Item ids: Menu.FIRST deletes, Menu.FIRST + 1 shares. Keep these ids stable.
            menu.add(0, Menu.FIRST, 0, R.string.eliminar_item);
            menu.add(0, Menu.FIRST + 1, 0, R.string.share_photo);

        }
    }
}
