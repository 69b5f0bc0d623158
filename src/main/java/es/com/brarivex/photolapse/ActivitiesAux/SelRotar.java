/*
 * Lets the user choose a photo rotation of 0, 90, 180 or 270 degrees. Each pick is saved at once
 * as an int under "rotar" in the "config" preferences. When the user accepts or presses back, a
 * text label is returned to the caller in the "strRotar" extra. The stored value is restored into
 * the radio group after the listener is attached.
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

public class SelRotar extends AppCompatActivity {
    /**
     * Label sent back to the caller. It is set both when the stored value is restored and by the
     * listener.
     */
    private String rot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_rotar);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(getString(R.string.rotar));

        setupRotationOptions();
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * The listener is registered before the stored value is checked. So check() can fire it, which
     * saves the same value again and replaces rot with the listener's label, such as "No" or
     * "90º".
     */
    private void setupRotationOptions() {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);

        RadioGroup rotateRadioGroup = findViewById(R.id.rg_rotar);
        rotateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                // Each case saves the angle in degrees and sets the label. Ids not listed change
                // nothing.
                switch(id) {
                    case R.id.rb_no_rotar:
                        saveIntPreference("rotar", 0);
                        rot = "No";
                        break;
                    case R.id.rb_90:
                        saveIntPreference("rotar", 90);
                        rot = "90º";
                        break;
                    case R.id.rb_180:
                        saveIntPreference("rotar", 180);
                        rot = "180º";
                        break;
                    case R.id.rb_270:
                        saveIntPreference("rotar", 270);
                        rot = "270º";
                        break;
                    default:
                        break;
                }
            }
        });

        // A stored value other than 0, 90, 180 or 270 matches no case, so nothing is checked and
        // rot stays null.
        switch( p.getInt("rotar", 0)){
            case 0:
                rot = "0";
                rotateRadioGroup.check(R.id.rb_no_rotar);
                break;
            case 90:
                rot = "90";
                rotateRadioGroup.check(R.id.rb_90);
                break;
            case 180:
                rot = "180";
                rotateRadioGroup.check(R.id.rb_180);
                break;
            case 270:
                rot = "270";
                rotateRadioGroup.check(R.id.rb_270);
                break;
        }

        Button bt_aceptar_rotar = findViewById(R.id.bt_aceptar_rotar);
        bt_aceptar_rotar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
    }

    /**
     * Shared by the accept button and the back key, so both return the same result.
     */
    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("strRotar", rot);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * commit writes synchronously before returning.
     */
    private void saveIntPreference(String s, int value) {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putInt(s, value);
        e.commit();
    }
}
