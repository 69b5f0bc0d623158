/*
 * Lets the user choose whether the screen stays on, storing the answer as the boolean "screen" in
 * the "config" preferences. Each choice is saved as soon as it is made. The accept button returns
 * the localized yes/no label in the "strScreen" extra.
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

public class SelScreen extends AppCompatActivity {
    /**
     * Localized yes or no label returned to the caller. Both the listener and the restore step set
     * it.
     */
    String screenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_screen);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(getString(R.string.screen_on));

        setupScreenOptions();
    }

    private void setupScreenOptions() {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);

        RadioGroup rp = findViewById(R.id.rg_screen);
        // Any checked id other than the "si" button counts as no and saves false.
        rp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_si_screen) {
                    saveBooleanPreference("screen", true);
                    screenOn = getString(R.string.si);
                } else {
                    saveBooleanPreference("screen", false);
                    screenOn = getString(R.string.no);
                }
            }
        });

        // A missing key counts as false, so the "no" button is checked by default.
        boolean keepScreenOn = p.getBoolean("screen", false);

        // The listener is already attached, so check() can fire it and save the same value again.
        if (keepScreenOn) {
            rp.check(R.id.rb_si_screen);
            screenOn = getString(R.string.si);
        } else {
            rp.check(R.id.rb_no_screen);
            screenOn = getString(R.string.no);
        }

        Button bt_aceptar_screen = findViewById(R.id.bt_aceptar_screen);
        bt_aceptar_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("strScreen",screenOn);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * commit writes synchronously before returning.
     */
    private void saveBooleanPreference(String s, boolean value) {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(s, value);
        e.commit();
    }
}
