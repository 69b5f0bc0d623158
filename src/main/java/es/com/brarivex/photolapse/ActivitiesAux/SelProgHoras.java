/*
 * Lets the user tick any of 24 hour checkboxes, 0 to 23, saves them to "strHoras" in the shared
 * "config" preferences as a comma-separated list, and returns it to the caller. onCreate ticks the
 * previously saved hours. Accept and back both go through returnSelectedHours, which saves the
 * list, sets RESULT_OK and finishes.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

public class SelProgHoras extends AppCompatActivity {
    // ------------------------------------------------------------------------ SAVE PREFERENCES
    private void saveStringPref(String pref,String valor) {
        SharedPreferences prefs = SelProgHoras.this.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(pref, valor);
        e.commit();
    }

    // ------------------------------------------------------------------------ RETURN HOURS LIST
    private void returnSelectedHours() {
        // Position in this array is the hour number, so the checkbox at index i stands for hour i.
        int idcBox[]={R.id.cb0,R.id.cb1,R.id.cb2,R.id.cb3,R.id.cb4,R.id.cb5,R.id.cb6,R.id.cb7,R.id.cb8,R.id.cb9,R.id.cb10,R.id.cb11,R.id.cb12,R.id.cb13,R.id.cb14,R.id.cb15,R.id.cb16,R.id.cb17,R.id.cb18,R.id.cb19,R.id.cb20,R.id.cb21,R.id.cb22,R.id.cb23};
        CheckBox cb[]=new CheckBox[24];
        String strHoras="";
        for(int i=0; i<cb.length; i++) {
            cb[i]=findViewById(idcBox[i]);
            // Builds a list with a trailing comma, e.g. hours 3, 7 and 22 give "3,7,22,", which is
            // trimmed to "3,7,22" below.
            if(cb[i].isChecked()) strHoras+=i+",";
        }
        Intent intent = new Intent();
        if(strHoras.length()>0) {
            strHoras=strHoras.substring(0, strHoras.length() - 1);
            saveStringPref("strHoras", strHoras);
        }else {
            // With no hour ticked, an empty string is saved but the caller receives the
            // R.string.no label instead.
            saveStringPref("strHoras", "");
            strHoras=getString(R.string.no);
        }

        intent.putExtra("strHoras", strHoras);
        setResult(RESULT_OK, intent);
        finish();
    }

    // ------------------------------------------------------------------------ CREATE ACTIVITY
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_prog_horas);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.sel_prog));
        // Ticks the hours saved last time, so accept or back without changes keeps them.
        String horas=getSharedPreferences("config", MODE_PRIVATE).getString("strHoras", "");
        // Each stored number is turned into an id by name, so "7" resolves to the view id of "cb7"
        // in this package.
        if(horas.length()>0) for(String h : horas.split(",")) ((CheckBox)findViewById(getResources().getIdentifier("cb"+h, "id", getPackageName()))).setChecked(true);
        findViewById(R.id.aceptar_prog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelectedHours();
            }
        });
    }

    // ------------------------------------------------------------------------ HANDLE BACK BUTTON
    @Override
    public void onBackPressed() {
        // Back does not call super; it saves and returns the current ticks exactly as accept does.
        returnSelectedHours();
    }

}
