/*
 * Lists the white balance modes the camera reports as radio buttons, plus a "none" option, and
 * saves the user's pick. onCreate opens the camera, copies the supported modes into the "config"
 * preferences as indexed strings with a count, then rellenarSeleccion builds the buttons from
 * those stored strings. The pick is saved at once as the int "blancos": the mode's index, or -1
 * for none. Accept or back returns its display text under "strBlan". The camera is released in
 * onPause and reopened in onResume.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelBlancos extends AppCompatActivity {

    /**
     * Preferences loaded in onCreate; rellenarSeleccion and returnResult read the mode names and
     * the count through this field.
     */
    SharedPreferences prefs;
    private Camera camera;
    private ProgressBar pbBlancos;

    /**
     * -1 means none; any other value is a position in the mode list stored under "blan"/"blanES".
     * It is loaded from "blancos" and updated by the radio listener.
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
     * Builds the buttons only when the group is still empty, so a repeat call adds nothing. It
     * reads the count "numBlan", so onCreate must store the list and commit before calling it.
     */
    private void rellenarSeleccion(){

        final RadioGroup rdg = findViewById(R.id.rg_blancos);

        //Comprobamos si ya se han añadido los blancos con anterioridad
        if(rdg.getChildCount() == 0){

            //Coger número de blancos en la configuración
            int numBlancos = prefs.getInt("numBlan", 0);

            if (numBlancos > 0) {
                // One extra slot holds the trailing "none" button at index numBlancos.
                final RadioButton[] radioButtons = new RadioButton[numBlancos + 1];
                String blan;

                for (int i = 0; i < numBlancos; i++){

                    radioButtons[i] = new RadioButton(getApplicationContext()); // Create a RadioButton Inside the method.

                    //Si el idioma es español buscar los nombres en español
                    blan = "blan";
                    // Spanish builds read the translated names; other builds read the raw camera
                    // values. Example: index 0 reads "blanES0" in Spanish, else "blan0".
                    if(getString(R.string.lenguaje).equals("ES")) {
                        blan = "blanES";
                    }

                    radioButtons[i].setText(prefs.getString(blan + i, "")); // Pass a String Here
                    // The view id and the tag are both the list index. The listener later finds
                    // the button by id and reads its tag.
                    radioButtons[i].setId(i);
                    radioButtons[i].setTag(Integer.valueOf(i));
                    radioButtons[i].setTextColor(getResources().getColor(R.color.blanco));

                    // setChecked happens before the listener is attached below, so restoring the
                    // saved pick does not write to preferences.
                    if (selected == i) {
                        radioButtons[i].setChecked(true);
                    }

                    rdg.addView(radioButtons[i]);
                }

                // The "none" button has id numBlancos but tag -1, so choosing it stores -1.
                // Example: with 3 modes it gets id 3 and tag -1.
                int i = numBlancos;
                radioButtons[i] = new RadioButton(getApplicationContext()); // Create a RadioButton Inside the method.
                radioButtons[i].setText(getString(R.string.ninguno));
                radioButtons[i].setId(i);
                radioButtons[i].setTag(Integer.valueOf(-1));
                radioButtons[i].setTextColor(getResources().getColor(R.color.blanco));

                if (selected == -1) {
                    radioButtons[i].setChecked(true);
                }

                rdg.addView(radioButtons[i]);

                rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        RadioButton radioButton = findViewById(checkedId);
                        // The tag, not the id, becomes the stored value. Example: picking the
                        // second mode stores 1; picking "none" stores -1.
                        selected = ((Integer) radioButton.getTag());
                        savePreference("blancos", selected);
                    }
                });
            }
        }

        // The progress bar is hidden even when the count is 0 and no buttons were added.
        pbBlancos.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Turns selected back into text. -1 gives the "none" string; an index reads the same
     * language-specific key the button label used.
     */
    private void returnResult(){
        Intent returnIntent = new Intent();

        String strBlan;
        if(selected == -1) strBlan = getString(R.string.ninguno);
        else {
            strBlan = "blan";
            if(getString(R.string.lenguaje).equals("ES"))
                strBlan = "blanES";

            strBlan = prefs.getString(strBlan + selected, "");
        }

        returnIntent.putExtra("strBlan",strBlan);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Returns null only after the second attempt also fails. In that case it has already shown an
     * error and called finish(), so callers just stop.
     */
    private Camera openCamera() {
        Camera cam = null;
        try {
            // The no-argument open is tried first and any exception is ignored. A null result from
            // it falls through to opening camera id 0.
            cam = Camera.open();
        } catch (Exception e){
        }

        if(cam == null) {
            try {
                cam = Camera.open(0);
            } catch (Exception e) {
                showToast(getString(R.string.camera_error), Toast.LENGTH_LONG);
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
        setContentView(R.layout.activity_sel_blancos);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.balance_blancos));

        pbBlancos = findViewById(R.id.pb_blancos);

        prefs = getSharedPreferences("config", MODE_PRIVATE);
        // Read before the buttons are built, so the saved pick can be pre-checked.
        selected = prefs.getInt("blancos", -1);

        findViewById(R.id.bt_aceptar_blancos)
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

        // Parameters are read once, here. onResume reopens the camera but does not rebuild the
        // list.
        Camera.Parameters params = camera.getParameters();

        if (params.getSupportedWhiteBalance() != null) {

            @SuppressWarnings("serial")
            Map<String, String> mapCS = new HashMap<String, String>() {
                {
                    put(Camera.Parameters.WHITE_BALANCE_AUTO, "automático" );
                    put(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, "día nublado" );
                    put(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, "luz de día" );
                    put(Camera.Parameters.WHITE_BALANCE_FLUORESCENT, "fluorescente" );
                    put(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, "incandescente" );
                    put(Camera.Parameters.WHITE_BALANCE_SHADE, "sombra" );
                    put(Camera.Parameters.WHITE_BALANCE_TWILIGHT, "crepúsculo" );
                    put(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT, "fluorescente caliente" );
                }
            };

            // Worked example: if the camera reports the auto and daylight modes on a Spanish
            // build, the loop writes blan0, blanES0 = "automático", blan1, blanES1 = "luz de día"
            // and numBlan = 2. The buttons then get tags 0, 1 and -1.
            int i = 0;

            List<String> blan = params.getSupportedWhiteBalance();
            SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Guardado en inglés

            for (String s : blan) {

                editor.putString("blan" + i, s);

                // Spanish names are written only on Spanish builds, since only those builds read
                // them.
                if (getString(R.string.lenguaje).equals("ES")) {

                    if (mapCS.get(s) != null) {
                        editor.putString("blanES" + i, mapCS.get(s));
                    } else {
                        editor.putString("blanES" + i, s);
                    }
                }
                i++;
            }

            // The count limits what is read, so entries left over from a longer earlier list are
            // ignored.
            editor.putInt("numBlan", i);
            editor.commit();

            rellenarSeleccion();

        } else {

            // No mode list is available: only a "none" button is shown, together with a message
            // view. No listener is attached, so nothing is saved from here.
            RadioButton w = new RadioButton(getApplicationContext()); // Create a RadioButton Inside the method.
            w.setText(getString(R.string.ninguno));
            w.setTag(Integer.valueOf(-1));
            w.setTextColor(getResources().getColor(R.color.blanco));

            if (selected == -1) {
                w.setChecked(true);
            }

            RadioGroup rdg = findViewById(R.id.rg_blancos);
            rdg.addView(w);
            w.setChecked(true);
            pbBlancos.setVisibility(ProgressBar.INVISIBLE);
            findViewById(R.id.tv_msg_blancos).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back behaves like accept and returns RESULT_OK with the current pick.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * Shows a toast styled with the app's background and centered text. If any styling step
     * throws, for example if the view is not a LinearLayout, the catch shows a plain toast
     * instead.
     */
    public void showToast(String text, int duration){
        try {

            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.setGravity(Gravity.TOP, 0, 0);

            LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (Build.VERSION.SDK_INT >= 16) {
                toastLayout.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            } else {
                //noinspection deprecation
                toastLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));
            }
            int childCount = toastLayout.getChildCount();
            if (childCount > 0) {
                TextView textView = (TextView) toastLayout.getChildAt(0);
                textView.setGravity(Gravity.CENTER);
            }
            // This later call replaces the TOP gravity set above, so the toast ends up at the
            // bottom, 60 pixels up.
            toast.setGravity(Gravity.BOTTOM, 0, 60);
            toast.show();

        } catch (Exception e){
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground, leaving it free for
        // other users.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens the camera after onPause released it. On the first resume the camera is already
        // open from onCreate.
        if(camera == null) camera = openCamera();
    }
}
