/*
 * Lets the user pick one of the camera's focus modes and returns its label to the caller. onCreate
 * opens the camera and copies its supported focus modes into the shared "config" preferences as
 * indexed "enf" keys, except any containing "continuous-video" or "manual". When the language
 * resource is "ES" it also writes "enfES" labels, and it stores the count as "numEnf". It then
 * builds a radio button for each stored mode plus a default entry, and saves every change at once
 * as "enfoque". Accept or back looks up the label for that index and returns it as "strEnf". The
 * camera is released on pause and reopened on resume.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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

public class SelEnfoque extends AppCompatActivity{
	private SharedPreferences pref;
	private Camera camera=null;
	private ProgressBar pb;
	/**
	 * Index of the chosen focus mode into the "enf"/"enfES" keys, or -1 for the default entry;
	 * onCreate loads it from "enfoque".
	 */
	private int enf=0;

    // ------------------------------------------------------------------------ SUPPORTED FOCUS MODES
    private void getSupportedFocus() {
        Camera.Parameters params;
        params=camera.getParameters();
        // Spanish labels keyed by platform focus-mode strings; a mode missing from this map keeps
        // its raw string as its "enfES" label.
        HashMap<String, String> focusMap = new HashMap<String, String>() {{
            put("auto", "automático");
            put("continuous-picture", "imagen continua");
            put("edof", "profundidad de campo extendida");
            put("fixed", "fijo");
            put("infinity", "infinito");
            put("macro", "macro");
            put("fullscan", "análisis completo");
        }};
        List<String> focusList = params.getSupportedFocusModes();
        SharedPreferences.Editor editor=getSharedPreferences("config", MODE_PRIVATE).edit();
        int idx=0;
        // idx only advances for kept modes, so the keys stay contiguous: [auto, continuous-video,
        // macro] gives enf0=auto, enf1=macro, numEnf=2, and in ES enfES0=automático, enfES1=macro.
        for (String val : focusList) {
            if (!val.contains("continuous-video") && !val.contains("manual")) {
                // The raw mode is always stored under "enf"+idx; the translated copy is written
                // only in the ES branch below.
                editor.putString("enf"+idx,val);
                String idMap = "enf"+idx;
                String value = val;
                if (getString(R.string.lenguaje).equals("ES")) {
                    if (focusMap.get(val) != null) {
                        idMap = "enfES"+idx;
                        value = focusMap.get(val);
                    }else {
                        idMap = "enfES"+idx;
                    }
                    editor.putString(idMap, value);
                }
                idx++;
            }
        }
        // numEnf bounds which keys populateOptions reads, so keys left over from an earlier,
        // longer list are ignored.
        editor.putInt("numEnf",idx);
        editor.commit();
    }

    // ------------------------------------------------------------------------ CREATE ACTIVITY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_enfoque);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.sel_enf));
		pb=findViewById(R.id.pb_enf);
		pref = getSharedPreferences("config", MODE_PRIVATE);
		// Defaults to -1 when nothing was saved, which preselects the default entry.
		enf=pref.getInt("enfoque",-1);
		
	     findViewById(R.id.bt_aceptar_enf).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View arg0) {returnStringEnf();}});
	     camera=openCamera();
	     // openCamera already reported the error and finished the activity
	     if(camera==null) return;
	     // Must run before populateOptions, which reads only the keys and count written here.
	     getSupportedFocus();
	     populateOptions();
	}

    // ------------------------------------------------------------------------ ON RESUME APPLICATION
    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera after onPause released it; the option list built in onCreate is
        // reused and not rebuilt.
        if(camera==null) camera=openCamera();
    }

    // ------------------------------------------------------------------------ ON PAUSE APPLICATION
    @Override
    protected void onPause() {
        super.onPause();
        if(camera!=null) releaseCamera();
    }

    // ------------------------------------------------------------------------ HANDLE BACK BUTTON
    @Override
    public void onBackPressed() {
        // Back does not call super; it returns the current choice with RESULT_OK, the same as
        // accept.
        returnStringEnf();
    }

    // ------------------------------------------------------------------------ RETURN STRING ENF
    private void returnStringEnf() {
        String lenguaje=getString(R.string.lenguaje);
        Intent intent = new Intent();
        String strEnf;
        // -1 returns the default label; otherwise the index selects the language-specific key,
        // e.g. enf=1 in ES reads "enfES1", and a missing key yields "".
        if(enf==-1) strEnf=getString(R.string.default_enf);
        else {
            String e = "";
            if (lenguaje.equals("ES")) {
                e = "enfES";
            } else {
                e = "enf";
            }
            strEnf=pref.getString(e+ enf, "");
        }
        intent.putExtra("strEnf", strEnf);
        setResult(RESULT_OK, intent);
        finish();
    }

    // ------------------------------------------------------------------------ POPULATE OPTIONS
    private void populateOptions() {
	    RadioGroup rg=findViewById(R.id.rg_enf);
	    // Skips the build when the group already has buttons, so they are never added twice.
	    if(rg.getChildCount()==0) {
			int numEnfoques=pref.getInt("numEnf",0);
			if(numEnfoques>0) {
			    String e="";
			    // One slot more than the mode count, for the default entry at index numEnfoques.
			    RadioButton rb[]=new RadioButton[numEnfoques+1];
			    for(int i=0; i<numEnfoques; i++) {
			        rb[i]=new RadioButton(getApplicationContext());
			        if(getString(R.string.lenguaje).equals("ES")) e="enfES";
			        else e="enf";
						rb[i].setText(pref.getString(e+i, ""));
						// The view id equals the index so the listener can find the button from
						// checkedId; the tag holds the value to save. With numEnf=2, ids 0,1,2
						// carry tags 0,1,-1.
						rb[i].setId(i);
						rb[i].setTag(i);
						rb[i].setTextColor(getResources().getColor(R.color.blanco));
						if(enf==i) rb[i].setChecked(true);
						rg.addView(rb[i]);
					}
					rb[numEnfoques]=new RadioButton(getApplicationContext());
					rb[numEnfoques].setText(getString(R.string.default_enf));
					rb[numEnfoques].setId(numEnfoques);
					rb[numEnfoques].setTag(-1);
					rb[numEnfoques].setTextColor(getResources().getColor(R.color.blanco));
					if(enf==-1) rb[numEnfoques].setChecked(true);
					rg.addView(rb[numEnfoques]);
					// The listener is attached after the initial setChecked calls, so preselecting
					// a button does not rewrite "enfoque".
					rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							RadioButton rb=findViewById(checkedId);
							enf=(Integer)rb.getTag();
								// The choice is saved immediately; returnStringEnf only reads the
								// enf field.
								saveIntPref("enfoque",enf);
							}
						});
				}
			}
			// Runs even when no modes were stored, so the progress bar never stays visible after
			// populateOptions.
			pb.setVisibility(View.INVISIBLE);
		}

    // ------------------------------------------------------------------------ SAVE FOCUS
    private void saveIntPref(String pref,int valor) {
        SharedPreferences prefs = SelEnfoque.this.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(pref, valor);
        e.commit();
    }

    // ------------------------------------------------------------------------ CHECK CAMERA
    private Camera openCamera() {
        // Tries Camera.open() first; a null result or an exception falls through to
        // Camera.open(0). Only a failure of that second call shows the error toast, finishes the
        // activity and returns null.
        Camera c=null;
        try{
            c=Camera.open();
        }catch(Exception e){
        }
        if(c==null) {
            try{
                c=Camera.open(0);
            }catch(Exception e){
                showToast(getString(R.string.camera_error),Toast.LENGTH_LONG);
                // finish only schedules closing the activity, so callers still check for null.
                SelEnfoque.this.finish();
            }
        }
        return c;
    }

    // ------------------------------------------------------------------------ RELEASE CAMERA
    private void releaseCamera() {
        if(camera!=null){
            camera.release();
            // Clearing the field tells onResume to open the camera again.
            camera=null;
        }
    }

    // /*********************************************************************************** TOAST
    public void showToast(String message,int length) {
        // Any exception while styling the toast, such as a null or non-LinearLayout view, falls
        // back to a plain toast with the same text.
        try {
            Toast toast = Toast.makeText(getApplicationContext(),message, length);
            toast.setGravity(Gravity.TOP, 0, 0);
            LinearLayout toastView = (LinearLayout) toast.getView();
            // setBackground is only available from JELLY_BEAN on; older versions use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) toastView.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            else toastView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));
            if (toastView.getChildCount() > 0) {
                TextView tv = (TextView) toastView.getChildAt(0);
                tv.setGravity(Gravity.CENTER);
            }
            // The later setGravity call replaces the earlier TOP one, so the toast appears at the
            // bottom, offset 60 pixels up.
            toast.setGravity(Gravity.BOTTOM, 0, 60);
            toast.show();
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), message, length).show();
        }
    }
    // ***********************************************************************************

}
