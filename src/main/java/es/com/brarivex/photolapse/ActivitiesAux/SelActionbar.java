/*
 * Lets the user choose whether the action bar is shown, using a two-option radio group. Each
 * change is saved at once as the boolean "actionbar" in the private "config" preferences. When
 * accept is pressed, the activity returns the localized yes or no text under "strActionbar".
 * onCreate inflates the layout and sets the toolbar, then recuperarOpciones attaches the listener,
 * restores the saved state and wires the button; label is the state those three steps share.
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

public class SelActionbar extends AppCompatActivity {

    /**
     * Localized yes/no text for the current choice. It is set on restore and on every change, and
     * read only when accept is pressed.
     */
    String label;

    /**
     * Writes one boolean into the shared "config" file; commit() blocks until it is stored, so the
     * value is on disk before the activity finishes.
     */
    private void savePreferences(String option, boolean ok){
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(option, ok);
        editor.commit();
    }

    private void recuperarOpciones(){

        //coger datos de la configuración
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);

        RadioGroup rgOpcActionbar = findViewById(R.id.rg_fullscreen);
        // Attached before the restore step below, so the programmatic check() there also runs this
        // listener.
        rgOpcActionbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.rb_si_actionbar) {
                    savePreferences("actionbar", true);
                    label = getString(R.string.si);
                } else {
                    savePreferences("actionbar", false);
                    label = getString(R.string.no);
                }
            }
        });

        // A missing key counts as shown. Because the listener is already attached, check() fires
        // it and rewrites the same value, so restoring never changes what is stored.
        if(prefs.getBoolean("actionbar", true)){
            rgOpcActionbar.check(R.id.rb_si_actionbar);
            label = getString(R.string.si);
        }
        else{
            rgOpcActionbar.check(R.id.rb_no_actionbar);
            label = getString(R.string.no);
        }

        findViewById(R.id.bt_aceptar_screen)
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The result carries only the display text; the boolean itself is already
                        // in preferences, saved by the listener.
                        Intent i = new Intent();
                        i.putExtra("strActionbar", "" + label);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_actionbar);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.mostrar_actionbar));

        recuperarOpciones();
    }

}
