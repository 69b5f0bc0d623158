/*
 * Checks the permission gate activity under Robolectric by feeding it permission results by hand.
 * Each test builds the activity from the package's launch intent and confirms that it asked for
 * two permissions. When both permissions are granted, the activity starts Inicio and finishes.
 * When either is denied, it starts nothing and shows an alert whose positive button finishes it.
 */
package es.com.brarivex.photolapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermisosGestionTest {

    /**
     * The same pair is passed back in each simulated result, in the order of the result codes
     * given alongside it.
     */
    private static final String[] PERMISOS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private PermisosGestion launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("es.com.brarivex.photolapse");
        // setup() drives create, start and resume, so the permission request asserted next must
        // already exist once it returns.
        ActivityController<PermisosGestion> c = Robolectric.buildActivity(PermisosGestion.class, launcher).setup();
        assertTrue(shadowOf(c.get()).getLastRequestedPermission().requestedPermissions.length == 2);
        return c.get();
    }

    @Test
    public void grantedReachesInicio() {
        PermisosGestion p = launch();
        // Robolectric shows no system prompt, so the answer is delivered by calling the result
        // callback directly, with request code 200.
        p.onRequestPermissionsResult(200, PERMISOS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(Inicio.class.getName(), next.getComponent().getClassName());
        assertTrue(p.isFinishing());
    }

    @Test
    public void deniedShowsDialogWhoseButtonCloses() {
        PermisosGestion p = launch();
        p.onRequestPermissionsResult(200, PERMISOS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Only the permission request was started, not Inicio.
        assertEquals(null, shadowOf(p).getNextStartedActivity().getComponent());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work may be posted to the main looper, and idling runs it before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
    }
}
