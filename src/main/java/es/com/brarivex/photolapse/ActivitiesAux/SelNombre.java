/*
 * Lets the user choose between two photo naming schemes, date or sequence, stored as 0 or 1 in
 * "nombreFoto" in the shared "config" preferences. Each radio change saves the value at once,
 * shows the layout for that scheme and hides the other, and remembers the matching label. Accept
 * returns that label as "strNombre".
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

public class SelNombre extends AppCompatActivity {

	/**
	 * Only one of these layouts is visible at a time; INVISIBLE keeps the hidden one's space in
	 * the layout.
	 */
	LinearLayout linFecha, linSecuencia;
	private String strNombre="";
	
	// ------------------------------------------------------------------------ CREATE ACTIVITY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_nombre);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.sel_nombre));
        initViews();
	}

	// ------------------------------------------------------------------------ SAVE IN PREFERENCES
	private void saveIntPref(String pref,int valor) {
	    SharedPreferences prefs = SelNombre.this.getSharedPreferences("config", MODE_PRIVATE);
	    SharedPreferences.Editor e = prefs.edit();
	    e.putInt(pref, valor);
	    e.commit();
	}
	
	// ------------------------------------------------------------------------ INIT VIEWS
	private void initViews() {
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		int n=pref.getInt("nombreFoto",0);
        linFecha=findViewById(R.id.linear_fecha);
        linSecuencia=findViewById(R.id.linear_secuencia);
		RadioGroup rgNombre=findViewById(R.id.rg_nombre);
		// Registered before rgNombre.check below, so the initial selection also sets visibility
		// and rewrites the same stored value.
		rgNombre.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.rb_fecha) {
                    linSecuencia.setVisibility(View.INVISIBLE);
                    linFecha.setVisibility(View.VISIBLE);
					saveIntPref("nombreFoto", 0);
					strNombre=getString(R.string.fecha);
				}
				else {
                    linSecuencia.setVisibility(View.VISIBLE);
                    linFecha.setVisibility(View.INVISIBLE);
                    saveIntPref("nombreFoto", 1);
					strNombre=getString(R.string.secuencia);
				}
			}
		});
		// Only 0 selects date; any other stored value selects sequence.
		if(n==0) {
			rgNombre.check(R.id.rb_fecha);
			strNombre=getString(R.string.fecha);
		}
		else {
		    rgNombre.check(R.id.rb_secuencia);
			strNombre=getString(R.string.secuencia);
		}
		
		findViewById(R.id.bt_aceptar_nombre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // Returns only the label; the preference was already written by the radio
                // listener.
                intent.putExtra("strNombre", strNombre);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
	}
}
