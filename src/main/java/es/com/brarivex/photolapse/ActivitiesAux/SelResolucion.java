/*
 * Lets the user pick the camera picture size from a list of radio buttons. On the first run a
 * background task reads the camera's supported sizes, formats each as "WxH (ratio) MP" and stores
 * the labels in the "config" preferences as "res0", "res1" and so on, plus the count in "numRes".
 * Later runs build the buttons straight from those stored labels. The chosen index lives in the
 * "resolucion" preference and the field of the same name, and the chosen label goes back to the
 * caller in the "strRes" extra. The camera is opened in onCreate, released in onPause and reopened
 * in onResume.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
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

import java.util.List;

public class SelResolucion extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * Index into the stored label list, or -1 when no choice has been saved. The background task,
     * the radio listener and returnResult all read or write it.
     */
    private int resolucion;
    private Camera mCamera;
    private ProgressBar pb;

    /**
     * Turns the supported sizes into stored labels off the main thread, then builds the buttons in
     * onPostExecute.
     */
    public class SaveResolutionsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        List<Camera.Size> res;
        Camera.Size resCurrent;

        public SaveResolutionsTask(Context c, List<Camera.Size> resAux, Camera.Size resCurrentAux) {
            context = c;
            res = resAux;
            resCurrent = resCurrentAux;
        }

        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences p = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();

            int cont = 0;

            // cont runs in step with the list, so each label's key suffix equals its position in
            // the camera's size list.
            for (Camera.Size r : res) {
                // The size equal to the camera's current picture size becomes the saved choice, so
                // the first run preselects it.
                if (r.width == resCurrent.width && r.height == resCurrent.height) {
                    saveIntPreference("resolucion", cont);
                    resolucion = cont;
                }

                // Example: for 1920x1080 the gcd is 120, giving the ratio 16:9 and the label
                // "1920x1080 (16:9) 2.0MP".
                int g = gcd(r.width, r.height);
                e.putString("res" + cont, (r.width) + "x" + (r.height) + " (" + (r.width / g) + ":" + (r.height / g) +
                        ") " + formatMegapixels(r.width, r.height));
                cont++;
            }
            // The count goes in with the labels, and setupResolutionButtons relies on it to know
            // how many "resN" keys to read.
            e.putInt("numRes", res.size());
            // commit writes synchronously, so every label is stored before onPostExecute reads
            // them on the main thread.
            e.commit();

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            setupResolutionButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_resolucion);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(getString(R.string.sel_res));

        pb = findViewById(R.id.pb_res);

        prefs = getSharedPreferences("config", MODE_PRIVATE);
        // -1 is the "nothing chosen" default, which returnResult shows as the predeterminada
        // string.
        resolucion = prefs.getInt("resolucion", -1);

        Button bt_aceptar = findViewById(R.id.bt_aceptar_res);
        bt_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        mCamera = openCamera();
        if (mCamera == null) {
            // openCamera already reported the error and finished the activity
            return;
        }
        Camera.Parameters params = mCamera.getParameters();

        // A positive count means the labels are already stored, so the camera's size list is not
        // read again.
        int numRes = prefs.getInt("numRes", -1);

        if (numRes > 0) {
            setupResolutionButtons();
        } else {
            Camera.Size resCurrent = params.getPictureSize();
            // The buttons appear only after the task finishes. Until then the progress bar stays
            // visible.
            new SaveResolutionsTask(getApplicationContext(), params.getSupportedPictureSizes(), resCurrent).execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground, and onResume opens
        // it again.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera == null) {
            mCamera = openCamera();
        }
    }

    /**
     * Euclid's algorithm. Example: gcd(1920, 1080) takes 1920%1080=840, 1080%840=240, 840%240=120
     * and 240%120=0, so it returns 120.
     */
    private int gcd(int a, int b) {
        while (b != 0) {
            int temp = b;
            b = a % b; // % is remainder
            a = temp;
        }
        return a;
    }

    private void setupResolutionButtons() {
        RadioGroup rp = findViewById(R.id.rg_res);
        int numRg = rp.getChildCount();

        int numRes = prefs.getInt("numRes", 0);

        // The empty-group check stops the buttons from being added twice if this runs more than
        // once.
        if (numRg == 0 && numRes > 0) {
            RadioButton[] rb = new RadioButton[numRes + 1];

            for (int i = 0; i < numRes; i++) {
                rb[i] = new RadioButton(getApplicationContext());
                rb[i].setText(prefs.getString("res" + i, ""));
                // The id and the tag both equal the list index, so the listener can find the
                // button by its id and read the index back from its tag.
                rb[i].setId(i);
                rb[i].setTag(i);
                rb[i].setTextColor(getResources().getColor(R.color.blanco));
                // The saved index is checked before the listener is attached, so this does not
                // trigger a preference write.
                if (resolucion == i) {
                    rb[i].setChecked(true);
                }
                rp.addView(rb[i]);
            }

            rp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = findViewById(checkedId);
                    resolucion = (int) rb.getTag();
                    saveIntPreference("resolucion", resolucion);
                }
            });

        }
        // The progress bar is hidden on every path, including when no buttons were added.
        pb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    private void returnResult() {
        Intent returnIntent = new Intent();

        String resAux;
        // With no saved index the caller gets the default label. Otherwise it gets the stored
        // label for that index.
        if(resolucion == -1)
            resAux = getString(R.string.predeterminada);
        else
            resAux = prefs.getString("res" + resolucion, "");

        returnIntent.putExtra("strRes", resAux);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Camera.open() returns null when the device has no back-facing camera, so camera 0 is tried
     * next. If that also throws, the activity shows an error toast, finishes and returns null.
     */
    private Camera openCamera() {
        Camera camera = null;
        try {
            camera =  Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
        }

        if(camera == null){
            try {
                camera =  Camera.open(0); // attempt to get a Camera instance
            }
            catch (Exception e){
                showToast(getString(R.string.camera_error), Toast.LENGTH_LONG);
                finish();
            }
        }

        return camera;
    }

    private String formatMegapixels(int width, int height) {
        // The divisor is 1,024,000 pixels. Example: 1920*1080 = 2,073,600 pixels gives about 2.02,
        // shown as "2.0MP".
        float megapixels = (float) (width * height) / (1024 * 1000); // Convertir a megapíxeles (1.0 MP = 1,024,000 píxeles aproximadamente)
        // Very small sizes are shown as the 0.1MP floor rather than "0.0MP".
        if (megapixels < 0.1f) {
            return "0.1MP"; // Umbral mínimo de 0.1MP
        } else {
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f", megapixels) + "MP";
        }
    }

    /**
     * Opens a fresh editor and commits synchronously, so the value is stored when the method
     * returns.
     */
    private void saveIntPreference(String s, int value) {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putInt(s, value);
        e.commit();
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Restyles the default toast view with a custom background and centered text. If the view is
     * missing or is not a LinearLayout, the exception is caught and a plain toast is shown.
     */
    public void showToast(String msg, int duration){
        try {
            Toast toast = Toast.makeText(getApplicationContext(), msg , duration);
            toast.setGravity(Gravity.TOP, 0, 0);

            LinearLayout linearLayout = (LinearLayout) toast.getView();
            View child = linearLayout.getChildAt(0);

            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)// Compatible API 16 (Android 4.1, Jelly Bean)
                linearLayout.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            else
                linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));

            if(linearLayout.getChildCount() > 0)
                ((TextView)child).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            // This replaces the TOP gravity set earlier, so the toast shows at the bottom, offset
            // by 60 pixels.
            toast.setGravity(Gravity.BOTTOM, 0, 60);
            toast.show();
        }catch( Exception io) {
            Toast.makeText(getApplicationContext(), msg , duration).show();
        }
    }
}
