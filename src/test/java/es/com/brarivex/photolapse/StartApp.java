/*
 * Drives one startup from launcher to first screen. The launcher activity is found through the
 * manifest's launch intent and created by reflection. Whatever activity it starts is then built
 * from the recorded intent. That second screen's decor view is printed by a recursive walk over
 * its text views, then measured, laid out and drawn into a fixed-size bitmap.
 */
package es.com.brarivex.photolapse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric: launches the manifest's launcher activity, grants the
 * two permissions it asks for, answers the request as Android would, and shows Inicio: its title
 * and each row are printed, and the screen is saved as target/start/inicio.png.
 * Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String[] permisos = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The grant makes permission checks pass, but the result callback below is still called by
        // hand, because no prompt answers the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is resolved by name, so the test follows whatever the manifest marks as
        // launcher. asSubclass throws ClassCastException if that class is not an Activity.
        Activity start = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        start.onRequestPermissionsResult(200, permisos,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // This returns null if nothing was started, and the getComponent call below then throws
        // and fails the test.
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling runs work the screen posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // The decor view has no real window to size it, so it is measured and laid out by hand to
        // exactly the bitmap's 480x1600; otherwise it could draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        Bitmap bitmap = Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // module root.
        File png = new File("target/start/inicio.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }

    /** Prints the text of every visible TextView, one row (a ViewGroup of texts) a line. */
    private void print(View v) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            StringBuilder row = new StringBuilder();
            // A group counts as a row only if it has children and each one is a visible TextView.
            // An empty group starts false, so it falls through to the recursion, which prints
            // nothing. For example, two TextViews "A" and "B" print "A | B", while a TextView
            // beside an ImageView is recursed into and prints "A" alone.
            boolean texts = g.getChildCount() > 0;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // A hidden TextView also clears the flag, so its group is recursed into, where the
                // visibility check at the top skips it.
                if (c instanceof TextView && c.getVisibility() == View.VISIBLE) row.append(row.length() > 0 ? " | " : "").append(((TextView) c).getText());
                else texts = false;
            }
            if (texts) {
                System.out.println(row);
                return;
            }
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        }
    }
}
