/*
 * Edits the timestamp settings: whether it is on, its color and its position, stored as "stamp",
 * "stampColor" and "stampPos" in the "config" preferences. Each radio group saves its choice as
 * soon as it changes, and the stamp preview updates to match. Turning the stamp on or off shows or
 * hides the preview container, and color choices recolor both preview texts. The accept button
 * returns only the on/off label, in the "strStamp" extra.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

public class SelStamp extends AppCompatActivity {
    /**
     * Localized yes or no label for the on/off setting, returned to the caller.
     */
    String stmpOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_stamp);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(getString(R.string.titulo_stamp));

        setupStampOptions();
    }

    private void setupStampOptions() {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);

        RadioGroup rp = findViewById(R.id.rg_stamp);
        rp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the "si" button counts as off. That saves false and hides the
                // preview.
                if (checkedId == R.id.rb_si_stamp) {
                    saveBooleanPreference("stamp",true);
                    stmpOn = getString(R.string.si);
                    setStampVisibility(true);
                } else {
                    saveBooleanPreference("stamp",false);
                    stmpOn = getString(R.string.no);
                    setStampVisibility(false);
                }
            }
        });

        // A missing key counts as off.
        boolean stampOrUp = p.getBoolean("stamp", false);

        // The preview container is shown or hidden only by the listener, so it changes here only
        // when check() alters the group's selection.
        if(stampOrUp) {
            rp.check(R.id.rb_si_stamp);
            stmpOn = getString(R.string.si);
        } else {
            rp.check(R.id.rb_no_stamp);
            stmpOn = getString(R.string.no);
        }


        //color de la marca de tiempo
        RadioGroup rpc = findViewById(R.id.rg_stamp_colors);
        rpc.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case stores the color string and applies it to the preview. An unlisted id
                // changes nothing.
                switch (checkedId) {
                    case R.id.rb_verde:
                        saveStringPreference("stampColor", "#FF59FF00");
                        applyStampColor("#FF59FF00");
                        break;
                    case R.id.rb_negro:
                        saveStringPreference("stampColor", "#FF000000");
                        applyStampColor("#FF000000");
                        break;
                    case R.id.rb_rojo:
                        saveStringPreference("stampColor", "#FFA71919");
                        applyStampColor("#FFA71919");
                        break;
                    case R.id.rb_amarillo:
                        saveStringPreference("stampColor", "#FFFFEB3B");
                        applyStampColor("#FFFFEB3B");
                        break;
                    case R.id.rb_blanco:
                        saveStringPreference("stampColor", "#FFFFFFFF");
                        applyStampColor("#FFFFFFFF");
                        break;
                    case R.id.rb_azul:
                        saveStringPreference("stampColor", "#FF208BFF");
                        applyStampColor("#FF208BFF");
                        break;
                }
            }
        });
        String stampColor = p.getString("stampColor", "#FF59FF00");
        // A stored string that matches none of these falls through to the rb_verde button, which
        // is also the default.
        if(stampColor.equals("#FF000000")) rpc.check(R.id.rb_negro);
        else if(stampColor.equals("#FFA71919")) rpc.check(R.id.rb_rojo);
        else if(stampColor.equals("#FFFFEB3B")) rpc.check(R.id.rb_amarillo);
        else if(stampColor.equals("#FFFFFFFF")) rpc.check(R.id.rb_blanco);
        else if(stampColor.equals("#FF208BFF")) rpc.check(R.id.rb_azul);
        else rpc.check(R.id.rb_verde);

        // The color is applied here directly, because check() fires the listener only when the
        // selection actually changes.
        applyStampColor(p.getString("stampColor", "#FF59FF00"));

        //Posicion de la marca de tiempo
        RadioGroup rpp = findViewById(R.id.rg_stamp_pos);
        rpp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rb_pos_up is saved as "down".
                if(checkedId == R.id.rb_pos_up)
                    saveStringPreference("stampPos", "up");
                else
                    saveStringPreference("stampPos", "down");
            }
        });

        // A missing key counts as "up". stampOrUp is reused here for the position.
        stampOrUp = p.getString("stampPos", "up").equals("up");

        if(stampOrUp) rpp.check(R.id.rb_pos_up);
        else rpp.check(R.id.rb_pos_down);

        //Botón aceptar
        Button bt_aceptar_stamp = findViewById(R.id.bt_aceptar_stamp);
        bt_aceptar_stamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("strStamp",stmpOn);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so only the
     * color strings listed above are passed in.
     */
    private void applyStampColor(String s) {
        TextView tvD = findViewById(R.id.tv_stamp_down);
        TextView tvU = findViewById(R.id.tv_stamp_up);

        tvD.setTextColor(Color.parseColor(s));
        tvU.setTextColor(Color.parseColor(s));
    }

    private void saveBooleanPreference(String s, boolean value) {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(s, value);
        e.commit();
    }

    /**
     * commit writes synchronously before returning.
     */
    private void saveStringPreference(String s, String value) {
        SharedPreferences p = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putString(s, value);
        e.commit();
    }

    /**
     * GONE removes the preview from the layout entirely, instead of leaving an empty space.
     */
    private void setStampVisibility(boolean state) {
        if(state)
            findViewById(R.id.linear_stamp).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.linear_stamp).setVisibility(View.GONE);
    }
}
