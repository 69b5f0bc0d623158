/*
 * Edits two settings in the shared "config" preferences: a yes/no flag "finBat" chosen with radio
 * buttons, and an integer level "finBatNivel" chosen with a seek bar and shown as a percentage.
 * Choosing yes shows the two level layouts and choosing no hides them. Nothing is saved until
 * accept, which stores the values and returns "No" or the level such as "25%" as "strFinBat".
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.com.brarivex.photolapse.R;

public class SelFinBat extends AppCompatActivity {

	private RadioGroup rg;
    private SeekBar sb;
    private TextView tv;

	// ------------------------------------------------------------------------ CREATE ACTIVITY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_fin_bat);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.fin_bat));
		initViews();
	}

    // ------------------------------------------------------------------------ INIT VIEWS
    private void initViews() {
		SharedPreferences pref=getSharedPreferences("config", MODE_PRIVATE);

		final LinearLayout linBatNivel=findViewById(R.id.lin_bat_nivel);
        final LinearLayout linFinBat=findViewById(R.id.linear_fin_bat);

		rg=findViewById(R.id.rg_fin_bat);
		// Registered before rg.check below, so the initial selection also sets the layouts'
		// visibility.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                int estado;
				if(checkedId==R.id.rb_si_fin_bat) estado=LinearLayout.VISIBLE;
				else estado=LinearLayout.GONE;
                linBatNivel.setVisibility(estado);
                linFinBat.setVisibility(estado);
			}
		});

        // A missing "finBat" counts as false and selects no.
        if(!pref.getBoolean("finBat", false)) rg.check(R.id.rb_no_fin_bat);
        else rg.check(R.id.rb_si_fin_bat);

        tv=findViewById(R.id.tv_bat_nivel);

        sb=findViewById(R.id.sb_fin_bat);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String prog=""+i;
                // Progress 0 is displayed as 1% because returnResult stores and returns 0 as 1.
                if(i==0) prog="1";
                tv.setText(prog+"%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Defaults to 10 when unset; the listener registered above refreshes the label whenever
        // setProgress changes the value.
        int p=pref.getInt("finBatNivel", 10);
        sb.setProgress(p);

        findViewById(R.id.bt_aceptar_fin_bat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                returnResult();
            }
        });
    }

    private void saveBooleanPref(String pref,boolean valor) {
        SharedPreferences prefs = SelFinBat.this.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(pref, valor);
        e.commit();
    }
	private void saveIntPref(String pref,int valor) {
	    SharedPreferences prefs = SelFinBat.this.getSharedPreferences("config", MODE_PRIVATE);
	    SharedPreferences.Editor e = prefs.edit();
	    e.putInt(pref, valor);
	    e.commit();
	} 
	
    private void returnResult() {
        Intent intent = new Intent();
        String res;
        // Choosing no saves only the flag, so the stored level stays for the next time yes is
        // chosen.
        if(rg.getCheckedRadioButtonId()==R.id.rb_no_fin_bat) {
            res="No";
            saveBooleanPref("finBat", false);
        } else {
            int p=sb.getProgress();
            // A zero level becomes 1, so the bar at 0 returns "1%" and stores 1.
            if(p==0) p=1;
            res=p+"%";
            saveBooleanPref("finBat", true);
            saveIntPref("finBatNivel", p);
        }
        intent.putExtra("strFinBat", res);
        setResult(RESULT_OK, intent);
        finish();
    }
}
