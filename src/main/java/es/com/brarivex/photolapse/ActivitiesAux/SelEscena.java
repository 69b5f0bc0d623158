/*
 * Lets the user pick one of the camera's scene modes and returns its label to the caller. onCreate
 * opens the camera and reads the supported scene modes. If there are any, it stores each one in
 * the shared "config" preferences under "esc" keys, writes "escES" labels when the language
 * resource is "ES", records the count in "numEsc", and builds a radio list that saves every change
 * at once as "escena". If the camera reports no scene modes, a single pre-checked "none" button
 * and an explanatory message are shown instead. Accept or back returns the label for the saved
 * index as "strEsc". The camera is released on pause and reopened on resume.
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

public class SelEscena extends AppCompatActivity {
	private SharedPreferences pref;
	private ProgressBar pb;
	/**
	 * Index of the chosen scene into the "esc"/"escES" keys, or -1 for none; overwritten in
	 * onCreate from "escena".
	 */
	private int esc=0;
    private Camera camera=null;

    // ------------------------------------------------------------------------ CREATE ACTIVITY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_escena);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.escena));
		pb=findViewById(R.id.pb_escena);
		pref = getSharedPreferences("config", MODE_PRIVATE);
		// Defaults to -1 when nothing was saved, which preselects the "none" entry.
		esc=pref.getInt("escena", -1);
	     findViewById(R.id.bt_aceptar_escena).setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View arg0) {
                returnStringEsc();
            }
        });
	     // The camera is needed only to read its scene modes; when it is null the activity is
	     // already finishing and no list is built.
	     camera=openCamera();
	     // openCamera already reported the error and finished the activity
	     if(camera==null) return;
	     Camera.Parameters params= camera.getParameters();
	     // getSupportedSceneModes returns null when the camera has no scene-mode support, which
	     // selects the fallback branch below.
	     if(params.getSupportedSceneModes()!=null) {
             // Spanish labels keyed by platform scene strings; a scene missing from this map keeps
             // its raw string as its "escES" label.
             HashMap<String, String> sceneMap = new HashMap<String, String>() {{
                 put("auto", "automático");
                 put("action", "acción");
                 put("portrait", "retrato");
                 put("landscape", "paisaje");
                 put("night", "noche");
                 put("night-portrait", "retrato nocturno");
                 put("theatre", "teatro");
                 put("beach", "playa");
                 put("snow", "nieve");
                 put("sunset", "ocaso");
                 put("steadyphoto", "foto estable");
                 put("fireworks", "fuegos artificiales");
                 put("sports", "deportes");
                 put("party", "fiesta");
                 put("candlelight", "luz de velas");
                 put("barcode", "código de barras");
                 put("hdr", "hdr");
                 put("backlight", "luz de fondo");
                 put("flowers", "flores");
             }};
             List<String> sceneList = params.getSupportedSceneModes();
             SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
             int idx = 0;
             // Unlike focus modes, every scene is kept, so the keys follow the platform list:
             // [auto, night] gives esc0=auto, esc1=night, numEsc=2, and in ES escES1=noche.
             for (String val : sceneList) {
                 // The raw scene is always stored under "esc"+idx; the translated copy is written
                 // only in the ES branch.
                 editor.putString("esc" + idx, val);
                 String idMap = "esc" + idx;
                 String value = val;
                 if (getString(R.string.lenguaje).equals("ES")) {
                     if (sceneMap.get(val) != null) {
                         idMap = "escES" + idx;
                         value = sceneMap.get(val);
                     } else {
                         idMap = "escES" + idx;
                     }
                     editor.putString(idMap, value);
                 }
                 idx++;
             }
             editor.putInt("numEsc", idx);
             editor.commit();
             // Called only after the keys and count are committed, because populateOptions reads
             // them back from pref.
             populateOptions();
         } else {
             // Fallback list: one button tagged -1 and no change listener, so "escena" is not
             // rewritten from this screen.
             RadioButton rb = new RadioButton(getApplicationContext());
             rb.setText(getString(R.string.ninguno));
             rb.setTag(-1);
             rb.setTextColor(getResources().getColor(R.color.blanco));
             if (esc == -1) rb.setChecked(true);
             ((RadioGroup) findViewById(R.id.rg_escena)).addView(rb);
             // Checked unconditionally after being added, whatever the saved esc value.
             rb.setChecked(true);
             ((TextView) findViewById(R.id.tv_msg_escena)).setText(R.string.msg_escena);
             // The progress bar is hidden here because populateOptions, which normally hides it,
             // is not called on this branch.
             pb.setVisibility(View.INVISIBLE);
         }
	}

    // ------------------------------------------------------------------------ ON RESUME APPLICATION
    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera after onPause released it; the scene list built in onCreate is kept.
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
        returnStringEsc();
    }

	// ------------------------------------------------------------------------ RETURN STRING ESCENA
    private void returnStringEsc() {
        String lenguaje=getString(R.string.lenguaje);
        Intent intent = new Intent();
        String strEsc;
        // -1 returns the "none" label; otherwise the index selects the language-specific key, e.g.
        // esc=1 in ES reads "escES1", and a missing key yields "".
        if(esc==-1) strEsc=getString(R.string.ninguno);
        else {
            String e = "";
            if (lenguaje.equals("ES")) {
                e = "escES";
            } else {
                e = "esc";
            }
            strEsc=pref.getString(e+ esc, "");
        }

        intent.putExtra("strEsc", strEsc);
        setResult(RESULT_OK, intent);
        finish();
    }

    // ------------------------------------------------------------------------ POPULATE OPTIONS
    private void populateOptions() {
	    RadioGroup rg=findViewById(R.id.rg_escena);
	    // Skips the build when the group already has buttons, so they are never added twice.
	    if(rg.getChildCount()==0) {
			int numEscenas=pref.getInt("numEsc",0);
			if(numEscenas>0) {
			    String e="";
			    // One extra slot for the "none" entry at index numEscenas.
			    RadioButton rb[]=new RadioButton[numEscenas+1];
			    for(int i=0; i<numEscenas; i++) {
			        rb[i]=new RadioButton(getApplicationContext());
			        if(getString(R.string.lenguaje).equals("ES")) e="escES";
			        else e="esc";
						rb[i].setText(pref.getString(e+i, ""));
						// The id matches the index for lookup from checkedId, and the tag holds
						// the value saved; with numEsc=2, ids 0,1,2 carry tags 0,1,-1.
						rb[i].setId(i);
						rb[i].setTag(i);
						rb[i].setTextColor(getResources().getColor(R.color.blanco));
						if(esc==i) rb[i].setChecked(true);
						rg.addView(rb[i]);
					}
					rb[numEscenas]=new RadioButton(getApplicationContext());
					rb[numEscenas].setText(getString(R.string.ninguno));
					rb[numEscenas].setId(numEscenas);
					rb[numEscenas].setTag(-1);
					rb[numEscenas].setTextColor(getResources().getColor(R.color.blanco));
					if(esc==-1) rb[numEscenas].setChecked(true);
					rg.addView(rb[numEscenas]);
					// Attached after the initial setChecked calls, so preselection does not write
					// "escena".
					rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							RadioButton rb=findViewById(checkedId);
							esc=(Integer)rb.getTag();
							// Saved at once; returnStringEsc only reads the esc field.
							saveIntPref("escena",esc);
							}
						});
				}
			}
			pb.setVisibility(View.INVISIBLE);
		}

    // ------------------------------------------------------------------------ SAVE INT PREF
    private void saveIntPref(String pref,int valor) {
        SharedPreferences prefs = SelEscena.this.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(pref, valor);
        e.commit();
    }

    // ------------------------------------------------------------------------ CHECK CAMERA
    private Camera openCamera() {
        // Tries Camera.open(), then Camera.open(0) if that returned null or threw. A second
        // failure toasts the error, finishes the activity and returns null.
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
                SelEscena.this.finish();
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
        // Any exception while styling, such as a null or non-LinearLayout toast view, falls back
        // to a plain toast with the same text.
        try {
            Toast toast = Toast.makeText(getApplicationContext(),message, length);
            toast.setGravity(Gravity.TOP, 0, 0);
            LinearLayout toastView = (LinearLayout) toast.getView();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) toastView.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            else toastView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));
            if (toastView.getChildCount() > 0) {
                TextView tv = (TextView) toastView.getChildAt(0);
                tv.setGravity(Gravity.CENTER);
            }
            // This call replaces the earlier TOP gravity, so the toast appears at the bottom,
            // offset 60 pixels up.
            toast.setGravity(Gravity.BOTTOM, 0, 60);
            toast.show();
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), message, length).show();
        }
    }
    // ***********************************************************************************

}
