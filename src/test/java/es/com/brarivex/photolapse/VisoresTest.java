/*
 * Tests the photo grid, the full-screen photo pager and the video list, reusing VisorFotosTest's
 * static helpers to build one lapse folder. The grids are opened through a real tap on VisorFotos,
 * so they receive the extras that screen sends. The pager is built from a hand-made intent. Shares
 * are checked by unwrapping the chooser, and pinch zoom by dispatching synthetic two-finger events
 * to the ViewPager. The class runs with legacy graphics, and the first test switches to native.
 */
package es.com.brarivex.photolapse;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static es.com.brarivex.photolapse.VisorFotosTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import es.com.brarivex.photolapse.clases.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VisoresTest {

    /**
     * Both fields are set by grid() or videos(). jpgs is indexed in name order a, b, c, not in the
     * order the files are written.
     */
    File d;
    File[] jpgs = new File[3];

    /** Opens the one lapse folder from VisorFotos with a tap, as the user does. */
    <T extends Activity> T fromVisor(Class<T> cls) {
        VisorFotos v = open();
        list(v, R.id.rv_lapsos).getChildAt(0).performClick();
        // started() consumes the intent VisorFotos recorded, and the target activity is built from
        // that intent.
        return Robolectric.buildActivity(cls, started(v, cls)).setup().get();
    }

    FotosGrid grid() throws Exception {
        d = dir("20260101_100000", INFO);
        // c.jpg is written first, so the grid's name order differs from creation order.
        jpgs[2] = jpg(d, "c.jpg", Color.BLUE);
        jpgs[0] = jpg(d, "a.jpg", Color.RED);
        jpgs[1] = jpg(d, "b.jpg", Color.GREEN);
        return fromVisor(FotosGrid.class);
    }

    VideosGrid videos() throws Exception {
        d = dir("20260101_100000", INFO);
        write(d, "v1.mp4", "0123456789");
        write(d, "v2.mp4", "01234");
        return fromVisor(VideosGrid.class);
    }

    View page(ViewPagerFotos p) {
        ViewPager vp = p.findViewById(R.id.vp_fotos);
        return ((FragmentPagerAdapter) vp.getAdapter()).getItem(vp.getCurrentItem()).getView();
    }

    ViewPagerFotos pager() throws Exception {
        grid();
        ArrayList<String> paths = new ArrayList<>();
        for (File f : jpgs) paths.add(f.getAbsolutePath());
        // pos 2 selects c.jpg, the last of the three.
        Intent i = new Intent().putStringArrayListExtra("listFotos", paths).putExtra("pos", 2);
        return Robolectric.buildActivity(ViewPagerFotos.class, i).setup().get();
    }

    View row(RecyclerView rv, String name) {
        // Rows are looked up by name because the video order is not asserted. An absent name fails
        // with an exception once getChildAt returns null.
        for (int i = 0; ; i++) if (text(rv.getChildAt(i), R.id.nombre_video).equals(name)) return rv.getChildAt(i);
    }

    static void shared(Activity a, String type, File f) {
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals(type, s.getType());
        assertEquals("file://" + f.getAbsolutePath(), s.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(s.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + a.getPackageName()));
    }

    static MotionEvent touch(int action, int pointers, float span, long t) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            // Fingers sit on y=200, symmetric about x=160, so their distance equals span. For
            // example, span 200 places them at 260 and 60.
            pc[i].x = 160 + (i == 0 ? span : -span) / 2;
            pc[i].y = 200;
        }
        return MotionEvent.obtain(0, t, action, pointers, pp, pc, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotosGridShowsPhotosByName() throws Exception {
        RecyclerView rv = list(grid(), R.id.rv_fotos);
        assertEquals(3, rv.getChildCount());
        until(() -> shows(rv.getChildAt(0).findViewById(R.id.iv_foto_grid), Color.RED)
                && shows(rv.getChildAt(1).findViewById(R.id.iv_foto_grid), Color.GREEN)
                && shows(rv.getChildAt(2).findViewById(R.id.iv_foto_grid), Color.BLUE));
    }

    @Test
    public void fotosGridTapOpensPagerShowingThatPhoto() throws Exception {
        FotosGrid g = grid();
        list(g, R.id.rv_fotos).getChildAt(1).performClick();
        Intent i = started(g, ViewPagerFotos.class);
        assertEquals(Arrays.asList(jpgs[0].getPath(), jpgs[1].getPath(), jpgs[2].getPath()), i.getStringArrayListExtra("listFotos"));
        assertEquals(1, i.getIntExtra("pos", -1));
        View p = page(Robolectric.buildActivity(ViewPagerFotos.class, i).setup().get());
        assertEquals("b.jpg", text(p, R.id.tv_tit_foto));
        assertEquals("(2/3)", text(p, R.id.tv_contador));
        assertEquals("64x48px", text(p, R.id.tv_res2));
        assertEquals(Formatter.formatFileSize(g, jpgs[1].length()), text(p, R.id.tv_size2));
        until(() -> shows(p.findViewById(R.id.iv_foto_fr), Color.GREEN));
    }

    @Test
    public void fotosGridDeletesAfterConfirmation() throws Exception {
        FotosGrid g = grid();
        RecyclerView rv = list(g, R.id.rv_fotos);
        menu(g, rv, 1, 1);
        assertTrue(jpgs[1].exists());
        press(BUTTON_POSITIVE);
        assertFalse(jpgs[1].exists());
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void fotosGridSharesAsJpeg() throws Exception {
        FotosGrid g = grid();
        menu(g, list(g, R.id.rv_fotos), 2, 2);
        shared(g, "image/jpeg", jpgs[2]);
    }

    @Test
    public void pagerSharesShownPhoto() throws Exception {
        ViewPagerFotos p = pager();
        page(p).findViewById(R.id.ib_share_foto).performClick();
        shared(p, "image/jpeg", jpgs[2]);
    }

    @Test
    public void pagerSidewaysPinchZoomsUpToSixTimesAndKeepsThePage() throws Exception {
        ViewPagerFotos p = pager();
        ViewPager vp = p.findViewById(R.id.vp_fotos);
        TouchImageView iv = page(p).findViewById(R.id.iv_foto_fr);
        vp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 200, 0));
        // The second finger goes down with its index 1 in the action's pointer-index bits.
        vp.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200, 10));
        vp.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 300, 20));
        vp.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 450, 30));
        // The expected 1.5 is the ratio 450/300, so the move to span 300 serves as the starting
        // span.
        assertEquals(1.5f, iv.getCurrentZoom(), 0.01f);
        // Spans grow to 150 * 19 = 2850, far past six times the start, so zoom must stop at 6. No
        // sideways movement happens, so the pager must stay on page 2.
        for (int t = 4; t < 20; t++) vp.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 150 * t, t * 10));
        vp.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 2850, 200));
        assertEquals(6f, iv.getCurrentZoom(), 0.01f);
        assertEquals(2, vp.getCurrentItem());
    }

    @Test
    public void videosGridListsNameAndSize() throws Exception {
        RecyclerView rv = list(videos(), R.id.rv_videos);
        assertEquals(2, rv.getChildCount());
        // v1 holds ten bytes and v2 five, shown as the size label followed by 10 B and 5 B.
        assertEquals(s(R.string.size2) + " 10 B", text(row(rv, "v1.mp4"), R.id.size_video));
        assertEquals(s(R.string.size2) + " 5 B", text(row(rv, "v2.mp4"), R.id.size_video));
    }

    @Test
    public void videosGridTapPlaysVideo() throws Exception {
        VideosGrid g = videos();
        row(list(g, R.id.rv_videos), "v2.mp4").performClick();
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("video/mp4", i.getType());
        assertEquals("file://" + new File(d, "v2.mp4").getAbsolutePath(), i.getData().toString());
    }

    @Test
    public void videosGridWithoutItsFolderShowsNoVideos() throws Exception {
        // Covers an intent with no folder extra and one naming a folder that does not exist, and
        // both must give an empty list.
        for (Intent i : new Intent[]{new Intent(), new Intent().putExtra("folder", new File(dir("", null), "gone").getPath())}) {
            VideosGrid g = Robolectric.buildActivity(VideosGrid.class, i).setup().get();
            assertEquals(0, list(g, R.id.rv_videos).getAdapter().getItemCount());
        }
    }

    @Test
    public void videosGridDeletesAfterConfirmationAndShares() throws Exception {
        VideosGrid g = videos();
        RecyclerView rv = list(g, R.id.rv_videos);
        File v1 = new File(d, "v1.mp4");
        row(rv, "v1.mp4").performLongClick();
        // Item 2 shares the video. Item 1 deletes it only after confirmation, after which the list
        // drops the row and only v2.mp4 remains.
        g.onContextItemSelected(new RoboMenuItem(2));
        shared(g, "video/mp4", v1);
        g.onContextItemSelected(new RoboMenuItem(1));
        assertTrue(v1.exists());
        press(BUTTON_POSITIVE);
        assertFalse(v1.exists());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("v2.mp4", text(list(g, R.id.rv_videos).getChildAt(0), R.id.nombre_video));
    }
}
