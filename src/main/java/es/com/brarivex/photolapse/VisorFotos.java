/*
 * Lists the folders kept in a directory on external storage and opens their photos or videos. Each
 * onResume rescans the directory and builds a fresh adapter over the folders list. A tap checks
 * the folder's names for .jpg and .mp4 files and opens FotosGrid, VideosGrid or a choice dialog.
 * The long-press context menu shows info.txt, starts Mp4Converter, or confirms one of three
 * background deletes. The deletes share one progress overlay and one cancel button, and they
 * update folders and the adapter on the UI thread when they end. An adaptive banner ad loads one
 * second after creation.
 */
package es.com.brarivex.photolapse;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import es.com.brarivex.photolapse.clases.LapsoAdapter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VisorFotos extends AppCompatActivity {

    RecyclerView folderList;

    private File savedDir;
    /**
     * Folder rows in adapter order. Positions from clicks, the context menu and the delete tasks
     * index into this list, so each removal here is paired with notifyItemRemoved at the same
     * index.
     */
    List<File> folders;
    RecyclerView.LayoutManager layoutManager;

    /**
     * Set by the filename filter in the row click handler and read right after it; both are reset
     * before each scan.
     */
    private boolean hasJpg;
    private boolean hasMp4;

    private RelativeLayout delProgressLayout;
    private TextView delProgressText;
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Kept so the cancel button set up in onCreate can reach whichever delete is running; each
     * confirm dialog replaces its own field.
     */
    private DeletePhotosTask photoDeleteTask;
    private DeleteVideosTask videoDeleteTask;
    private DeleteFolderTask folderDeleteTask;

    /**
     * Runs one second after onCreate through a Handler; the size and unit id are set on the AdView
     * before loadAd, as AdView requires.
     */
    private void loadAd(){
        adView = new AdView(VisorFotos.this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer = findViewById(R.id.ad_container_visor);
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Rebuilds the list from the directories directly inside savedDir. It is called from every
     * onResume, so a new adapter and new listeners are installed each time. A missing savedDir, or
     * one with no subdirectories, shows the tv_sin_fotos message instead.
     */
    private void loadFolders(){
        if (savedDir.exists()) {
            File[] files = savedDir.listFiles();
            // null when the directory cannot be listed, which shows the empty state.
            if (files == null) files = new File[0];
            // File order compares pathnames as strings, so reversed siblings run from the largest
            // name down; names "a" and "b" list as "b", "a".
            Arrays.sort(files, Collections.<File>reverseOrder());   //Ordena las carpetas de lapsos en orden inverso

            folders = new ArrayList<>();

            // Plain files in savedDir are skipped; only directories become rows.
            for (File f : files) {
                if (f.isDirectory()) {
                    folders.add(f);     //Guarda todas las carpetas de lapsos
                }
            }
            if (folders.size() > 0){
                findViewById(R.id.tv_long_click2).setVisibility(View.VISIBLE);
                folderList.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_sin_fotos).setVisibility(View.GONE);
                // Long presses on rows open a context menu whose choices arrive in
                // onContextItemSelected.
                registerForContextMenu(folderList);
                folderList.setHasFixedSize(true);

                // use a linear layout manager
                layoutManager = new LinearLayoutManager(this);
                folderList.setLayoutManager(layoutManager);

                final LapsoAdapter mAdapter = new LapsoAdapter(getApplicationContext(), folders);

                // A Divider between items
                DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(folderList.getContext(), DividerItemDecoration.VERTICAL);
                // Context.getDrawable(int) exists from API 21; older devices load the divider
                // through Resources.
                mDividerItemDecoration.setDrawable((Build.VERSION.SDK_INT >= 21) ? getDrawable(R.drawable.divider) : getResources().getDrawable(R.drawable.divider));
                // Added once, as this runs on every resume.
                if (folderList.getItemDecorationCount() == 0) folderList.addItemDecoration(mDividerItemDecoration);

                // set the adapter
                folderList.setAdapter(mAdapter);

                mAdapter.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's adapter position indexes folders directly.
                        final int position = folderList.getChildAdapterPosition(view);

                        // A folder removed outside the app since the last load is dropped from the
                        // list with a notice instead of being opened.
                        if (folders.get(position).exists()){
                            hasJpg = false;
                            hasMp4 = false;
                            // El filtro solo detecta si hay fotos o vídeos; no devuelve ficheros
                            folders.get(position).listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    // Once both flags are set, the remaining names are not
                                    // checked; for names "x.jpg", "y.mp4", "z.jpg" the third is
                                    // skipped. Matching is case-sensitive, so "A.JPG" counts as
                                    // neither.
                                    if (!hasJpg || !hasMp4) {
                                        if (filename.endsWith(".jpg")) {
                                            hasJpg = true;
                                        } else if (filename.endsWith(".mp4")) {
                                            hasMp4 = true;
                                        }
                                        return false;
                                    }else {
                                        return false;
                                    }
                                }
                            });
                            openFolderContent(hasJpg, hasMp4, position);
                        }else {
                            folders.remove(position);
                            mAdapter.notifyItemRemoved(position);
                            showToast(getString(R.string.carp_no_ex), Toast.LENGTH_LONG);
                        }
                    }
                });
                mAdapter.setOnItemLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }else{
                folderList.setVisibility(View.GONE);
                findViewById(R.id.tv_sin_fotos).setVisibility(View.VISIBLE);
            }
        }else{
            folderList.setVisibility(View.GONE);
            findViewById(R.id.tv_sin_fotos).setVisibility(View.VISIBLE);
        }
    }

    //Calcula el tamaño adaptativo del banner según el ancho de pantalla
    private AdSize buildAdSize(){
        //Determinar el ancho de la pantalla en pixeles y dp
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float widthPixels = outMetrics.widthPixels;
        // Converts the screen width from pixels to dp; 1080 px at density 2.625 gives 411.43 dp,
        // which the cast truncates to an ad width of 411.
        float widthDp = widthPixels / density;

        //Ajustar el ancho del banner
        int adWidth = (int) widthDp;

        //Devolver el tamaño adaptativo
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    /**
     * Offers photos on the positive button or videos on the negative button for a folder holding
     * both. The key listener returns true for every key, so all keys are consumed; Back hides
     * tv_visor and dismisses.
     */
    private void showPhotoVideoChoice(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(VisorFotos.this, R.style.alert_dialog);

        builder.setTitle(R.string.que_ver);
        builder.setCancelable(true);
        CharSequence fotos = getString(R.string.fotos);
        CharSequence videos = getString(R.string.videos);
        builder.setPositiveButton(fotos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openPhotosGrid(position);
            }
        });
        builder.setNegativeButton(videos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openVideosGrid(position);
            }
        });

        AlertDialog dialog = builder.create();
        // Replaces the que_ver title set on the builder, so fotos_videos is the title shown.
        dialog.setTitle(getString(R.string.fotos_videos));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    findViewById(R.id.tv_visor).setVisibility(View.GONE);
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Shows tv_visor while the grid opens; onResume hides it again when the user returns. The grid
     * receives the folder's absolute path as the "folder" extra.
     */
    private void openPhotosGrid(int position){
        findViewById(R.id.tv_visor).setVisibility(View.VISIBLE);
        Intent i = new Intent(getApplicationContext(), FotosGrid.class);
        i.putExtra("folder", folders.get(position).getAbsolutePath());
        startActivity(i);
    }

    private void openVideosGrid(int position){
        findViewById(R.id.tv_visor).setVisibility(View.VISIBLE);
        Intent i = new Intent(getApplicationContext(), VideosGrid.class);
        i.putExtra("folder", folders.get(position).getAbsolutePath());
        startActivity(i);
    }

    /**
     * Chooses by which types were found: only .jpg opens photos, only .mp4 opens videos, both ask
     * the user, and neither shows a notice.
     */
    private void openFolderContent(boolean hasJpg, boolean hasMp4, int position){
        if (hasJpg && !hasMp4){
            openPhotosGrid(position);
        }else if (hasMp4 && !hasJpg){
            openVideosGrid(position);
        }else if (hasMp4 && hasJpg){
            showPhotoVideoChoice(position);
        }else{
            showToast(getString(R.string.no_hay_fotos_vid), Toast.LENGTH_LONG);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Styled like the Dropbox task's toast, but centered on screen; the fallback always uses
     * LENGTH_LONG, whatever length was asked for.
     */
    public void showToast(String msg, int length ){
        try{
            Toast toast = Toast.makeText(getApplicationContext(), msg, length);
            toast.setGravity(Gravity.TOP,0, 0);
            View view = toast.getView();
            LinearLayout toastLayout = (LinearLayout) toast.getView();

            if (Build.VERSION.SDK_INT >= 16) {
                view.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            } else {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));
            }

            int size = toastLayout.getChildCount();
            if (size > 0){
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setGravity(Gravity.CENTER);
            }

            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);

            toast.show();

        }catch (Exception e){
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a folder's info.txt in a dialog that only the Accept button closes. Lines are joined
     * without a separator, then each ";" becomes a line break, so "a;b" followed by "c" shows "a"
     * and "bc" on two lines. A missing file shows no_info_disponible, and a read error keeps
     * whatever was read before it.
     */
    public void showFolderInfo(String path){

        File f = new File(path + File.separator + "info.txt");
        String infoSt = "";
        if (f.exists()) {

            FileInputStream infoIS;
            try {
                infoIS = new FileInputStream(f);

                DataInputStream in = new DataInputStream(infoIS);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;

                while ((strLine = br.readLine()) != null) {
                    infoSt += strLine;
                }
                // Closing the DataInputStream also closes the FileInputStream it wraps.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // String.split drops trailing empty pieces, so a final ";" adds no extra blank line.
            String aux[] = infoSt.split(";");
            infoSt = "";
            for (int i = 0; i < aux.length; i++){
                if (i < aux.length){
                    infoSt += aux[i] + "\n";
                }else {
                    infoSt += aux[i];
                }
            }
        }else{
            infoSt = getString(R.string.no_info_disponible);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VisorFotos.this, R.style.alert_dialog);

        builder.setMessage(infoSt);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.detalles_lapso));
        dialog.setIcon(R.drawable.ico_info);
        dialog.show();
    }

    /**
     * The dialog cannot be dismissed by Back or an outside touch. Accept starts the photo delete
     * for the row's folder, and Cancel only closes.
     */
    public void confirmDeletePhotos(final String folderPath, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(VisorFotos.this, R.style.alert_dialog);

        builder.setMessage(getString(R.string.estas_seguro));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File folder = new File(folderPath);
                // Stored in the field so the overlay's cancel button can stop it.
                photoDeleteTask = new DeletePhotosTask(folder, position);
                photoDeleteTask.execute();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.borrar_fotos));
        dialog.setIcon(R.drawable.ico_warning);
        dialog.show();
    }

    /**
     * Works like confirmDeletePhotos, but the task it starts also removes the folder's row at
     * position when it completes.
     */
    public void confirmDeleteFolder(final String folderPath, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(VisorFotos.this, R.style.alert_dialog);

        builder.setMessage(getString(R.string.estas_seguro));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File folder = new File(folderPath);
                folderDeleteTask = new DeleteFolderTask(folder, position);
                folderDeleteTask.execute();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.borrar_carpeta));
        dialog.setIcon(R.drawable.ico_warning);
        dialog.show();
    }

    /**
     * Same flow for the folder's .mp4 files.
     */
    public void confirmDeleteVideos(final String folderPath, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(VisorFotos.this, R.style.alert_dialog);

        builder.setMessage(getString(R.string.estas_seguro));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File folder = new File(folderPath);
                videoDeleteTask = new DeleteVideosTask(folder, position);
                videoDeleteTask.execute();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.borrar_videos));
        dialog.setIcon(R.drawable.ico_warning);
        dialog.show();
    }

    /**
     * The row comes from the adapter's selected position, not from the item's menu info; if the
     * adapter is missing or that call throws, the item goes to super untouched. Ids 1 to 5 open
     * the info dialog, the MP4 converter, or one of the three delete confirmations, and other ids
     * do nothing here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        try {
            position = ((LapsoAdapter) folderList.getAdapter()).getSelectedPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 1:
                showFolderInfo(folders.get(position).getAbsolutePath());
                break;
            case 2:
                // Mp4Converter gets the folder's absolute path under the "path" extra, unlike the
                // grids, which use "folder".
                Intent i = new Intent(getApplicationContext(), Mp4Converter.class);
                i.putExtra("path", folders.get(position).getAbsolutePath());
                startActivity(i);
                break;
            case 3:
                confirmDeletePhotos(folders.get(position).getAbsolutePath(), position);
                break;
            case 4:
                confirmDeleteVideos(folders.get(position).getAbsolutePath(), position);
                break;
            case 5:
                confirmDeleteFolder(folders.get(position).getAbsolutePath(), position);
                break;
        }
        // Returned for handled ids too, so the result is whatever the superclass gives.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the toolbar, the delayed ad, the delete cancel button and savedDir; the folder list
     * itself is filled in onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visor_fotos);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.visor_fotos));

        // getSupportActionBar() can return null; the resulting exception is caught, so the
        // activity still opens without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        //Cargar el anuncio
        Handler handler = new Handler();
        // The Handler is bound to the main thread's looper here, so loadAd runs on the UI thread
        // after 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 1000);

        delProgressLayout = findViewById(R.id.rel_pb_del);
        delProgressText = findViewById(R.id.tv_del);
        Button cancelDel = findViewById(R.id.bt_cancel_del);
        cancelDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels every task field that is set; cancelling one that already finished has
                // no effect, so finished tasks left in the fields are ignored.
                if (folderDeleteTask != null) {
                    folderDeleteTask.cancel(true);
                }
                if (photoDeleteTask != null) {
                    photoDeleteTask.cancel(true);
                }
                if (videoDeleteTask != null) {
                    videoDeleteTask.cancel(true);
                }
            }
        });

        File sd = Environment.getExternalStorageDirectory();
        // savedDir is the external storage root plus the dir_save string, and loadFolders reads it
        // on each resume.
        savedDir = new File(sd.getAbsolutePath() + File.separator + getString(R.string.dir_save));

        folderList = findViewById(R.id.rv_lapsos);
    }

    /**
     * Reloading here shows folders created or deleted while another screen was open; tv_visor,
     * shown when a grid was opened, is hidden on return.
     */
    @Override
    protected void onResume() {
        loadFolders();
        findViewById(R.id.tv_visor).setVisibility(View.GONE);
        super.onResume();
    }

    /**
     * Deletes the folder's direct entries one by one, reporting progress, then deletes the folder
     * itself unless cancelled. Cancelling stops between files, so some may already be gone.
     * AsyncTask then calls onCancelled instead of onPostExecute, and the row stays.
     */
    private class DeleteFolderTask extends AsyncTask<Void, Integer, Void> {

        File folder;
        File[] files;
        int fileCount = 0;
        int position;

        public DeleteFolderTask(File folder, int position){
            this.folder = folder;
            this.position = position;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread; the overlay it reports to was already shown in
            // onPreExecute.
            files = folder.listFiles();
            // A folder already gone lists as null: nothing to delete.
            if (files == null) files = new File[0];
            fileCount = files.length;

            // cuenta stays one ahead of the files deleted; publishing cuenta - 1 reports 1, 2, 3
            // for three files, shown as "1/3", "2/3", "3/3".
            int cuenta = 1;

            for (File file : files){
                if (isCancelled()){
                    break;
                }else{
                    file.delete();
                    cuenta++;
                    publishProgress(cuenta - 1);
                }
            }
            if (!isCancelled()) {
                // File.delete removes a directory only when it is empty, so this succeeds only
                // once every entry above was removed.
                folder.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            delProgressLayout.setVisibility(View.GONE);
            // Removes the row this task was started for; position was captured when the delete was
            // confirmed.
            folders.remove(position);

            folderList.getAdapter().notifyItemRemoved(position);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with each published count.
            delProgressText.setText(values[0] + "/" + fileCount);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            delProgressLayout.setVisibility(View.GONE);
            showToast(getString(R.string.del_cancelado), Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes only the .jpg files in the folder; the folder and its row remain, so completion just
     * refreshes the list. photoCount is filled by the filter during listing, so the total is known
     * before the first progress update.
     */
    private class DeletePhotosTask extends AsyncTask<Void, Integer, Void> {

        File folder;
        File[] files;
        int photoCount = 0;

        public DeletePhotosTask(File folder, int position){
            this.folder = folder;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // The filter both selects .jpg names and counts them; with three matches photoCount is
            // 3 and progress runs from "1/3" to "3/3".
            files = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    if(filename.endsWith(".jpg")) {
                        photoCount++;
                        return true;
                    }
                    return false;
                }
            });
            // A folder already gone lists as null: nothing to delete.
            if (files == null) files = new File[0];

            int cuenta = 1;

            for (File file : files){
                if (isCancelled()){
                    break;
                }else{
                    try {
                        if (file.getAbsolutePath().endsWith(".jpg")) {
                            file.delete();
                        }
                    }catch (Exception e){
                        Log.e("Excp. delete fotos", e.getMessage());
                    }
                    cuenta++;
                    publishProgress(cuenta - 1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            delProgressLayout.setVisibility(View.GONE);
            // The row stays, so the whole list is redrawn instead of one item being removed.
            folderList.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            delProgressText.setText(values[0] + "/" + photoCount);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            delProgressLayout.setVisibility(View.GONE);
            showToast(getString(R.string.del_cancelado), Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors DeletePhotosTask for .mp4 files, counted in videoCount.
     */
    private class DeleteVideosTask extends AsyncTask<Void, Integer, Void> {

        File folder;
        File[] files;
        int videoCount = 0;

        public DeleteVideosTask(File folder, int position){
            this.folder = folder;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Counts .mp4 names while listing; with two matches progress shows "1/2" then "2/2".
            files = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    if(filename.endsWith(".mp4")) {
                        videoCount++;
                        return true;
                    }
                    return false;
                }
            });
            // A folder already gone lists as null: nothing to delete.
            if (files == null) files = new File[0];

            int cuenta = 1;

            for (File file : files){
                if (isCancelled()){
                    break;
                }else{
                    try {
                        if (file.getAbsolutePath().endsWith(".mp4")) {
                            file.delete();
                        }
                    }catch (Exception e){
                        Log.e("Excp. delete vid", e.getMessage());
                    }
                    cuenta++;
                    publishProgress(cuenta - 1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            delProgressLayout.setVisibility(View.GONE);
            // Redraws every row, since the folder itself is kept.
            folderList.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // videoCount is already final here, because it was set while the files were listed,
            // before any progress was published.
            delProgressText.setText(values[0] + "/" + videoCount);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Hides the overlay and shows the cancelled notice; videos deleted before the cancel
            // stay deleted.
            delProgressLayout.setVisibility(View.GONE);
            showToast(getString(R.string.del_cancelado), Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delProgressLayout.setVisibility(View.VISIBLE);
        }
    }
}
