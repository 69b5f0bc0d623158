/*
 * Lets the user turn a battery-related option on or off through a two-option radio group. Each
 * change is saved as the boolean "bateria" in the private "config" preferences, and accept returns
 * the localized yes or no text under "strBat". The flow matches the action bar screen: the
 * listener is attached first, the saved state is restored, then the accept button is wired, with
 * label shared between them.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

public class SelBat extends AppCompatActivity {

    /**
     * Display text for the current choice. It is read only by the accept button, so it must be set
     * before that button is pressed.
     */
    String label;

    private void savePreferences(String option, boolean ok){
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(option, ok);
        // Synchronous write, so the stored choice is final even if the activity finishes right
        // after.
        editor.commit();
    }

    private void recuperarOpciones(){

        //coger datos de la configuración
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);

        RadioGroup rgOpcBat = findViewById(R.id.rg_bat);
        rgOpcBat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.rb_si_bat) {
                    savePreferences("bateria", true);
                    label = getString(R.string.si);
                } else {
                    savePreferences("bateria", false);
                    label = getString(R.string.no);
                }
            }
        });

        // Here a missing key counts as off. Since the listener is already attached, check() fires
        // it and writes back the value it just read.
        if(prefs.getBoolean("bateria", false)){
            rgOpcBat.check(R.id.rb_si_bat);
            label = getString(R.string.si);
        }
        else{
            rgOpcBat.check(R.id.rb_no_bat);
            label = getString(R.string.no);
        }

        findViewById(R.id.bt_aceptar_bat)
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The returned text is for display only; the boolean lives in preferences
                        // under "bateria".
                        Intent i = new Intent();
                        i.putExtra("strBat", "" + label);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_bat);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.sel_bat));

        recuperarOpciones();
    }

}
