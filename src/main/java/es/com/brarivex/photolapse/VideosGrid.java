/*
 * Lists the .mp4 files in the folder named by the launching intent and shows them in a vertical
 * list, one row per file. A tap opens the video in an outside player. The context menu either
 * deletes the selected video after a confirmation dialog or shares it. The `files` list is filled
 * in onCreate before setUpList builds the adapter from it, and the list's indices are the
 * positions used by the click handler, the context menu and the delete dialog.
 */
package es.com.brarivex.photolapse;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.com.brarivex.photolapse.clases.VideoGridAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideosGrid extends AppCompatActivity {

    RecyclerView videosRecycler;
    RecyclerView.LayoutManager layoutManager;
    private VideoGridAdapter adapter;
    String folder = "";
    List<File> files = new ArrayList<>();

    /**
     * Must run after `files` and `videosRecycler` are set, since the adapter is built from the
     * list and attached to the recycler here.
     */
    private void setUpList() {

        adapter = new VideoGridAdapter(getApplicationContext(), files);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(videosRecycler.getContext(), DividerItemDecoration.VERTICAL);
        // Context.getDrawable(int) exists only from API 21, so older devices load the divider
        // through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dividerItemDecoration.setDrawable(getDrawable(R.drawable.divider));
        else dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        videosRecycler.addItemDecoration(dividerItemDecoration);
        videosRecycler.setAdapter(adapter);
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The adapter position of the tapped row is also its index in `files`.
                int pos = videosRecycler.getChildAdapterPosition(v);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + files.get(pos).getAbsolutePath()));
                // Replaces the data set in the constructor and adds the MIME type, so the system
                // offers apps that play MP4 video.
                intent.setDataAndType(Uri.parse("file://" + files.get(pos).getAbsolutePath()), "video/mp4");
                startActivity(intent);
            }
        });

        adapter.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

    }

    /**
     * Makes the toolbar's up arrow act like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * `position` must index both `files` and the adapter's rows. The listeners capture `path` and
     * `position` at the moment the dialog opens.
     */
    public void confirmDelete(final String path, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog);
        builder.setMessage(getString(R.string.estas_seguro));

        // The dialog cannot be dismissed by tapping outside it, so one of the two buttons must be
        // chosen.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The file is deleted first, then its entry is dropped from the list. Then
                        // the adapter is told that a single row went away, which avoids refreshing
                        // the whole list.
                        new File(path).delete();
                        files.remove(position);
                        videosRecycler.getAdapter().notifyItemRemoved(position);
                    }
                });

        builder.setNegativeButton(R.string.cancelar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.borrar_video));
        alert.setIcon(R.drawable.ico_warning);
        alert.show();

    }

    /**
     * Before any menu action runs, the selected row comes from the adapter. If reading it throws,
     * the item goes to the default handling with no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pos;
        try {
            pos = (((VideoGridAdapter) videosRecycler.getAdapter()).getSelectedPosition());
        } catch (Exception ex) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            // Menu.FIRST deletes, after confirmation; Menu.FIRST + 1 shares the video together
            // with a store link.
            case Menu.FIRST:
                confirmDelete(files.get(pos).getAbsolutePath(), pos);
                break;
            case Menu.FIRST + 1:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.parse("file://" + files.get(pos).getAbsolutePath());
                sendIntent.setType("video/mp4");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.vid_create) + " - " + "https://play.google.com/store/apps/details?id=es.com.brarivex.photolapse");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_vid)));
                break;
            default:
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_grid);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.videos));
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        folder = getIntent().getStringExtra("folder");
        getSharedPreferences("config", Context.MODE_PRIVATE);
        File[] allFiles;

        // A null extra becomes an empty path. listFiles then returns null for it, which yields an
        // empty list.
        File directory = new File(folder != null ? folder : "");
        allFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp4");
            }
        });

        // Copied into an ArrayList because the fixed-size list from Arrays.asList throws on
        // remove, which confirmDelete needs. A missing folder lists nothing.
        files = new ArrayList<>(Arrays.asList(allFiles != null ? allFiles : new File[0]));

        videosRecycler = findViewById(R.id.rv_videos);
        videosRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        videosRecycler.setLayoutManager(layoutManager);

        // Long presses on the list open the context menu handled in onContextItemSelected.
        registerForContextMenu(videosRecycler);

        setUpList();


    }
}
