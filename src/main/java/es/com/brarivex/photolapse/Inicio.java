/*
 * Rows are built from the parallel arrays, every row text is refreshed from the "config"
 * preferences through valor, and onActivityResult stores what the settings screens hand back. A
 * lapse starts in iniciarLapso: the camera is opened and configured, a timestamped folder gets an
 * info.txt, and tomarFoto is posted on the handler, reposting itself every interval. Each shot
 * lands in guardarFoto, which writes the JPEG and passes it to subir for Dropbox or Drive.
 * detenerLapso removes both posted runnables, releases the camera and restores the screen; onPause
 * drops the camera and onResume reopens it while enMarcha is true.
 */
package es.com.brarivex.photolapse;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import es.com.brarivex.photolapse.ActivitiesAux.SelActionbar;
import es.com.brarivex.photolapse.ActivitiesAux.SelBat;
import es.com.brarivex.photolapse.ActivitiesAux.SelBlancos;
import es.com.brarivex.photolapse.ActivitiesAux.SelColEffects;
import es.com.brarivex.photolapse.ActivitiesAux.SelCompresion;
import es.com.brarivex.photolapse.ActivitiesAux.SelEnfoque;
import es.com.brarivex.photolapse.ActivitiesAux.SelEscena;
import es.com.brarivex.photolapse.ActivitiesAux.SelFinBat;
import es.com.brarivex.photolapse.ActivitiesAux.SelNombre;
import es.com.brarivex.photolapse.ActivitiesAux.SelProgHoras;
import es.com.brarivex.photolapse.ActivitiesAux.SelResolucion;
import es.com.brarivex.photolapse.ActivitiesAux.SelRotar;
import es.com.brarivex.photolapse.ActivitiesAux.SelScreen;
import es.com.brarivex.photolapse.ActivitiesAux.SelStamp;
import es.com.brarivex.photolapse.ActivitiesAux.SelTiempo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen: one row per lapse setting with its current value, each opening its screen for a
 * result, and the lapse itself (camera preview, a photo every interval into a lapse folder).
 * The row index is also the request code, so the arrays below must keep the same order.
 */
public class Inicio extends AppCompatActivity {

    /**
     * Eighteen screens, rows 0 to 17, with rows 0 to 2 sharing SelTiempo. TITULOS, EXTRAS and
     * DEFECTOS are indexed by the same row, so adding or moving a screen means editing all four
     * arrays and keeping NUBE, NOMBRE and TIEMPOS at matching positions. The 0 entries in DEFECTOS
     * are never passed to getString, since valor answers rows 0 to 2, 4 and 17 before its last
     * line.
     */
    private static final Class<?>[] PANTALLAS = {SelTiempo.class, SelTiempo.class, SelTiempo.class,
            SelResolucion.class, SelCompresion.class, SelBlancos.class, SelColEffects.class,
            SelEnfoque.class, SelEscena.class, SelRotar.class, SelNombre.class, SelStamp.class,
            SelScreen.class, SelActionbar.class, SelBat.class, SelFinBat.class, SelProgHoras.class,
            SeleccionNube.class};
    private static final int[] TITULOS = {R.string.tit_sel_lapso, R.string.tit_sel_fin,
            R.string.tit_sel_retardo, R.string.sel_res, R.string.calidad_jpeg,
            R.string.balance_blancos, R.string.efectos_de_color, R.string.sel_enf, R.string.escena,
            R.string.rotar, R.string.sel_nombre, R.string.titulo_stamp, R.string.screen_on,
            R.string.mostrar_actionbar, R.string.sel_bat, R.string.fin_bat, R.string.sel_prog,
            R.string.save_in_cloud};
    /** The extra each screen returns. */
    private static final String[] EXTRAS = {"segs", "segs", "segs", "strRes", "jpeg", "strBlan",
            "strEfec", "strEnf", "strEsc", "strRotar", "strNombre", "strStamp", "strScreen",
            "strActionbar", "strBat", "strFinBat", "strHoras", "nube"};
    /** The label each screen shows before any choice. */
    private static final int[] DEFECTOS = {0, 0, 0, R.string.predeterminada, 0, R.string.ninguno,
            R.string.ninguno, R.string.default_enf, R.string.ninguno, R.string.no, R.string.fecha,
            R.string.no, R.string.no, R.string.si, R.string.no, R.string.no, R.string.no, 0};
    /** Seconds from SelTiempo, by origen 1, 2 and 3. */
    private static final String[] TIEMPOS = {"intervalo", "finLapso", "retardo"};
    /**
     * Row of SeleccionNube; onActivityResult stores no label for it and valor reads "nube" with
     * "No" as fallback.
     */
    private static final int NUBE = 17;
    /** Rows 10 to 14 show what SelNombre, SelStamp, SelScreen, SelActionbar and SelBat save on every tap, Back included. */
    private static final int NOMBRE = 10;
    /**
     * Boolean keys for rows 11 to 14, read at index fila - NOMBRE - 1; row 12, for example, gives
     * index 1, "screen".
     */
    private static final String[] SI_NO = {"stamp", "screen", "actionbar", "bateria"};

    /**
     * The "config" file shared with the settings screens and with DropboxLoginActivity, which
     * stores "access-token" in it.
     */
    private SharedPreferences prefs;
    private ViewGroup linAjustes;
    private Button btStart;
    private TextView tvNumFotos;
    /**
     * Created with the activity, so tomarFoto and finLapso run on the same thread as the views
     * they update.
     */
    private final Handler handler = new Handler();

    private Camera camera;
    /**
     * True from the end of iniciarLapso until detenerLapso; the start button, onResume and
     * onDestroy branch on it.
     */
    private boolean enMarcha = false;
    /**
     * Folder of the current lapse; its name is also handed to DropboxUploadTask and used as the
     * Drive folder name.
     */
    private File carpeta;
    /**
     * Photos taken in this lapse; reset by iniciarLapso and used for sequence names.
     */
    private int numFotos;
    /**
     * Cloud choice read at lapse start; iniciarNube may turn "Gdrive" into "No", and subir reads
     * only this copy.
     */
    private String nube;
    private DriveUploader driveUploader;
    /**
     * Pending creation of the Drive folder; every Drive upload is chained after it and receives
     * its value, so uploads wait for the folder.
     */
    private Task<StringHolder> carpetaDrive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.app_name));

        prefs = getSharedPreferences("config", MODE_PRIVATE);
        linAjustes = findViewById(R.id.lin_ajustes);
        tvNumFotos = findViewById(R.id.tv_num_fotos);

        for (int i = 0; i < PANTALLAS.length; i++) {
            final int fila = i;
            // Inflated unattached and then added at the end, so child i of linAjustes is row i;
            // mostrarAjustes and the request codes rely on that order.
            View v = LayoutInflater.from(this).inflate(R.layout.item_ajuste, linAjustes, false);
            ((TextView) v.findViewById(R.id.tv_ajuste_nombre)).setText(TITULOS[i]);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(getApplicationContext(), PANTALLAS[fila]);
                    // SelTiempo tells the interval, the end and the delay apart by origen 1 to 3.
                    if (fila < TIEMPOS.length) in.putExtra("origen", fila + 1);
                    // The row index doubles as the request code that onActivityResult uses to pick
                    // the key.
                    startActivityForResult(in, fila);
                }
            });
            linAjustes.addView(v);
        }
        // Runs after every row is added, since it fills each child by its index.
        mostrarAjustes();

        btStart = findViewById(R.id.bt_start);
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button toggles: it stops a running lapse or starts a new one.
                if (enMarcha) detenerLapso();
                else iniciarLapso();
            }
        });
        findViewById(R.id.bt_visor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), VisorFotos.class));
            }
        });
    }

    /**
     * Splits seconds into days and zero-padded hours, minutes and seconds; 93784 is 86400 for 1
     * day, 7200 for 2 hours, 180 for 3 minutes and 4 left over, so "1d 02:03:04". Days are neither
     * padded nor capped.
     */
    private String formatoTiempo(int segs) {
        return String.format(Locale.US, "%dd %02d:%02d:%02d", segs / 86400, segs % 86400 / 3600,
                segs % 3600 / 60, segs % 60);
    }

    /**
     * The checks run in row order: durations, then the JPEG row found by its extra, the cloud row,
     * the naming row, the four yes/no rows, and last every list row from its "lbl_" label with the
     * DEFECTOS text as fallback.
     */
    private String valor(int fila) {
        // The interval falls back to 10 seconds, the same default tomarFoto uses, so a fresh start
        // shows "0d 00:00:10".
        if (fila == 0) return formatoTiempo(prefs.getInt("intervalo", 10));
        if (fila < TIEMPOS.length) {
            // End and delay default to 0; a delay of 0 still shows "0d 00:00:00".
            int segs = prefs.getInt(TIEMPOS[fila], 0);
            // An end of 0 means the lapse runs until it is stopped.
            return fila == 1 && segs == 0 ? getString(R.string.no) : formatoTiempo(segs);
        }
        // Quality 90 is the same fallback prepararCamara and estampar use.
        if (EXTRAS[fila].equals("jpeg")) return "" + prefs.getInt("jpeg", 90);
        // SeleccionNube saves "nube" itself.
        if (fila == NUBE) return prefs.getString("nube", "No");
        // nombreFoto 0 names photos by date and any other value by sequence, as guardarFoto does.
        if (fila == NOMBRE) return getString(prefs.getInt("nombreFoto", 0) == 0 ? R.string.fecha : R.string.secuencia);
        // The fallback comes from DEFECTOS: only row 13 holds "si", so the action bar counts as
        // shown until chosen otherwise, matching the default of true in aplicarPantalla.
        if (fila > NOMBRE && fila <= NOMBRE + SI_NO.length)
            return getString(prefs.getBoolean(SI_NO[fila - NOMBRE - 1], DEFECTOS[fila] == R.string.si) ? R.string.si : R.string.no);
        // List rows read the label onActivityResult saved, such as "lbl_strRes" for the resolution
        // row.
        return prefs.getString("lbl_" + EXTRAS[fila], getString(DEFECTOS[fila]));
    }

    private void mostrarAjustes() {
        // Every row is redrawn, not only the one that changed, because several screens save their
        // own keys on each tap.
        for (int i = 0; i < linAjustes.getChildCount(); i++) {
            ((TextView) linAjustes.getChildAt(i).findViewById(R.id.tv_ajuste_valor)).setText(valor(i));
        }
    }

    /**
     * Saves what a screen returns but does not keep itself: the three durations, the JPEG quality
     * and the labels shown in the rows ("lbl_" + extra, so keys the screens keep stay untouched).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, a result without an intent or an unknown request code stores
        // nothing, even when the intent carries a value.
        if (resultCode != RESULT_OK || data == null || requestCode >= PANTALLAS.length) {
            // The rows of screens that save each tap still change when they are left by Back.
            mostrarAjustes();
            return;
        }

        SharedPreferences.Editor e = prefs.edit();
        // Rows 0 to 2 map to TIEMPOS by request code; a result without "segs" stores 0.
        if (requestCode < TIEMPOS.length) e.putInt(TIEMPOS[requestCode], data.getIntExtra("segs", 0));
        else if (EXTRAS[requestCode].equals("jpeg")) e.putInt("jpeg", data.getIntExtra("jpeg", 90));
        // Rows 10 to 14 and the cloud row show what their screens keep, so they need no label.
        else if (requestCode != NUBE && (requestCode < NOMBRE || requestCode > NOMBRE + SI_NO.length))
            e.putString("lbl_" + EXTRAS[requestCode], data.getStringExtra(EXTRAS[requestCode]));
        // Written before mostrarAjustes reads the rows back from the preferences.
        e.commit();
        mostrarAjustes();
    }

    // ------------------------------------------------------------------------ LAPSE

    private Camera openCamera() {
        // Camera.open() gives the first back-facing camera or null when there is none; camera 0 is
        // then tried. Only a failure of that second attempt shows the toast, and null goes back to
        // the caller, which must check it.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        if (c == null) {
            try {
                c = Camera.open(0);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.camera_error), Toast.LENGTH_LONG).show();
            }
        }
        return c;
    }

    /** The raw camera name saved by a list screen, or null for -1 (the camera's own). */
    private String modo(String indice, String clave) {
        // List screens keep the chosen index under indice and the raw name under clave plus that
        // index, so "escena" 1 with "esc1" "night" gives "night"; -1 leaves that camera parameter
        // as the camera has it.
        int i = prefs.getInt(indice, -1);
        return i == -1 ? null : prefs.getString(clave + i, null);
    }

    private void prepararCamara() {
        Camera.Parameters p = camera.getParameters();
        // A chosen "1920x1080 (16:9) 2.0MP" becomes "1920x1080" and then width 1920, height 1080.
        String res = modo("resolucion", "res");
        if (res != null) {
            // The label reads "WxH (a:b) n.nMP".
            String[] wh = res.split(" ")[0].split("x");
            p.setPictureSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        }
        p.setJpegQuality(prefs.getInt("jpeg", 90));
        if (modo("blancos", "blan") != null) p.setWhiteBalance(modo("blancos", "blan"));
        if (modo("efectos", "efec") != null) p.setColorEffect(modo("efectos", "efec"));
        if (modo("enfoque", "enf") != null) p.setFocusMode(modo("enfoque", "enf"));
        if (modo("escena", "esc") != null) p.setSceneMode(modo("escena", "esc"));
        // Degrees saved by SelRotar, such as 90 or 180; this rotates the saved JPEG, not the
        // preview.
        p.setRotation(prefs.getInt("rotar", 0));
        // All parameters go to the camera in one call, before the preview starts.
        camera.setParameters(p);
        try {
            camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.sv_preview)).getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // takePicture needs a running preview; guardarFoto restarts it after each shot.
        camera.startPreview();
    }

    private void iniciarLapso() {
        camera = openCamera();
        // Returning here before any folder or state change keeps enMarcha false and the screen
        // untouched.
        if (camera == null) return;
        prepararCamara();

        // yyyyMMdd_HHmmss sorts by date, and VisorFotos lists the newest first.
        carpeta = new File(Environment.getExternalStorageDirectory() + File.separator
                + getString(R.string.dir_save), new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
        // Must exist before escribirInfo writes info.txt into it and before photos are saved
        // there.
        carpeta.mkdirs();
        nube = prefs.getString("nube", "No");
        escribirInfo();
        // Runs after the folder exists, since the Drive folder takes its name.
        iniciarNube();

        numFotos = 0;
        tvNumFotos.setText(getString(R.string.fotos_tomadas, numFotos));
        tvNumFotos.setVisibility(View.VISIBLE);
        // Hiding the settings keeps rows from being opened while the lapse runs.
        findViewById(R.id.sv_ajustes).setVisibility(View.GONE);
        btStart.setText(R.string.detener);
        aplicarPantalla(true);
        enMarcha = true;

        // The first photo waits the delay: a delay of 5 posts it 5000 ms later, and each photo
        // then posts the next one.
        handler.postDelayed(tomarFoto, prefs.getInt("retardo", 0) * 1000L);
        int fin = prefs.getInt("finLapso", 0);
        // The end counts from the start, delay included: an end of 60 with a delay of 10 leaves 50
        // seconds of photos. An end of 0 posts nothing.
        if (fin > 0) handler.postDelayed(finLapso, fin * 1000L);
    }

    /**
     * Shared by the button, finLapso, the battery check and onDestroy. Removing both runnables
     * breaks the self-reposting chain; uploads already under way carry on.
     */
    private void detenerLapso() {
        handler.removeCallbacks(tomarFoto);
        handler.removeCallbacks(finLapso);
        releaseCamera();
        enMarcha = false;
        aplicarPantalla(false);
        btStart.setText(R.string.iniciar);
        findViewById(R.id.sv_ajustes).setVisibility(View.VISIBLE);
    }

    private final Runnable finLapso = new Runnable() {
        @Override
        public void run() {
            detenerLapso();
        }
    };

    /**
     * Reposts itself before shooting, so the interval runs from one start to the next, and an hour
     * outside the schedule or a paused activity only skips that one shot.
     */
    private final Runnable tomarFoto = new Runnable() {
        @Override
        public void run() {
            // A low battery ends the lapse before the repost, so the chain stops here.
            if (bateriaAgotada()) {
                detenerLapso();
                return;
            }
            handler.postDelayed(this, prefs.getInt("intervalo", 10) * 1000L);
            // The camera is null while the activity is paused.
            if (camera != null && horaProgramada()) camera.takePicture(null, null, guardarFoto);
        }
    };

    private boolean bateriaAgotada() {
        if (!prefs.getBoolean("finBat", false)) return false;
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level as a percent: level 15 of scale 100 gives 15, above the fallback limit of 10, so
        // the lapse goes on.
        return bat != null && bat.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100) <= prefs.getInt("finBatNivel", 10);
    }

    /** SelProgHoras keeps the hours as "0,8,23"; an empty list means every hour. */
    private boolean horaProgramada() {
        String horas = prefs.getString("strHoras", "");
        // Commas on both sides keep hour 2 from matching "23": ",0,8,23," contains ",8," but not
        // ",2,".
        return horas.isEmpty() || ("," + horas + ",").contains("," + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ",");
    }

    private final Camera.PictureCallback guardarFoto = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // The preview stops after each picture.
            cam.startPreview();
            // Counted before naming, so the first sequence name is IMG_000001.jpg.
            numFotos++;
            // Date names have one-second resolution; sequence names pad to six digits, so photo 7
            // becomes IMG_000007.jpg.
            String nombre = prefs.getInt("nombreFoto", 0) == 0
                    ? new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".jpg"
                    : String.format(Locale.US, "IMG_%06d.jpg", numFotos);
            // Without a local copy the photo waits in the cache until it is uploaded.
            boolean local = nube.equals("No") || prefs.getBoolean("saveLocal", true);
            // Local photos go to the lapse folder, the others to the app cache under the same
            // name.
            File foto = new File(local ? carpeta : getCacheDir(), nombre);
            try {
                OutputStream out = new FileOutputStream(foto);
                // With the stamp on, the bytes are decoded and re-encoded by estampar instead of
                // being written as taken.
                if (prefs.getBoolean("stamp", false)) estampar(data, out);
                else out.write(data);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // local tells subir whether the file is a cache copy that may be deleted once
            // uploaded.
            subir(foto, local);
            tvNumFotos.setText(getString(R.string.fotos_tomadas, numFotos));
        }
    };

    /** Draws the date and time in "stampColor" at the top ("up") or bottom ("down"). */
    private void estampar(byte[] data, OutputStream out) {
        // The copy is mutable ARGB_8888 because Canvas draws only on a mutable bitmap. Text size
        // is a fifteenth of the height: 1080 pixels give 72, a top baseline at 86.4, a bottom one
        // at 1044 and a left margin of 36.
        Bitmap foto = BitmapFactory.decodeByteArray(data, 0, data.length).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(prefs.getString("stampColor", "#FF59FF00")));
        paint.setTextSize(foto.getHeight() / 15f);
        float y = prefs.getString("stampPos", "up").equals("up") ? paint.getTextSize() * 1.2f
                : foto.getHeight() - paint.getTextSize() / 2;
        new Canvas(foto).drawText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()),
                paint.getTextSize() / 2, y, paint);
        // Re-encoded with the chosen JPEG quality, so a stamped photo goes through JPEG
        // compression twice.
        foto.compress(Bitmap.CompressFormat.JPEG, prefs.getInt("jpeg", 90), out);
    }

    /**
     * Records the start time, the interval and resolution as their rows show them, and the cloud
     * choice, separated by ";", in UTF-8.
     */
    private void escribirInfo() {
        try {
            FileOutputStream out = new FileOutputStream(new File(carpeta, "info.txt"));
            out.write((getString(R.string.info_inicio) + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date())
                    + ";" + getString(R.string.info_intervalo) + ": " + valor(0)
                    + ";" + getString(R.string.info_res) + ": " + valor(3)
                    + ";" + getString(R.string.info_nube) + ": " + nube).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------ CLOUD

    private void iniciarNube() {
        // Only Drive needs setup here; Dropbox gets a new client per photo in subir.
        if (!nube.equals("Gdrive")) return;
        GoogleSignInAccount cuenta = GoogleSignIn.getLastSignedInAccount(this);
        if (cuenta == null) {
            // Signed out since Drive was chosen: the photos stay on the phone.
            nube = "No";
            return;
        }
        // DRIVE_FILE limits access to files the app itself creates or opens.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(cuenta.getAccount());
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setApplicationName(getString(R.string.app_name)).build();
        driveUploader = new DriveUploader(drive);
        // Folder named like the local lapse folder, with no parent given; uploads reach it through
        // carpetaDrive.
        carpetaDrive = driveUploader.createFolderAsync(carpeta.getName(), null);
    }

    private void subir(final File foto, final boolean local) {
        // Each photo gets its own DropboxUploadTask built from the stored "access-token".
        if (nube.equals("Dropbox")) {
            new DropboxUploadTask(DropboxClientFactory.createClient(prefs.getString("access-token", "")),
                    foto, carpeta.getName(), getApplicationContext()) {
                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // A photo that did not reach Dropbox is kept.
                    if (!local && o != null) foto.delete();
                }
            }.execute();
        } else if (nube.equals("Gdrive")) {
            // Chained on the folder task: if creating the folder failed, getResult throws inside
            // then, the chained task fails and the cache copy is kept.
            carpetaDrive.continueWithTask(new Continuation<StringHolder, Task<StringHolder>>() {
                @Override
                public Task<StringHolder> then(Task<StringHolder> carpetaCreada) {
                    return driveUploader.uploadFile(foto, "image/jpeg", carpetaCreada.getResult().getValue());
                }
            }).addOnCompleteListener(new OnCompleteListener<StringHolder>() {
                @Override
                public void onComplete(Task<StringHolder> task) {
                    // Only a cache copy is deleted, and only after a successful upload.
                    if (!local && task.isSuccessful()) foto.delete();
                }
            });
        }
    }

    // ------------------------------------------------------------------------ SCREEN

    /** While the lapse runs: "screen" keeps the screen on, "actionbar" off hides the bar, "bateria" dims it. */
    private void aplicarPantalla(boolean lapso) {
        // With lapso false every change is undone whatever the preferences say, which detenerLapso
        // relies on.
        if (lapso && prefs.getBoolean("screen", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (lapso && !prefs.getBoolean("actionbar", true)) getSupportActionBar().hide();
        else getSupportActionBar().show();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.01 is close to the lowest window brightness; BRIGHTNESS_OVERRIDE_NONE hands brightness
        // back to the system setting.
        lp.screenBrightness = lapso && prefs.getBoolean("bateria", false) ? 0.01f
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    private void releaseCamera() {
        // Setting camera to null lets tomarFoto skip shots and tells onResume to reopen it.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs even mid-lapse: the handler keeps posting tomarFoto, which skips shots until
        // onResume brings the camera back.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A running lapse gets its camera back after a pause released it.
        if (enMarcha && camera == null) {
            // prepararCamara restarts the preview; the lapse folder and photo count carry on
            // unchanged.
            camera = openCamera();
            if (camera != null) prepararCamara();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the handler chain so no runnable touches the camera or the views after
        // destruction.
        if (enMarcha) detenerLapso();
        super.onDestroy();
    }
}
