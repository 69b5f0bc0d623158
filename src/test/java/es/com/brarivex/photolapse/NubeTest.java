/*
 * Exercises cloud upload end to end: choosing and signing in to Dropbox or Google Drive in
 * SeleccionNube, then running short lapses in Inicio whose photos are uploaded. setUp starts a
 * CloudServer in a temporary folder and passes its port to HttpsRedirect.install. The remote files
 * then appear on disk, where dropboxFile and driveFolder locate them. Sign-in is driven through
 * the Google sign-in shadows and SignInStandIns, and tearDown stops the server and calls
 * SignInStandIns.resetDropbox so later tests start clean. Background work is awaited by polling
 * with main-looper idles, and some tests also drain AsyncTask.SERIAL_EXECUTOR.
 */
package es.com.brarivex.photolapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import es.com.brarivex.photolapse.stubs.CloudServer;
import es.com.brarivex.photolapse.stubs.HttpsRedirect;
import es.com.brarivex.photolapse.stubs.ShadowGoogleAuthUtil;
import es.com.brarivex.photolapse.stubs.ShadowGoogleSignIn;
import es.com.brarivex.photolapse.stubs.ShadowGoogleSignInClient;
import es.com.brarivex.photolapse.stubs.ShadowPhotoCamera;
import es.com.brarivex.photolapse.stubs.SignInStandIns;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleSignIn.class, ShadowGoogleSignInClient.class,
        ShadowPhotoCamera.class})
public class NubeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Started afresh for each test. Photos uploaded to it are stored as files under the test's
    // temporary folder.
    private CloudServer server;
    // The same preferences file Inicio and SeleccionNube use, so tests can seed tokens and
    // settings and read back the chosen cloud.
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(tmp.newFolder());
        HttpsRedirect.install(server.port());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
        SignInStandIns.resetDropbox();
    }

    // Polls up to 300 × 50 ms, that is 15 seconds, idling the looper each round. It does not
    // assert. The final idle delivers callbacks posted after the condition turned true, and
    // callers then check the outcome themselves.
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The account email the tests expect for a Dropbox token: user- plus the token's first six
    // characters, at example.com.
    private static String email(String token) {
        return "user-" + token.substring(0, 6) + "@example.com";
    }

    private SeleccionNube nube() {
        return Robolectric.buildActivity(SeleccionNube.class).setup().get();
    }

    /** Runs a lapse of two photos (IMG_000001/2.jpg) from Inicio and returns its folder. */
    private File lapso(String nube, boolean saveLocal) {
        // A 3 second interval with sequential naming, run for 4 seconds below, yields exactly
        // IMG_000001 at 0 s and IMG_000002 at 3 s.
        prefs.edit().putInt("intervalo", 3).putInt("nombreFoto", 1).putString("nube", nube)
                .putBoolean("saveLocal", saveLocal).commit();
        // Mounts external storage so the lapse can write its folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        click(inicio, R.id.bt_start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Returns the first entry of the save directory as the lapse folder.
        return new File(Environment.getExternalStorageDirectory(), inicio.getString(R.string.dir_save)).listFiles()[0];
    }

    private static void assertUploaded(File local, File remote) throws Exception {
        assertTrue(remote + " missing", remote.isFile());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));
    }

    @Test
    public void dropboxSignInShowsAccountAndReturnsDropbox() throws Exception {
        SeleccionNube nube = nube();
        click(nube, R.id.rb_dropbox);
        assertTrue(visible(nube, R.id.bt_sign_in_dropbox));
        click(nube, R.id.bt_sign_in_dropbox);
        ShadowActivity.IntentForResult started = shadowOf(nube).getNextStartedActivityForResult();
        // The Dropbox sign-in must start DropboxLoginActivity for a result with request code 101.
        assertEquals(101, started.requestCode);
        assertEquals(DropboxLoginActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<DropboxLoginActivity> login =
                Robolectric.buildActivity(DropboxLoginActivity.class, started.intent).setup();
        String token = server.issueDropboxToken();
        // The browser answer is set before the pause and resume, which is when the login activity
        // picks it up and stores the token.
        SignInStandIns.dropboxBrowserAnswer(token);
        login.pause().resume();
        assertTrue(login.get().isFinishing());
        assertEquals(token, prefs.getString("access-token", null));
        // Passes the login activity's result back to SeleccionNube manually, as the framework
        // would on return.
        shadowOf(nube).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());

        // The account panel appears only after the email is fetched in the background.
        waitFor(() -> visible(nube, R.id.linear_dropbox));
        assertEquals(email(token), text(nube, R.id.tv_email_dropbox));
        click(nube, R.id.bt_aceptar_dropbox);
        assertEquals("Dropbox", shadowOf(nube).getResultIntent().getStringExtra("nube"));
        assertEquals("Dropbox", prefs.getString("nube", null));
    }

    @Test
    public void lapseWithDropboxUploadsPhotosUnderLapseFolder() throws Exception {
        prefs.edit().putString("access-token", server.issueDropboxToken()).commit();
        File carpeta = lapso("Dropbox", true);
        File remote2 = server.dropboxFile("/" + carpeta.getName() + "/IMG_000002.jpg");
        // Waits for the second photo, the last to be uploaded. Both files must sit under a remote
        // folder named after the local lapse folder and match the local bytes.
        waitFor(remote2::isFile);
        assertUploaded(new File(carpeta, "IMG_000001.jpg"), server.dropboxFile("/" + carpeta.getName() + "/IMG_000001.jpg"));
        assertUploaded(new File(carpeta, "IMG_000002.jpg"), remote2);
    }

    @Test
    public void driveSignInReturnsGdrive() {
        SeleccionNube nube = nube();
        click(nube, R.id.rb_gdrive);
        ShadowActivity.IntentForResult started = shadowOf(nube).getNextStartedActivityForResult();
        // Choosing Drive with no signed-in account starts the Google sign-in with request code 100
        // and keeps the account panel hidden.
        assertEquals(100, started.requestCode);
        assertFalse(visible(nube, R.id.linear_gdrive));
        ShadowGoogleSignIn.signIn("ana@example.com");
        // The account is registered before the result is delivered, so the activity finds it when
        // it handles RESULT_OK.
        shadowOf(nube).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(visible(nube, R.id.linear_gdrive));
        click(nube, R.id.bt_aceptar_gdrive);
        assertEquals("Gdrive", shadowOf(nube).getResultIntent().getStringExtra("nube"));
        assertEquals("Gdrive", prefs.getString("nube", null));
    }

    @Test
    public void otherGoogleAccountSignsOutAndAsksAgain() {
        ShadowGoogleSignIn.signIn("ana@example.com");
        SeleccionNube nube = nube();
        click(nube, R.id.rb_gdrive);
        // With an account already signed in, choosing Drive shows the panel at once without
        // starting sign-in.
        assertTrue(visible(nube, R.id.linear_gdrive));
        click(nube, R.id.bt_reg_other_account_gdrive);
        shadowOf(Looper.getMainLooper()).idle();
        // Using another account must sign out, start sign-in again with code 100 and hide the
        // panel.
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(nube));
        assertEquals(100, shadowOf(nube).getNextStartedActivityForResult().requestCode);
        assertFalse(visible(nube, R.id.linear_gdrive));
    }

    @Test
    public void lapseWithDriveCreatesFolderAndUploadsIntoIt() throws Exception {
        ShadowGoogleSignIn.signIn("ana@example.com");
        File carpeta = lapso("Gdrive", true);
        File remote = server.driveFolder(carpeta.getName());
        // Waits for a nonzero length, not mere existence, so the comparison does not see a file
        // still being written.
        waitFor(() -> new File(remote, "IMG_000002.jpg").length() > 0);
        assertUploaded(new File(carpeta, "IMG_000001.jpg"), new File(remote, "IMG_000001.jpg"));
        assertUploaded(new File(carpeta, "IMG_000002.jpg"), new File(remote, "IMG_000002.jpg"));
    }

    @Test
    public void rejectedTokenAsksToSignInAgain() throws Exception {
        // The server does not accept this token, so loading the account must fail with the sign-in
        // error.
        prefs.edit().putString("access-token", "revoked").commit();
        SeleccionNube nube = nube();
        click(nube, R.id.rb_dropbox);
        waitFor(() -> visible(nube, R.id.tv_err_dropbox));
        assertEquals(nube.getString(R.string.err_reg_dropb), text(nube, R.id.tv_err_dropbox));
        assertTrue(visible(nube, R.id.bt_sign_in_dropbox));
        assertFalse(visible(nube, R.id.linear_dropbox));
        nube.onBackPressed();
        // Backing out after the failure returns No as the chosen cloud.
        assertEquals("No", shadowOf(nube).getResultIntent().getStringExtra("nube"));
    }

    @Test
    public void noNetworkOffersRetryThatLoadsAccount() throws Exception {
        String token = server.issueDropboxToken();
        prefs.edit().putString("access-token", token).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // Without an active network, choosing Dropbox shows the no-connection toast and a retry
        // button instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        SeleccionNube nube = nube();
        click(nube, R.id.rb_dropbox);
        assertEquals(nube.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(nube, R.id.bt_try_again));

        shadowOf(cm).setActiveNetworkInfo(red);
        // Redirects to a port whose socket has just closed, so the retry's connection fails even
        // though a network is reported.
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpsRedirect.install(closed.getLocalPort());
        }
        click(nube, R.id.bt_try_again);
        waitFor(() -> visible(nube, R.id.bt_try_again));
        assertTrue(visible(nube, R.id.bt_try_again));
        // After a failed retry, the button is back and the progress bar is hidden.
        assertFalse(visible(nube, R.id.pb));
        // Pointing back at the live server lets the next retry load the account email.
        HttpsRedirect.install(server.port());
        click(nube, R.id.bt_try_again);
        waitFor(() -> visible(nube, R.id.linear_dropbox));
        assertEquals(email(token), text(nube, R.id.tv_email_dropbox));
    }

    @Test
    public void failedDropboxUploadShowsNoSavedToastAndKeepsThePhoto() throws Exception {
        prefs.edit().putString("access-token", "revoked").commit();
        // With saveLocal off, photos go to the cache directory before upload.
        lapso("Dropbox", false);
        CountDownLatch uploadsDone = new CountDownLatch(1);
        // Uploads run on AsyncTask's serial executor, which runs tasks one at a time in order.
        // Once this countdown runs, the uploads queued before it have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(uploadsDone::countDown);
        assertTrue(uploadsDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // A failed upload must not show the saved toast and must leave the photo in the cache.
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.img_guardada)));
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_000001.jpg").exists());
    }

    @Test
    public void saveLocalOffUploadsFromCacheAndKeepsNoCopy() throws Exception {
        prefs.edit().putString("access-token", server.issueDropboxToken()).commit();
        File carpeta = lapso("Dropbox", false);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Successful uploads delete the cache copies, so waiting for both to vanish means both
        // uploads are done.
        waitFor(() -> !new File(cache, "IMG_000001.jpg").exists() && !new File(cache, "IMG_000002.jpg").exists());
        for (String n : new String[]{"IMG_000001.jpg", "IMG_000002.jpg"}) {
            byte[] jpeg = Files.readAllBytes(server.dropboxFile("/" + carpeta.getName() + "/" + n).toPath());
            // Each uploaded file must start with the JPEG start-of-image marker FF D8, while
            // neither the lapse folder nor the cache keeps a copy.
            assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
            assertFalse(new File(carpeta, n).exists());
            assertFalse(new File(cache, n).exists());
        }
    }
}
