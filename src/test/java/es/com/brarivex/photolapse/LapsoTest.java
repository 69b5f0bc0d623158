/*
 * Drives the Inicio activity through timed photo lapses on a faked main-looper clock and checks
 * the JPEG files, text files, camera parameters and button state it leaves behind. Every test adds
 * settings to one shared preferences editor that setUp fills and that iniciar commits before the
 * activity is built. iniciar then presses start and advances the clock, and avanzar moves the
 * clock further. The photo files are written under the app's save directory, and the helpers that
 * read them back expect exactly one lapse folder there.
 */
package es.com.brarivex.photolapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import es.com.brarivex.photolapse.stubs.ShadowPhotoCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhotoCamera.class)
public class LapsoTest {

    /**
     * The one resolution label offered. Its 640x480 size is what every decoded photo is checked
     * against.
     */
    private static final String RES = "640x480 (4:3) 0.3MP";
    /**
     * Kept as an uncommitted editor so each test can add its own keys after setUp. Nothing reaches
     * the stored settings until iniciar commits it.
     */
    private SharedPreferences.Editor prefs;
    private ActivityController<Inicio> controller;
    private Inicio inicio;

    /**
     * Registers a single resolution entry (numRes 1, res0) and selects index 0, with photos 10
     * seconds apart.
     */
    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putInt("intervalo", 10).putInt("numRes", 1).putString("res0", RES).putInt("resolucion", 0)
                .putString("lbl_strRes", RES);
    }

    /** Builds Inicio with the saved settings, starts the lapse and advances the clock. */
    private void iniciar(int segs) {
        // Must run before the activity is built, because the settings are read when Inicio starts.
        prefs.commit();
        controller = Robolectric.buildActivity(Inicio.class).setup();
        inicio = controller.get();
        inicio.findViewById(R.id.bt_start).performClick();
        avanzar(segs);
    }

    private void avanzar(int segs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segs));
    }

    private File carpeta() {
        // Fails unless the save directory holds exactly one folder, which is the folder of the
        // lapse under test.
        File[] dirs = new File(Environment.getExternalStorageDirectory(), inicio.getString(R.string.dir_save)).listFiles();
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    private File[] fotos() {
        File[] f = carpeta().listFiles((d, n) -> n.endsWith(".jpg"));
        // Sorting by name puts numbered photos in capture order for the per-index checks.
        Arrays.sort(f);
        return f;
    }

    private boolean enMarcha() {
        // The start button's text switches to the stop label while a lapse runs, so this reads the
        // running state from the UI.
        return ((Button) inicio.findViewById(R.id.bt_start)).getText().toString().equals(inicio.getString(R.string.detener));
    }

    private void bateria(int nivel) {
        // A sticky broadcast stays available to later registrations, so the level is seen even if
        // the receiver is set up after this call.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, nivel).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void lapsoGuardaTresFotosConNombreYTamanoElegidos() throws Exception {
        prefs.putInt("nombreFoto", 1);
        // With a 10 second interval and the first photo taken at start, 25 seconds gives shots at
        // 0, 10 and 20. The second click stops the lapse, and the further 30 seconds proves no
        // more photos follow.
        iniciar(25);
        inicio.findViewById(R.id.bt_start).performClick();
        avanzar(30);
        File[] f = fotos();
        assertEquals(3, f.length);
        for (int i = 0; i < 3; i++) {
            // With nombreFoto 1, names are sequential and zero-padded to six digits:
            // IMG_000001.jpg, IMG_000002.jpg, IMG_000003.jpg.
            assertEquals(String.format("IMG_%06d.jpg", i + 1), f[i].getName());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the header dimensions, without decoding the pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f[i].getPath(), o);
            assertEquals(640, o.outWidth);
            assertEquals(480, o.outHeight);
        }
        assertEquals(inicio.getString(R.string.fotos_tomadas, 3),
                ((TextView) inicio.findViewById(R.id.tv_num_fotos)).getText().toString());
        assertFalse(enMarcha());
        String info = new String(Files.readAllBytes(new File(carpeta(), "info.txt").toPath()), StandardCharsets.UTF_8);
        // 0d 00:00:10 matches the 10 second interval from setUp. The resolution label must also
        // appear.
        assertTrue(info, info.contains("0d 00:00:10") && info.contains(RES));
    }

    @Test
    public void retardoAplazaLaPrimeraFoto() {
        prefs.putInt("retardo", 60);
        // A 60 second delay means no photo at 59 seconds, and the first one exactly one second
        // later.
        iniciar(59);
        assertEquals(0, fotos().length);
        avanzar(1);
        assertEquals(1, fotos().length);
    }

    @Test
    public void finLapsoDetieneElLapso() {
        prefs.putInt("nombreFoto", 1).putInt("finLapso", 25);
        // At 24 seconds the 25 second limit has not been reached. Afterwards only the shots at 0,
        // 10 and 20 exist.
        iniciar(24);
        assertTrue(enMarcha());
        avanzar(60);
        assertFalse(enMarcha());
        assertEquals(3, fotos().length);
    }

    @Test
    public void bateriaBajaDetieneElLapso() {
        prefs.putInt("nombreFoto", 1).putBoolean("finBat", true).putInt("finBatNivel", 20);
        bateria(50);
        // At 50% battery, 15 seconds yields the shots at 0 and 10.
        iniciar(15);
        assertEquals(2, fotos().length);
        // Dropping to 15% crosses the 20% threshold before the shot due at 20 seconds, so the
        // count stays at 2.
        bateria(15);
        avanzar(30);
        assertFalse(enMarcha());
        assertEquals(2, fotos().length);
    }

    @Test
    public void horasProgramadasSaltanFotos() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        StringBuilder otras = new StringBuilder(), todas = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            todas.append(i == 0 ? "" : ",").append(i);
            // Excludes both the current hour and the next one, so the test holds if the clock
            // rolls over during the run. For example, h = 23 leaves out 23 and 0.
            if (i != h && i != (h + 1) % 24) otras.append(otras.length() == 0 ? "" : ",").append(i);
        }
        prefs.putString("strHoras", otras.toString());
        iniciar(25);
        assertTrue(enMarcha());
        assertEquals(0, fotos().length);
        // Committing on a running lapse, without restarting it, shows that the allowed hours are
        // reread between shots.
        prefs.putString("strHoras", todas.toString()).commit();
        avanzar(10);
        assertEquals(1, fotos().length);
    }

    @Test
    public void nombrePorFecha() {
        prefs.putInt("nombreFoto", 0);
        iniciar(5);
        File[] f = fotos();
        assertEquals(1, f.length);
        // Date naming yields names such as 2024-05-01_13-45-09.jpg.
        assertTrue(f[0].getName(), f[0].getName().matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.jpg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selloEscribeLaFechaAbajoEnSuColor() throws Exception {
        prefs.putBoolean("stamp", true).putString("stampColor", "#FFFF0000").putString("stampPos", "down");
        iniciar(5);
        byte[] jpg = Files.readAllBytes(fotos()[0].toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(640, b.getWidth());
        int arriba = 0, abajo = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // Counts strongly red pixels: the red channel above 180 and both green and blue
                // below 90. Rows under 240 are the top half of the 480-pixel image.
                if ((c >> 16 & 0xff) > 180 && (c >> 8 & 0xff) < 90 && (c & 0xff) < 90) {
                    if (y < 240) arriba++;
                    else abajo++;
                }
            }
        }
        assertEquals(0, arriba);
        assertTrue("" + abajo, abajo > 100);
    }

    @Test
    public void camaraRecibeLosAjustesElegidos() {
        Camera.Parameters p = Camera.open(0).getParameters();
        // The supported-value lists are set first, so the chosen white balance, effect, scene and
        // focus mode are all among the values offered.
        p.set("whitebalance-values", "auto,daylight");
        p.set("effect-values", "none,mono");
        p.set("scene-mode-values", "auto,night");
        p.set("focus-mode-values", "auto,infinity");
        prefs.putInt("jpeg", 70).putInt("rotar", 90)
                .putInt("blancos", 1).putString("blan1", "daylight").putInt("efectos", 1).putString("efec1", "mono")
                .putInt("enfoque", 1).putString("enf1", "infinity").putInt("escena", 1).putString("esc1", "night");
        iniciar(5);
        assertEquals(1, fotos().length);
        // Parameters are read again after the lapse to see what the activity applied.
        p = Camera.open(0).getParameters();
        assertEquals("640x480", p.getPictureSize().width + "x" + p.getPictureSize().height);
        assertEquals(70, p.getJpegQuality());
        assertEquals("daylight", p.getWhiteBalance());
        assertEquals("mono", p.getColorEffect());
        assertEquals("infinity", p.getFocusMode());
        assertEquals("night", p.getSceneMode());
        assertEquals("90", p.get("rotation"));
    }

    @Test
    public void pausaSueltaLaCamaraYReanudarVuelveAFotografiar() {
        prefs.putInt("nombreFoto", 1);
        iniciar(5);
        // While paused, 10 seconds pass with no new photo. After resume, the next shot arrives
        // within 10 seconds.
        controller.pause();
        avanzar(10);
        assertEquals(1, fotos().length);
        controller.resume();
        avanzar(10);
        assertEquals(2, fotos().length);
    }
}
