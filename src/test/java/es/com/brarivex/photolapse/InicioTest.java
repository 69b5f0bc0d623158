/*
 * Robolectric tests that drive Inicio end to end through its settings screens. abrir clicks a row,
 * checks the request code and target, and builds the screen from the very intent Inicio started;
 * the test then works the screen's controls, volver leaves it and feeds its result back to Inicio,
 * and the checks read the row text and the "config" preferences. camara seeds the option lists the
 * camera screens show, and ShadowBusyCamera makes every camera open fail.
 */
package es.com.brarivex.photolapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import es.com.brarivex.photolapse.ActivitiesAux.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    private Inicio inicio;
    /**
     * Intent from the last abrir; volver hands the result back against it.
     */
    private Intent pedido;

    @Before
    public void setUp() {
        // setup() takes Inicio through create, start and resume, so its rows exist.
        inicio = Robolectric.buildActivity(Inicio.class).setup().get();
    }

    private static SharedPreferences prefs() {
        // The same file Inicio reads, so tests can preset or check values directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }

    private View fila(int i) {
        // Row i is child i of lin_ajustes.
        return ((ViewGroup) inicio.findViewById(R.id.lin_ajustes)).getChildAt(i);
    }

    private String valor(int i) {
        return ((TextView) fila(i).findViewById(R.id.tv_ajuste_valor)).getText().toString();
    }

    private <T extends Activity> T abrir(int i, Class<T> cls) {
        fila(i).performClick();
        ShadowActivity.IntentForResult r = shadowOf(inicio).getNextStartedActivityForResult();
        // The request code must equal the row index, as onActivityResult in Inicio assumes.
        assertEquals(i, r.requestCode);
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        pedido = r.intent;
        // Built from the started intent so extras such as "origen" reach the screen.
        return Robolectric.buildActivity(cls, r.intent).setup().get();
    }

    /** Leaves the screen by button id, or by back for 0, and hands its result to Inicio. */
    private void volver(Activity s, int boton) {
        // boton 0 leaves by Back, the way screens that save on Back are exercised.
        if (boton == 0) s.onBackPressed();
        else s.findViewById(boton).performClick();
        assertTrue(s.isFinishing());
        // Delivers the screen's result code and intent to onActivityResult in Inicio, as the
        // system would.
        shadowOf(inicio).receiveResult(pedido, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    private static void pulsar(Activity s, int... ids) {
        for (int id : ids) s.findViewById(id).performClick();
    }

    private static void camara(String... kv) {
        // Edits camera 0's parameters and releases it; the list screens later offer these option
        // lists.
        Camera c = Camera.open(0);
        Camera.Parameters p = c.getParameters();
        for (int i = 0; i < kv.length; i += 2) p.set(kv[i], kv[i + 1]);
        c.setParameters(p);
        c.release();
    }

    private String tiempo(int fila, String... dhms) {
        SelTiempo s = abrir(fila, SelTiempo.class);
        // Fields in days, hours, minutes, seconds order, matching the dhms arguments.
        int[] ids = {R.id.et_dias_fin, R.id.et_horas_fin, R.id.et_min_fin, R.id.et_seg_fin};
        for (int i = 0; i < ids.length; i++) ((EditText) s.findViewById(ids[i])).setText(dhms[i]);
        volver(s, R.id.bt_aceptar_dropbox);
        return valor(fila);
    }

    // ---------------------------------------------------------------- one screen each, through Inicio

    @Test
    public void tiemposLleganASuFila() {
        String[] claves = {"intervalo", "finLapso", "retardo"};
        // Each of rows 0 to 2 opens SelTiempo with its own title, then stores 1 day 2 h 3 min 4 s
        // as 86400 + 7200 + 180 + 4 = 93784 under its own key.
        for (int f = 0; f < 3; f++) {
            String titulo = ((TextView) fila(f).findViewById(R.id.tv_ajuste_nombre)).getText().toString();
            SelTiempo s = abrir(f, SelTiempo.class);
            assertEquals(titulo, ((TextView) s.findViewById(R.id.tv_titulo)).getText().toString());
            // This first screen only checks the title and is closed without a result.
            s.finish();
            assertEquals("1d 02:03:04", tiempo(f, "1", "2", "3", "4"));
            assertEquals(93784, prefs().getInt(claves[f], -1));
        }
    }

    @Test
    public void resolucionMuestraTamanoRelacionYMegapixeles() throws Exception {
        camara("picture-size-values", "1920x1080,640x480");
        Activity s = abrir(3, SelResolucion.class);
        RadioGroup rg = s.findViewById(R.id.rg_res);
        // The options appear later, so the loop idles the main looper up to 200 times, 20 ms
        // apart, until the group has children.
        for (int k = 0; k < 200 && rg.getChildCount() == 0; k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rg.getChildCount());
        // 640 × 480 is 307200 pixels, shown as 0.3MP; 1920 × 1080 is 2073600, shown as 2.0MP.
        assertEquals("640x480 (4:3) 0.3MP", ((TextView) rg.getChildAt(1)).getText().toString());
        rg.getChildAt(0).performClick();
        volver(s, R.id.bt_aceptar_res);
        assertEquals("1920x1080 (16:9) 2.0MP", valor(3));
        // The chosen index goes under "resolucion", the key modo reads.
        assertEquals(0, prefs().getInt("resolucion", -1));
    }

    @Test
    public void compresionLlegaAsuFila() {
        Activity s = abrir(4, SelCompresion.class);
        ((SeekBar) s.findViewById(R.id.sb_compresion)).setProgress(75);
        volver(s, R.id.bt_aceptar_dropbox);
        // Quality is stored as an int under "jpeg" and shown as plain digits.
        assertEquals("75", valor(4));
        assertEquals(75, prefs().getInt("jpeg", 0));
    }

    @Test
    public void listasDeCamaraLleganASuFila() {
        camara("whitebalance-values", "auto,daylight", "effect-values", "none,sepia",
                "focus-mode-values", "continuous-video,auto,macro", "scene-mode-values", "auto,night");
        Object[][] casos = {
                {5, SelBlancos.class, R.id.rg_blancos, R.id.bt_aceptar_blancos, "daylight", "blancos"},
                {6, SelColEffects.class, R.id.rg_effects, R.id.bt_aceptar_effects, "sepia", "efectos"},
                {7, SelEnfoque.class, R.id.rg_enf, R.id.bt_aceptar_enf, "macro", "enfoque"},
                {8, SelEscena.class, R.id.rg_escena, 0, "night", "escena"}};
        for (Object[] c : casos) {
            int f = (Integer) c[0];
            Activity s = abrir(f, ((Class<?>) c[1]).asSubclass(Activity.class));
            RadioGroup rg = s.findViewById((Integer) c[2]);
            assertEquals((String) c[4], 3, rg.getChildCount());
            rg.getChildAt(1).performClick();
            // The scene case passes 0, leaving by Back, and its row still shows the choice.
            volver(s, (Integer) c[3]);
            assertEquals(c[4], valor(f));
            assertEquals(1, prefs().getInt((String) c[5], -1));
        }
    }

    @Test
    public void opcionesLleganASuFila() {
        // Each case holds row, screen, option, exit button (0 for Back), expected row text, key
        // and stored value; rotation stores 90 as an int and the yes/no rows store booleans.
        Object[][] casos = {
                {9, SelRotar.class, R.id.rb_90, 0, "90º", "rotar", 90},
                {10, SelNombre.class, R.id.rb_secuencia, R.id.bt_aceptar_nombre, "Sequence", "nombreFoto", 1},
                {12, SelScreen.class, R.id.rb_si_screen, R.id.bt_aceptar_screen, "Yes", "screen", true},
                {13, SelActionbar.class, R.id.rb_no_actionbar, R.id.bt_aceptar_screen, "No", "actionbar", false},
                {14, SelBat.class, R.id.rb_si_bat, R.id.bt_aceptar_bat, "Yes", "bateria", true}};
        for (Object[] c : casos) {
            int f = (Integer) c[0];
            // Guards that the expected text is not already the default.
            assertFalse(c[4].equals(valor(f)));
            Activity s = abrir(f, ((Class<?>) c[1]).asSubclass(Activity.class));
            pulsar(s, (Integer) c[2]);
            volver(s, (Integer) c[3]);
            assertEquals(c[4], valor(f));
            // getAll keeps the stored type, so 90 and true compare as Integer and Boolean.
            assertEquals(c[6], prefs().getAll().get(c[5]));
        }
    }

    @Test
    public void stampGuardaColorYPosicion() {
        Activity s = abrir(11, SelStamp.class);
        // Each colour is saved the moment it is tapped, before the screen is left.
        Object[][] colores = {{R.id.rb_negro, "#FF000000"}, {R.id.rb_amarillo, "#FFFFEB3B"},
                {R.id.rb_blanco, "#FFFFFFFF"}, {R.id.rb_azul, "#FF208BFF"}, {R.id.rb_verde, "#FF59FF00"},
                {R.id.rb_rojo, "#FFA71919"}};
        for (Object[] c : colores) {
            pulsar(s, (Integer) c[0]);
            assertEquals(c[1], prefs().getString("stampColor", null));
        }
        pulsar(s, R.id.rb_si_stamp, R.id.rb_pos_down);
        volver(s, R.id.bt_aceptar_stamp);
        assertEquals("Yes", valor(11));
        assertTrue(prefs().getBoolean("stamp", false));
        assertEquals("down", prefs().getString("stampPos", null));
        // Reopening shows the saved choices checked, red being the last colour tapped.
        s = abrir(11, SelStamp.class);
        for (int id : new int[]{R.id.rb_si_stamp, R.id.rb_rojo, R.id.rb_pos_down})
            assertTrue(((CompoundButton) s.findViewById(id)).isChecked());
        pulsar(s, R.id.rb_pos_up);
        // The position is also saved on tap, without leaving the screen.
        assertEquals("up", prefs().getString("stampPos", null));
    }

    @Test
    public void finBatCeroGuardaUno() {
        Activity s = abrir(15, SelFinBat.class);
        // A level of 0 is stored and shown as 1.
        pulsar(s, R.id.rb_si_fin_bat);
        ((SeekBar) s.findViewById(R.id.sb_fin_bat)).setProgress(0);
        volver(s, R.id.bt_aceptar_fin_bat);
        assertEquals("1%", valor(15));
        assertTrue(prefs().getBoolean("finBat", false));
        assertEquals(1, prefs().getInt("finBatNivel", 0));
    }

    @Test
    public void progHorasListaYEleccionVacia() {
        int[] cbs = {R.id.cb23, R.id.cb0, R.id.cb8};
        Activity s = abrir(16, SelProgHoras.class);
        // Tapped out of order, 23, 0 and 8 come back sorted as "0,8,23".
        pulsar(s, cbs);
        // Leaving by Back saves the hours.
        volver(s, 0);
        assertEquals("0,8,23", valor(16));
        assertEquals("0,8,23", prefs().getString("strHoras", null));
        s = abrir(16, SelProgHoras.class);
        // Back with no change keeps the list.
        volver(s, 0);
        assertEquals("0,8,23", prefs().getString("strHoras", null));
        s = abrir(16, SelProgHoras.class);
        for (int id : cbs) ((CheckBox) s.findViewById(id)).setChecked(false);
        // Clearing every hour and accepting stores an empty list, which horaProgramada takes as
        // every hour, and the row shows "No".
        volver(s, R.id.aceptar_prog);
        assertEquals("No", valor(16));
        assertEquals("", prefs().getString("strHoras", null));
    }

    @Test
    public void nubeNoLlegaASuFila() {
        // Preset before a new Inicio is built, so the row reads it at creation.
        prefs().edit().putString("nube", "Dropbox").putBoolean("saveLocal", false).commit();
        inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        assertEquals("Dropbox", valor(17));
        Activity s = abrir(17, SeleccionNube.class);
        pulsar(s, R.id.rb_no);
        volver(s, R.id.bt_aceptar_no_guardar);
        assertEquals("No", valor(17));
        assertEquals("No", prefs().getString("nube", null));
        // Choosing no upload turns saveLocal back on.
        assertTrue(prefs().getBoolean("saveLocal", false));
    }

    // ---------------------------------------------------------------- Inicio's own rules

    @Test
    public void valoresSobrevivenReinicio() {
        // 1 minute 5 seconds, shown as "0d 00:01:05" after the restart.
        tiempo(0, "0", "0", "1", "5");
        Activity s = abrir(9, SelRotar.class);
        pulsar(s, R.id.rb_180);
        volver(s, 0);
        s = abrir(4, SelCompresion.class);
        ((SeekBar) s.findViewById(R.id.sb_compresion)).setProgress(40);
        volver(s, R.id.bt_aceptar_dropbox);
        Inicio viejo = inicio;
        inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        assertEquals("0d 00:01:05", valor(0));
        assertEquals("180º", valor(9));
        assertEquals("40", valor(4));
        // All 18 rows of the new activity match those of the old one.
        for (int i = 0; i < 18; i++) {
            TextView v = ((ViewGroup) viejo.findViewById(R.id.lin_ajustes)).getChildAt(i).findViewById(R.id.tv_ajuste_valor);
            assertEquals(v.getText().toString(), valor(i));
        }
    }

    @Test
    public void canceladoNoCambiaNada() {
        SelTiempo s = abrir(0, SelTiempo.class);
        ((EditText) s.findViewById(R.id.et_seg_fin)).setText("30");
        volver(s, R.id.bt_cancelar);
        // The cancel button gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        // A second result carrying "segs" 30 is still ignored because it is cancelled.
        shadowOf(inicio).receiveResult(pedido, Activity.RESULT_CANCELED, new Intent().putExtra("segs", 30));
        assertEquals("0d 00:00:10", valor(0));
        // Nothing was written, not even a default.
        assertFalse(prefs().contains("intervalo"));
    }

    @Test
    public void filasDePantallasQueGuardanCadaToqueCambianTrasAtras() {
        Object[][] casos = {{10, SelNombre.class, R.id.rb_secuencia, "Sequence"},
                {11, SelStamp.class, R.id.rb_si_stamp, "Yes"}, {12, SelScreen.class, R.id.rb_si_screen, "Yes"},
                {13, SelActionbar.class, R.id.rb_no_actionbar, "No"}, {14, SelBat.class, R.id.rb_si_bat, "Yes"}};
        for (Object[] c : casos) {
            Activity s = abrir((Integer) c[0], ((Class<?>) c[1]).asSubclass(Activity.class));
            pulsar(s, (Integer) c[2]);
            // Each row changes after Back alone, and again after Inicio is rebuilt.
            volver(s, 0);
            assertEquals(c[3], valor((Integer) c[0]));
        }
        inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        for (Object[] c : casos) assertEquals(c[3], valor((Integer) c[0]));
    }

    /** A camera that another app holds: it cannot be opened. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Both open calls throw, like a camera held elsewhere.
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open(int cameraId) {
            return open();
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void camaraOcupadaAvisaYCierraEnfoqueYEscena() {
        Object[][] casos = {{7, SelEnfoque.class}, {8, SelEscena.class}};
        for (Object[] c : casos) {
            Activity s = abrir((Integer) c[0], ((Class<?>) c[1]).asSubclass(Activity.class));
            // The focus and scene screens close at once and show the camera_error toast.
            assertTrue(s.isFinishing());
            assertEquals(inicio.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        }
    }

    // ---------------------------------------------------------------- rules of the screens

    @Test
    public void tiempoLimitesDelIntervalo() {
        // An interval of 2 is raised to 3 seconds, while a delay of 1 is kept and empty fields
        // count as 0.
        assertEquals("0d 00:00:03", tiempo(0, "0", "0", "0", "2"));
        assertEquals("0d 00:00:01", tiempo(2, "", "", "", "1"));
        prefs().edit().putString("nube", "Gdrive").commit();
        // With Drive chosen the interval floor becomes 10: 9 is raised to 10 and 12 stays.
        assertEquals("0d 00:00:10", tiempo(0, "0", "0", "0", "9"));
        assertEquals("0d 00:00:12", tiempo(0, "0", "0", "0", "12"));
    }

    @Test
    public void tiempoMasMenosDanLaVuelta() {
        SelTiempo s = abrir(1, SelTiempo.class);
        int[][] campos = {{R.id.et_seg_fin, R.id.menos_seg_fin, R.id.mas_seg_fin, 59},
                {R.id.et_min_fin, R.id.menos_min_fin, R.id.mas_min_fin, 59},
                {R.id.et_horas_fin, R.id.menos_horas_fin, R.id.mas_horas_fin, 23},
                {R.id.et_dias_fin, R.id.menos_dias_fin, R.id.mas_dias_fin, 999}};
        for (int[] c : campos) {
            EditText et = s.findViewById(c[0]);
            et.setText("");
            pulsar(s, c[1]);
            // Minus on an empty field wraps to the top: 59 seconds or minutes, 23 hours, 999 days.
            assertEquals("" + c[3], et.getText().toString());
            pulsar(s, c[2]);
            // Plus from the top wraps to 0; plus, plus, minus then leaves 1.
            assertEquals("0", et.getText().toString());
            pulsar(s, c[2], c[2], c[1]);
            assertEquals("1", et.getText().toString());
        }
        volver(s, R.id.bt_aceptar_dropbox);
        // All four fields at 1 give 86400 + 3600 + 60 + 1 seconds, shown as "1d 01:01:01".
        assertEquals("1d 01:01:01", valor(1));
    }

    @Test
    @Config(qualifiers = "es")
    public void listaDeCamaraEnEspanolYNinguno() {
        camara("scene-mode-values", "auto,night");
        Activity s = abrir(8, SelEscena.class);
        RadioGroup rg = s.findViewById(R.id.rg_escena);
        rg.getChildAt(1).performClick();
        volver(s, R.id.bt_aceptar_escena);
        assertEquals("noche", valor(8));
        // The raw camera name is kept for prepararCamara and the Spanish label beside it under
        // "escES1".
        assertEquals("night", prefs().getString("esc1", null));
        assertEquals("noche", prefs().getString("escES1", null));
        s = abrir(8, SelEscena.class);
        rg = s.findViewById(R.id.rg_escena);
        // Child 2 is the choice that stores -1, shown as "Ninguno".
        rg.getChildAt(2).performClick();
        volver(s, 0);
        assertEquals("Ninguno", valor(8));
        // -1 makes modo return null, so the camera keeps its own scene mode.
        assertEquals(-1, prefs().getInt("escena", 0));
    }
}
