/*
 * Lists the color effects the camera reports as radio buttons, plus a "none" option. The saved
 * pick is stored as the int "efectos": the effect's index, or -1 for none. onCreate opens the
 * camera, stores each supported effect as "efec"+index (and "efecES"+index on Spanish builds) with
 * the count "numEfec", then rellenarSeleccion builds the buttons from those keys. Accept or back
 * returns the effect's display text under "strEfec". The camera is released in onPause and
 * reopened in onResume.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelColEffects extends AppCompatActivity {

    SharedPreferences prefs;
    private Camera camera;
    private ProgressBar pbEffects;

    /**
     * -1 means no effect; otherwise a position in the stored effect list. It is read from
     * "efectos" at start and changed by the radio listener.
     */
    private int selected;

    private void releaseCamera() {
        // release camera
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Builds the buttons only if the group has no children yet. It relies on "numEfec" and the
     * effect names committed by onCreate.
     */
    private void rellenarSeleccion(){

        final RadioGroup rdg = findViewById(R.id.rg_effects);

        //Comprobamos si ya se han añadido los efectos con anterioridad
        if(rdg.getChildCount() == 0){

            //Coger número de efectos en la configuración
            int numEfectos = prefs.getInt("numEfec", 0);

            if (numEfectos > 0) {
                // Sized for every effect plus the trailing "none" button.
                final RadioButton[] radioButtons = new RadioButton[numEfectos + 1];
                String efec;

                for (int i = 0; i < numEfectos; i++){

                    radioButtons[i] = new RadioButton(getApplicationContext()); // Create a RadioButton Inside the method.

                    //Si el idioma es español buscar los nombres en español
                    efec = "efec";
                    // The key prefix follows the build language, so Spanish builds show the
                    // translated names saved in onCreate.
                    if(getString(R.string.lenguaje).equals("ES")) {
                        efec = "efecES";
                    }

                    radioButtons[i].setText(prefs.getString(efec + i, "")); // Pass a String Here
                    // View id and tag both hold the list index for effect buttons; only the "none"
                    // button has differing values.
                    radioButtons[i].setId(i);
                    radioButtons[i].setTag(Integer.valueOf(i)); // Set a Tag
                    radioButtons[i].setTextColor(getResources().getColor(R.color.blanco));

                    // Pre-checking happens before the listener exists, so restoring does not
                    // trigger a save.
                    if (selected == i) {
                        radioButtons[i].setChecked(true);
                    }

                    rdg.addView(radioButtons[i]);
                }

                int i = numEfectos;
                radioButtons[i] = new RadioButton(getApplicationContext()); // Create a RadioButton Inside the method.

                radioButtons[i].setText(getString(R.string.ninguno));

                radioButtons[i].setId(i);
                // Tag -1 marks "none". If the camera lists its own none effect, a second button
                // may read the same text but stores that effect's index.
                radioButtons[i].setTag(Integer.valueOf(-1)); // Set a Tag
                radioButtons[i].setTextColor(getResources().getColor(R.color.blanco));

                if (selected == -1) {
                    radioButtons[i].setChecked(true);
                }

                rdg.addView(radioButtons[i]);

                // Attached after all buttons exist, so only user taps reach savePreference.
                rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        RadioButton radioButton = findViewById(checkedId);
                        // The stored value is the tag. Example: tapping the fourth effect stores
                        // 3.
                        selected = ((Integer) radioButton.getTag());
                        savePreference("efectos", selected);
                    }
                });
            }
        }

        pbEffects.setVisibility(ProgressBar.INVISIBLE);
    }

    private void returnResult(){
        Intent returnIntent = new Intent();

        String strEfec;
        if(selected == -1) strEfec = getString(R.string.ninguno);
        else {
            strEfec = "efec";
            if(getString(R.string.lenguaje).equals("ES"))
                strEfec = "efecES";

            // Reads the same key the button label came from, so the returned text matches what the
            // user saw.
            strEfec = prefs.getString(strEfec + selected, "");
        }

        returnIntent.putExtra("strEfec",strEfec);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * The no-argument open is tried first with errors ignored, then camera id 0. If both fail it
     * shows a toast, finishes and returns null.
     */
    private Camera openCamera() {
        Camera cam = null;
        try {
            cam = Camera.open();
        } catch (Exception e){
        }

        if(cam == null) {
            try {
                cam = Camera.open(0);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.camera_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        return cam;
    }

    private void savePreference(String option, int value){
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(option, value);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_col_effects);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.efectos_de_color));

        pbEffects = findViewById(R.id.pb_effects);

        prefs = getSharedPreferences("config", MODE_PRIVATE);
        // Defaults to -1 (no effect) when nothing is stored yet.
        selected = prefs.getInt("efectos", -1);

        findViewById(R.id.bt_aceptar_effects)
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        returnResult();
                    }

                });

        // Abrir camara
        camera = openCamera();
        // openCamera already reported the error and finished the activity
        if (camera == null) return;

        // The effect list is read only here; later resumes reopen the camera without rebuilding
        // the buttons.
        Camera.Parameters params = camera.getParameters();

        if (params.getSupportedColorEffects() != null) {

            @SuppressWarnings("serial")
            Map<String, String> mapCS = new HashMap<String, String>() {
                {
                    put(Camera.Parameters.EFFECT_AQUA, "agua" );
                    put(Camera.Parameters.EFFECT_BLACKBOARD, "pizarra negra" );
                    put(Camera.Parameters.EFFECT_MONO, "blanco y negro" );
                    put(Camera.Parameters.EFFECT_NEGATIVE, "negativo" );
                    put(Camera.Parameters.EFFECT_NONE, "ninguno" );
                    put(Camera.Parameters.EFFECT_POSTERIZE, "posterizar" );
                    put(Camera.Parameters.EFFECT_SEPIA, "sepia" );
                    put(Camera.Parameters.EFFECT_WHITEBOARD, "tablero blanco" );
                    put(Camera.Parameters.EFFECT_SOLARIZE, "solarizar" );
                }
            };

            // Worked example: a camera reporting the none, mono and sepia effects on a Spanish
            // build gives efec0..efec2, efecES0 = "ninguno", efecES1 = "blanco y negro", efecES2 =
            // "sepia" and numEfec = 3.
            int i = 0;

            List<String> colEff = params.getSupportedColorEffects();
            SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Guardado en inglés

            for (String s : colEff) {

                editor.putString("efec" + i, s);

                if (getString(R.string.lenguaje).equals("ES")) {

                    if (mapCS.get(s) != null)
                    {
                        editor.putString("efecES" + i, mapCS.get(s));
                    }
                    else
                    {
                        editor.putString("efecES" + i, s);
                    }
                }
                i++;
            }

            // The count bounds every later read, so entries left by a longer earlier list are
            // never shown.
            editor.putInt("numEfec", i);
            editor.commit();

            rellenarSeleccion();

        } else {

            // Without an effect list, only a "none" button and a message appear; no listener is
            // attached.
            RadioButton w = new RadioButton(getApplicationContext()); // Create a RadioButton Inside the method.
            w.setText(getString(R.string.ninguno));
            w.setTag(Integer.valueOf(-1));
            w.setTextColor(getResources().getColor(R.color.blanco));

            if (selected == -1) {
                w.setChecked(true);
            }

            RadioGroup rdg = findViewById(R.id.rg_effects);
            rdg.addView(w);
            w.setChecked(true);
            pbEffects.setVisibility(ProgressBar.INVISIBLE);
            findViewById(R.id.tv_msg_effects).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back returns RESULT_OK with the current pick, the same as accept.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here lets other apps use the camera while this screen is in the background.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens the camera after a pause; on first start it is already open from onCreate.
        if(camera == null) camera = openCamera();
    }
}
