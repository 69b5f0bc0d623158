/*
 * Runs the Mp4Converter activity on folders of generated JPEGs and checks the videos it encodes
 * through a bundled ffmpeg binary, along with the resolution choices, renaming, cancelling and
 * error display. open builds the activity with the folder path as the path extra and waits until
 * the ffmpeg file in the files directory becomes executable. encode presses the encode button and
 * polls the percentage text until it reports 100% or ERROR. The encoding runs off the main thread,
 * so the helpers alternate real sleeps with main-looper idles to let its updates reach the views.
 */
package es.com.brarivex.photolapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Mp4ConverterTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File folder(String name) {
        File d = new File(Environment.getExternalStorageDirectory(), name);
        d.mkdirs();
        return d;
    }

    /**
     * Builds a solid-colour image of the given size and returns it as JPEG bytes at quality 90.
     */
    private static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void photos(File dir, byte[] data, int n) throws Exception {
        for (int i = 1; i <= n; i++) {
            // Writes copies named IMG_000001.jpg to IMG_00000n.jpg, the sequential naming the
            // converter encodes from.
            Files.write(new File(dir, String.format("IMG_%06d.jpg", i)).toPath(), data);
        }
    }

    private static Mp4Converter open(File dir) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Mp4Converter.class)
                .putExtra("path", dir.getAbsolutePath());
        Mp4Converter a = Robolectric.buildActivity(Mp4Converter.class, i).setup().get();
        File ff = new File(a.getFilesDir(), "ffmpeg");
        // Waits up to 200 × 50 ms, that is 10 seconds, idling the looper each round so the
        // activity can finish installing the binary.
        for (int t = 0; t < 200 && !ff.canExecute(); t++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ff.canExecute());
        return a;
    }

    private static String text(Mp4Converter a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(Mp4Converter a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        idle();
    }

    private static void encode(Mp4Converter a) throws Exception {
        a.findViewById(R.id.bt_mp4).performClick();
        // Waits up to 600 × 100 ms, that is 60 seconds. (?s) lets the text carry more lines after
        // 100% or ERROR.
        for (int t = 0; t < 600 && !text(a, R.id.tv_porcen).matches("(?s)(100%|ERROR).*"); t++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static int shown(Mp4Converter a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void encodesChosenFpsAndResolutionThenPlaySharesAndNewVideoResets() throws Exception {
        File dir = folder("lapso1");
        photos(dir, jpeg(320, 240, Color.BLUE), 3);
        // Android's own VM policy for the app's target, which forbids sharing a file:// URI.
        StrictMode.initVmDefaults(RuntimeEnvironment.getApplication().getApplicationInfo());
        Mp4Converter a = open(dir);
        // A 320x240 photo offers exactly two resolution choices.
        assertEquals(2, ((Spinner) a.findViewById(R.id.spin_res)).getCount());
        select(a, R.id.spin_fps, 2);
        select(a, R.id.spin_res, 0);
        select(a, R.id.spin_compres, 0);
        // The expected name combines the chosen frame rate and resolution, and the name field must
        // already show it before encoding.
        String name = "video_10fps_144p.mp4";
        assertTrue(text(a, R.id.tv_nom_video).endsWith(name));
        encode(a);
        assertTrue(text(a, R.id.tv_porcen).startsWith("100%"));
        File video = new File(dir, name);
        assertTrue(video.length() > 0);
        // Relies on an ffprobe binary on the host PATH to read the real stream size and frame
        // rate.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=width,height,r_frame_rate", "-of", "csv=p=0", video.getPath()).start();
        // 144x108 keeps the photos' 4:3 shape: 144 × 240 / 320 = 108. The rate of 10/1 is the 10
        // fps choice.
        assertEquals("144,108,10/1", new String(p.getInputStream().readAllBytes()).trim());
        assertTrue(text(a, R.id.tv_haciendo_video).startsWith(
                a.getString(R.string.vid_sav) + ": " + dir.getAbsolutePath() + "\n"));

        a.findViewById(R.id.ib_play_vid).performClick();
        // Play must open the video through a file URI.
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file://" + video.getPath(), play.getData().toString());
        a.findViewById(R.id.bt_share_vid).performClick();
        // Share goes through a chooser, so the actual send intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Starting a new video must reset the progress, hide play, show the encode button and
        // re-enable the spinners.
        a.findViewById(R.id.bt_nueva).performClick();
        assertEquals(View.VISIBLE, shown(a, R.id.bt_mp4));
        assertEquals(View.GONE, shown(a, R.id.ib_play_vid));
        assertEquals("0%", text(a, R.id.tv_porcen));
        assertTrue(a.findViewById(R.id.spin_fps).isEnabled());
    }

    @Test
    public void dateNamedPhotosAreRenamedInNameOrderThenEncoded() throws Exception {
        File dir = folder("lapso2");
        byte[][] data = new byte[5][];
        for (int i = 0; i < 5; i++) {
            // Each photo gets a different red level, so the byte comparison below proves the order
            // the files were renamed in.
            data[i] = jpeg(64, 48, Color.rgb(50 * i, 0, 0));
            Files.write(new File(dir, "2026-01-01_10-00-0" + i + ".jpg").toPath(), data[i]);
        }
        Mp4Converter a = open(dir);
        assertEquals(View.VISIBLE, shown(a, R.id.tv_aviso_ren));
        encode(a);
        // All five date-named files must be renamed, and in name order: 10-00-00 becomes
        // IMG_000001 and 10-00-04 becomes IMG_000005.
        assertEquals("5/5", text(a, R.id.tv_ren));
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(data[i], Files.readAllBytes(new File(dir, "IMG_00000" + (i + 1) + ".jpg").toPath()));
        }
        assertTrue(text(a, R.id.tv_porcen).startsWith("100%"));
        // With no selection made, the defaults give 25 fps and 144p.
        assertTrue(new File(dir, "video_25fps_144p.mp4").length() > 0);
    }

    @Test
    public void resolutionChoicesFollowFirstPhotoSize() throws Exception {
        File small = folder("small");
        photos(small, jpeg(64, 48, Color.RED), 1);
        // A 64x48 photo allows only one resolution.
        assertEquals(1, ((Spinner) open(small).findViewById(R.id.spin_res)).getCount());
        File large = folder("large");
        photos(large, jpeg(1920, 1080, Color.RED), 1);
        Spinner res = open(large).findViewById(R.id.spin_res);
        // A 1920x1080 photo offers seven resolutions, with the full-size entry preselected.
        assertEquals(7, res.getCount());
        assertEquals("1080p (Full HD)", res.getSelectedItem());
    }

    @Test
    public void cancelAsksStopsFfmpegAndDeletesPartialVideo() throws Exception {
        File dir = folder("lapso3");
        // Three thousand 720p photos keep ffmpeg busy long enough for the cancel to land
        // mid-encode.
        photos(dir, jpeg(1280, 720, Color.RED), 3000);
        Mp4Converter a = open(dir);
        select(a, R.id.spin_compres, 8);
        File video = new File(dir, "video_25fps_1080p (Full HD).mp4");
        a.findViewById(R.id.bt_mp4).performClick();
        // Polls up to 3000 × 20 ms for ffmpeg to create the output. The looper is not idled here,
        // because the file comes from the external process.
        for (int t = 0; t < 3000 && !video.exists(); t++) {
            Thread.sleep(20);
        }
        assertTrue(video.exists());
        a.findViewById(R.id.bt_cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirms the cancel dialog with its positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int t = 0; t < 400 && !text(a, R.id.tv_haciendo_video).equals(a.getString(R.string.job_cancel)); t++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(a.getString(R.string.job_cancel), text(a, R.id.tv_haciendo_video));
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, shown(a, R.id.bt_nueva));
        // Allows up to 20 seconds for ffmpeg to exit, then requires that no child process of the
        // test JVM is still alive.
        for (int t = 0; t < 200 && ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive); t++) {
            Thread.sleep(100);
        }
        assertFalse(ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive));
    }

    @Test
    public void emptyFolderShowsAlert() throws Exception {
        Mp4Converter a = open(folder("vacia"));
        assertEquals(View.VISIBLE, shown(a, R.id.tv_alerta));
        // With no photos the encode button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, shown(a, R.id.bt_mp4));
    }

    @Test
    public void ffmpegFailureShowsError() throws Exception {
        File dir = folder("rota");
        // Files with a .jpg name but non-JPEG content make ffmpeg fail, which must show ERROR and
        // hide play.
        photos(dir, "not a jpeg".getBytes(), 2);
        Mp4Converter a = open(dir);
        encode(a);
        assertEquals("ERROR", text(a, R.id.tv_porcen));
        assertEquals(View.GONE, shown(a, R.id.ib_play_vid));
        assertEquals(View.VISIBLE, shown(a, R.id.bt_nueva));
    }
}
