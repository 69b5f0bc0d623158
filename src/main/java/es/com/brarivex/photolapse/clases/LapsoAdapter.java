/*
 * Lists lapse folders, one row per directory, showing the folder name, how many .jpg and .mp4
 * files it holds, a cloud icon chosen from its info.txt, and a thumbnail of its first .jpg by
 * name. Each bind reads the folder from disk, counting through a filter and picking the thumbnail
 * from a sorted listing. As in the photo grid, caller listeners attach at view creation, and a
 * per-bind long-click listener stores the row position in selectedPosition before the five-item
 * context menu opens.
 */
package es.com.brarivex.photolapse.clases;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import es.com.brarivex.photolapse.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LapsoAdapter extends RecyclerView.Adapter<LapsoAdapter.LapsoViewHolder> {

    Context context;
    private List<File> lapsos = new ArrayList<>();

    protected View.OnClickListener itemClickListener; // Listener pulsación
    protected View.OnLongClickListener longClickListener; // Listener pulsación larga
    /**
     * The counts are fields, not locals, because the anonymous filter must increment them and Java
     * lets inner classes capture only effectively final locals; onBindViewHolder resets them for
     * each row.
     */
    private int selectedPosition, photoCount, videoCount;


    // Init itemlicklistener
    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Init longclick Listener
    public void setOnItemLongClickListener(View.OnLongClickListener longClickListener) {

        this.longClickListener = longClickListener;
    }

    // Init selected position
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    // Init adapter
    public LapsoAdapter(Context context, List<File> lapsos) {
        this.context = context;
        // Keeps the caller's list itself, not a copy.
        this.lapsos = lapsos;
    }

    // Devuelve numero lapsos
    @Override
    public int getItemCount() {
        return lapsos.size();
    }

    // Devuelve icono si se sube a la nube y a cual lugar
    public int getCloudIconResource(String path) {

        // Concatenates every line of info.txt with no separators, then checks for Gdrive before
        // Dropbox, so text naming both gets the Drive icon. Returns 0 when the file is absent or
        // names neither; if reading fails partway, the text read so far is still checked.
        String nube="";
        File file = new File(path + File.separator + "info.txt");
        if(file.exists()){
            try {
                FileInputStream fis = new FileInputStream(file);
                DataInputStream inr = new DataInputStream(fis);
                BufferedReader in = new BufferedReader(new InputStreamReader(inr));
                String strLine;
                while ((strLine = in.readLine()) != null)   {
                    nube = nube + strLine;
                }
                // Closing the DataInputStream also closes the FileInputStream it wraps.
                inr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (nube.contains("Gdrive")) {
                return R.drawable.gdrive_icon;
            }else if (nube.contains("Dropbox")) {
                return R.drawable.dropbox_icon;
            }
        }


        return 0;
    }


    // Devuelve posicion seleccionada
    public int getSelectedPosition() {
       return selectedPosition;
    }


    // Cuando se genera una entrada lapso
    @Override
    public void onBindViewHolder(final LapsoViewHolder holder, final int position) {

        // Replaces the listener from onCreateViewHolder; returning false lets the context menu
        // open after the position is stored.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                setSelectedPosition(holder.getAdapterPosition());
                return false;
            }

        });

        holder.nameText.setText(lapsos.get(position).getName());
        photoCount = 0;
        videoCount = 0;

        // Cuenta fotos y videos
        lapsos.get(position).list(new FilenameFilter() {

            // The filter always returns false, so list builds an empty array and serves only to
            // visit each name. Example: a.jpg, b.jpg, c.mp4 and info.txt give 2 photos and 1
            // video; suffixes are case-sensitive, so .JPG is not counted.
            @Override
            public boolean accept(File dir, String name) {

                if (name.endsWith(".jpg")) {
                    photoCount++;
                } else if (name.endsWith(".mp4")) {
                    videoCount++;
                }
                return false;
            }
        });

        // Texto foto y videos
        holder.photoCountText.setText(context.getString(R.string.fotos) + ": " + photoCount);
        holder.videoCountText.setText(context.getString(R.string.videos) + ": " + videoCount);

        // Si el lapso se sube a la nube, muestra su icono
        int res = getCloudIconResource(lapsos.get(position).getAbsolutePath());
        // A result of 0 means no cloud target, and clears an icon left by a reused row.
        holder.cloudImage.setImageResource(res);


        // File sorting compares pathnames, which within one folder orders by name, so the loop
        // below finds the alphabetically first .jpg.
        File[] files = lapsos.get(position).listFiles();
        Arrays.sort(files);
        RequestBuilder<Drawable> request;
        if (files.length > 0) {
            File photo = null;

            for (File f : files) {
                if (f.getName().endsWith(".jpg")) {
                    photo = f;
                    break;
                }
            }
            if (photo != null) {
                request = Glide.with(context)
                        .load(photo);
                request.placeholder(R.drawable.placeholder_jpg);
            } else {
                // A folder with files but no .jpg loads an empty path and shows the no-jpg
                // placeholder, the same as an empty folder below.
                request = Glide.with(context)
                        .load("");
                request.placeholder(R.drawable.placeholder_no_jpg);
            }
        } else {
            request = Glide.with(context)
                    .load("");
            request.placeholder(R.drawable.placeholder_no_jpg);
        }
        // Fixed 120 px square, unlike the photo grid, which takes its size from the caller.
        request.override(120, 120);
        request.centerCrop();
        request.into(holder.photoImage);


    }

    // Init holder
    @Override
    public LapsoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rv_lapsos, parent, false);
        // Listeners are read at creation, so they must be set before rows are built.
        v.setOnClickListener(itemClickListener);
        v.setOnLongClickListener(longClickListener);
        return new LapsoViewHolder(v);
    }

    // Anular onlongclicklistener
    @Override
    public void onViewRecycled(LapsoViewHolder holder) {
        // Drops the per-bind listener; the next bind sets a fresh one.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }


    // View holder lapsos
    public static class LapsoViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {

        public TextView nameText, photoCountText, videoCountText;
        public ImageView photoImage, cloudImage;

        public LapsoViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nombre_lapso);
            photoCountText = itemView.findViewById(R.id.num_fotos);
            videoCountText = itemView.findViewById(R.id.num_videos);
            photoImage = itemView.findViewById(R.id.iv_foto);
            cloudImage = itemView.findViewById(R.id.iv_cloud);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            menu.setHeaderTitle(R.string.Sel_action);
            // Ids 1 to 5 follow the order added. Menu.FIRST, which the photo and video grids use
            // for delete, is also 1, so id 1 means a different action in those menus.
            menu.add(0, 1, 0, R.string.detalles_item);
            menu.add(0, 2, 0, R.string.hacer_video);
            menu.add(0, 3, 0, R.string.eliminar_fotos);
            menu.add(0, 4, 0, R.string.eliminar_videos);
            menu.add(0, 5, 0, R.string.eliminar_todo);

        }
    }
}
