/*
 * Lists the .jpg files of the folder named by the "folder" extra, sorts them and shows them in the
 * RecyclerView through FotoGridAdapter, which setUpList attaches once photosRecycler has been
 * found. The files list is the state everything shares. A tap turns it into absolute paths for
 * ViewPagerFotos along with the tapped index. The context menu reads the adapter's selected
 * position and deletes or shares the entry at that same index.
 */
package es.com.brarivex.photolapse;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import es.com.brarivex.photolapse.clases.FotoGridAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the .jpg files of the folder passed in the "folder" extra as a grid, opens the pager on
 * tap and offers delete or share from a context menu.
 */
public class FotosGrid extends AppCompatActivity {

    RecyclerView photosRecycler;
    private FotoGridAdapter adapter;
    String folder = "";
    /**
     * The adapter is built from this list, so an index into it and an adapter position must point
     * at the same photo.
     */
    ArrayList<File> files = new ArrayList<>();

    private void setUpList() {

        // Thumbnails are loaded at the 120dp column width, in pixels.
        int thumbnailSize = (int) (getResources().getDisplayMetrics().density * 120);
        adapter = new FotoGridAdapter(getApplicationContext(), files, thumbnailSize);
        photosRecycler.setAdapter(adapter);
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Paths are built at tap time from the current list, so photos deleted earlier are
                // not sent to the pager.
                ArrayList<String> paths = new ArrayList<>();
                for (File f : files) {
                    paths.add(f.getAbsolutePath());
                }
                Intent intent = new Intent(getApplicationContext(), ViewPagerFotos.class);
                intent.putStringArrayListExtra("listFotos", paths);
                // The adapter position of the tapped cell. Tapping the third cell sends pos 2, and
                // the pager opens at the third path.
                intent.putExtra("pos", photosRecycler.getChildAdapterPosition(v));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button, closing this screen.
        onBackPressed();
        return true;
    }

    /**
     * position must index both files and the adapter, so the list entry and the cell are removed
     * together.
     */
    public void confirmDelete(final String path, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog);
        builder.setMessage(getString(R.string.estas_seguro));

        // Back presses and taps outside the dialog do not close it, so only the two buttons
        // decide.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The file goes first, then the list entry, then the adapter is told that
                        // only this cell went away. Deleting position 2 of 5 leaves 4 entries, and
                        // the photo that was at 3 is now at 2.
                        new File(path).delete();
                        files.remove(position);
                        photosRecycler.getAdapter().notifyItemRemoved(position);
                    }
                });

        builder.setNegativeButton(R.string.cancelar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.borrar_foto));
        alert.setIcon(R.drawable.ico_warning);
        alert.show();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Both menu actions use this one position, which indexes files directly.
        int pos = ((FotoGridAdapter) photosRecycler.getAdapter()).getSelectedPosition();

        switch (item.getItemId()) {
            // Ids set in FotoGridAdapter: Menu.FIRST deletes, Menu.FIRST + 1 shares the photo.
            case Menu.FIRST:
                confirmDelete(files.get(pos).getAbsolutePath(), pos);
                break;
            case Menu.FIRST + 1:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.parse("file://" + files.get(pos).getAbsolutePath());
                sendIntent.setType("image/jpeg");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.photo_create) +
                        " - https://play.google.com/store/apps/details?id=es.com.brarivex.photolapse");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_photo)));
                break;
            default:
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos_grid);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.fotos));
        // If there is no action bar, the exception is printed and the screen opens without the up
        // arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Lets the share intent carry a file:// URI.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        folder = getIntent().getStringExtra("folder");
        File[] allFiles;

        File directory = new File(folder);
        // The suffix check is case-sensitive, so a name ending in ".JPG" is left out.
        allFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });
        // All files share one folder, so path order is name order.
        Arrays.sort(allFiles);

        // An ArrayList, since confirmDelete removes from it.
        files = new ArrayList<>(Arrays.asList(allFiles));

        photosRecycler = findViewById(R.id.rv_fotos);
        photosRecycler.setHasFixedSize(true);

        // A long press on a cell opens the context menu, and the chosen item comes back through
        // onContextItemSelected.
        registerForContextMenu(photosRecycler);

        // Runs last because it needs both files and photosRecycler to be set.
        setUpList();
    }
}
