/*
 * Tests the lapse list screen and supplies helpers that VisoresTest imports statically. The
 * helpers build lapse folders under the app's save directory on Robolectric's external storage,
 * filled with solid-colour JPEGs, dummy videos and an optional info.txt. They also open the
 * activity, force a layout of its list, and act on rows, context menus and the latest dialog.
 * Images are checked by sampling a centre pixel, and asynchronous loads by polling with until().
 * Deletes run on a paused executor, so a test can see the progress panel and optionally cancel
 * before the work is drained.
 */
package es.com.brarivex.photolapse;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisorFotosTest {

    /**
     * Four semicolon-separated fields. A folder holding this file shows the Dropbox icon in the
     * listing test, and the details test expects one field per line.
     */
    static final String INFO = "Start: 01/01/2026 10:00:00;Interval: 0d 00:00:10;Resolution: Default;Cloud: Dropbox";

    /**
     * An empty name yields the save directory itself, and a null info leaves the folder without
     * info.txt. mkdirs does nothing when the folder exists, so a repeat call just rebuilds the
     * path.
     */
    static File dir(String name, String info) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), s(R.string.dir_save) + "/" + name);
        d.mkdirs();
        if (info != null) write(d, "info.txt", info);
        return d;
    }

    static File write(File d, String name, String text) throws Exception {
        // Files.write creates or truncates the file and writes the string in the platform default
        // charset.
        return Files.write(new File(d, name).toPath(), text.getBytes()).toFile();
    }

    /**
     * A 64x48 frame of a single colour, saved as a JPEG at quality 95, keeps its centre close
     * enough to that colour for shows() to match.
     */
    static File jpg(File d, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(d, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        return f;
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier ok) throws Exception {
        // Polls up to 200 times at 25 ms intervals, about five seconds in all. Each round idles
        // the main looper so results posted there are delivered, and the final assert fails on
        // timeout.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    /** True once the view shows a bitmap whose centre has the colour given. */
    static boolean shows(ImageView v, int color) {
        Drawable d = v.getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // JPEG shifts colours slightly, so the summed channel difference only has to stay under
        // 40. For pure red, a pixel of (250, 4, 3) gives 5 + 4 + 3 = 12 and passes.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                + Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }

    static RecyclerView list(Activity a, int id) {
        // Posted work finishes first, so the list lays out current data.
        idle();
        RecyclerView rv = a.findViewById(id);
        // Robolectric gives the view no real size, so a 480x1600 measure and layout are forced to
        // create row views. getChildAt(i) then returns the i-th visible row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Only the most recently shown dialog is reachable, so message() and press() act on the
        // last one opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return text(dialog().getWindow().getDecorView(), android.R.id.message);
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static Intent started(Activity a, Class<?> cls) {
        // Consumes the next queued start, so repeated calls return later starts in order. A null
        // result makes getComponent throw.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static void menu(Activity a, RecyclerView rv, int row, int id) {
        // The long click registers the row for the context menu, and the item is then passed
        // straight to onContextItemSelected. In this class, id 1 shows details, 2 opens the
        // converter, and 3 to 5 delete photos, videos or the folder.
        rv.getChildAt(row).performLongClick();
        a.onContextItemSelected(new RoboMenuItem(id));
        idle();
    }

    static VisorFotos open() {
        return Robolectric.buildActivity(VisorFotos.class).setup().get();
    }

    /** Runs the menu item's delete on an executor the test drives; cancels first if asked. */
    static void delete(VisorFotos v, int id, boolean cancel) {
        PausedExecutorService ex = new PausedExecutorService();
        // AsyncTask work goes to an executor that runs nothing until runAll, so the progress panel
        // is visible and can be cancelled before any file is touched.
        ShadowPausedAsyncTask.overrideExecutor(ex);
        menu(v, list(v, R.id.rv_lapsos), 0, id);
        press(BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.rel_pb_del).getVisibility());
        if (cancel) v.findViewById(R.id.bt_cancel_del).performClick();
        // Draining the executor runs the delete, and idling then delivers its completion on the
        // main thread, after which the panel must be gone.
        ex.runAll();
        idle();
        ex.shutdown();
        assertEquals(View.GONE, v.findViewById(R.id.rel_pb_del).getVisibility());
    }

    @Test
    public void listsNewestFirstWithCountsCloudAndFirstPhoto() throws Exception {
        File old = dir("20260101_100000", INFO);
        jpg(old, "b.jpg", Color.BLUE);
        jpg(old, "a.jpg", Color.RED);
        write(old, "v.mp4", "x");
        dir("20260102_100000", null);
        RecyclerView rv = list(open(), R.id.rv_lapsos);
        View newer = rv.getChildAt(0), older = rv.getChildAt(1);
        assertEquals("20260102_100000", text(newer, R.id.nombre_lapso));
        assertEquals("20260101_100000", text(older, R.id.nombre_lapso));
        // Two JPEGs count as photos, and v.mp4 counts as a video even though it only holds "x".
        // info.txt is counted as neither.
        assertEquals("Photos: 2", text(older, R.id.num_fotos));
        assertEquals("Videos: 1", text(older, R.id.num_videos));
        assertEquals("Photos: 0", text(newer, R.id.num_fotos));
        assertEquals(R.drawable.dropbox_icon,
                shadowOf(((ImageView) older.findViewById(R.id.iv_cloud)).getDrawable()).getCreatedFromResId());
        until(() -> shows(older.findViewById(R.id.iv_foto), Color.RED));
    }

    @Test
    public void rowsReusedOnScrollShowNoStaleCloudIcon() throws Exception {
        // Thirty folders are named 20260110 to 20260139, and only those from 30 up get info.txt.
        // Scrolling reuses rows that showed the icon for folders without it, and each visible row
        // must show the icon exactly when its folder has info.txt.
        for (int i = 10; i < 40; i++) dir("202601" + i + "_100000", i >= 30 ? INFO : null);
        RecyclerView rv = list(open(), R.id.rv_lapsos);
        rv.scrollBy(0, 3000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            // dir() only rebuilds the path here, because the folder exists. The row name is the
            // assertion message.
            assertEquals(text(r, R.id.nombre_lapso), new File(dir(text(r, R.id.nombre_lapso), null), "info.txt").exists(),
                    ((ImageView) r.findViewById(R.id.iv_cloud)).getDrawable() != null);
        }
    }

    @Test
    public void showsEmptyStateWithoutLapsesOrWhenSaveDirCannotBeListed() throws Exception {
        // With an empty name, the save directory exists but holds no lapse folders.
        File save = dir("", null);
        VisorFotos v = open();
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_sin_fotos).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.rv_lapsos).getVisibility());
        save.delete();
        // A plain file stands where the directory was, so listing it fails, and the screen must
        // still show the empty state.
        write(save.getParentFile(), save.getName(), "not a folder");
        v = open();
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_sin_fotos).getVisibility());
    }

    @Test
    public void tapOpensPhotosVideosAsksWhichOrToastsEmpty() throws Exception {
        // Sorted newest-first by name, the rows come out as v, p, m and e, which is the order
        // tapped below.
        jpg(dir("p", null), "a.jpg", Color.RED);
        write(dir("v", null), "a.mp4", "x");
        File m = dir("m", null);
        jpg(m, "a.jpg", Color.RED);
        write(m, "a.mp4", "x");
        dir("e", INFO);
        VisorFotos v = open();
        RecyclerView rv = list(v, R.id.rv_lapsos);
        rv.getChildAt(0).performClick();
        assertTrue(started(v, VideosGrid.class).getStringExtra("folder").endsWith("/v"));
        rv.getChildAt(1).performClick();
        assertTrue(started(v, FotosGrid.class).getStringExtra("folder").endsWith("/p"));
        rv.getChildAt(2).performClick();
        // With both photos and videos present, a dialog asks which to open: positive opens photos
        // and negative opens videos.
        press(BUTTON_POSITIVE);
        assertEquals(m.getAbsolutePath(), started(v, FotosGrid.class).getStringExtra("folder"));
        rv.getChildAt(2).performClick();
        press(BUTTON_NEGATIVE);
        assertEquals(m.getAbsolutePath(), started(v, VideosGrid.class).getStringExtra("folder"));
        // e holds only info.txt, so it has neither photos nor videos and only gets a toast.
        rv.getChildAt(3).performClick();
        assertNull(shadowOf(v).getNextStartedActivity());
        assertEquals(s(R.string.no_hay_fotos_vid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnFolderGoneSinceListDropsRow() throws Exception {
        File d = dir("20260101_100000", null);
        VisorFotos v = open();
        RecyclerView rv = list(v, R.id.rv_lapsos);
        // The folder vanishes after listing, so the tap must drop the row and show a toast instead
        // of opening anything.
        d.delete();
        rv.getChildAt(0).performClick();
        assertNull(shadowOf(v).getNextStartedActivity());
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(s(R.string.carp_no_ex), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowInfoFieldsOneALine() throws Exception {
        dir("20260101_100000", INFO);
        VisorFotos v = open();
        menu(v, list(v, R.id.rv_lapsos), 0, 1);
        // Each semicolon becomes a newline, and a newline also follows the last field.
        assertEquals(INFO.replace(";", "\n") + "\n", message());
    }

    @Test
    public void withoutInfoTxtNoCloudIconAndNoInfoDetails() throws Exception {
        dir("20260101_100000", null);
        VisorFotos v = open();
        RecyclerView rv = list(v, R.id.rv_lapsos);
        assertNull(((ImageView) rv.getChildAt(0).findViewById(R.id.iv_cloud)).getDrawable());
        menu(v, rv, 0, 1);
        assertEquals(s(R.string.no_info_disponible), message());
    }

    @Test
    public void deletePhotosKeepsVideosAndShowsProgress() throws Exception {
        File d = dir("20260101_100000", INFO);
        jpg(d, "a.jpg", Color.RED);
        jpg(d, "b.jpg", Color.RED);
        write(d, "v.mp4", "x");
        VisorFotos v = open();
        // Item 3 deletes photos. The counter reads done over total, here 2/2, and info.txt and
        // v.mp4 remain as two entries.
        delete(v, 3, false);
        assertEquals("2/2", text(v.getWindow().getDecorView(), R.id.tv_del));
        assertEquals(2, d.list().length);
        View row = list(v, R.id.rv_lapsos).getChildAt(0);
        assertEquals("Photos: 0", text(row, R.id.num_fotos));
        assertEquals("Videos: 1", text(row, R.id.num_videos));
    }

    @Test
    public void deleteVideosKeepsPhotos() throws Exception {
        File d = dir("20260101_100000", null);
        jpg(d, "a.jpg", Color.RED);
        write(d, "v.mp4", "x");
        VisorFotos v = open();
        // Item 4 deletes videos. There is one video, so the counter reads 1/1, and the photo
        // survives.
        delete(v, 4, false);
        assertEquals("1/1", text(v.getWindow().getDecorView(), R.id.tv_del));
        assertTrue(new File(d, "a.jpg").exists());
        assertFalse(new File(d, "v.mp4").exists());
        assertEquals("Videos: 0", text(list(v, R.id.rv_lapsos).getChildAt(0), R.id.num_videos));
    }

    @Test
    public void deleteFolderRemovesItAndItsRow() throws Exception {
        File d = dir("20260102_100000", INFO);
        jpg(d, "a.jpg", Color.RED);
        dir("20260101_100000", null);
        VisorFotos v = open();
        // Item 5 deletes the folder of row 0, which is the newer 20260102 folder, so the older
        // folder becomes the only row.
        delete(v, 5, false);
        assertFalse(d.exists());
        RecyclerView rv = list(v, R.id.rv_lapsos);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("20260101_100000", text(rv.getChildAt(0), R.id.nombre_lapso));
    }

    @Test
    public void cancelledFolderDeleteKeepsFolderAndRow() throws Exception {
        File d = dir("20260101_100000", INFO);
        // Thirty photos plus info.txt give 31 entries, and cancelling before the executor runs
        // must leave all of them.
        for (int i = 0; i < 30; i++) jpg(d, i + ".jpg", Color.RED);
        VisorFotos v = open();
        delete(v, 5, true);
        assertEquals(31, d.list().length);
        assertEquals(1, list(v, R.id.rv_lapsos).getAdapter().getItemCount());
        assertEquals(s(R.string.del_cancelado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makeVideoOpensConverterOnFolder() throws Exception {
        File d = dir("20260101_100000", null);
        VisorFotos v = open();
        menu(v, list(v, R.id.rv_lapsos), 0, 2);
        // The converter gets the folder under the extra "path", whereas the grids get it under
        // "folder".
        assertEquals(d.getAbsolutePath(), started(v, Mp4Converter.class).getStringExtra("path"));
    }

    @Test
    public void bannerLoadsAfterOneSecond() {
        VisorFotos v = open();
        android.view.ViewGroup ads = v.findViewById(R.id.ad_container_visor);
        assertEquals(0, ads.getChildCount());
        // The banner appears only after a task delayed by one second on the main looper runs, and
        // idleFor advances the clock to fire it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }
}
