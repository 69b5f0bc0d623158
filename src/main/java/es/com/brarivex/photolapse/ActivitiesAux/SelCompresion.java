/*
 * Lets the user choose a JPEG quality with a seek bar and returns it to the caller. The bar starts
 * from the stored "jpeg" preference, or 90 if none is stored. Its label tracks the value and shows
 * 0 as 1. Accept returns the value under "jpeg" with RESULT_OK; cancel returns RESULT_CANCELED.
 * Nothing is written to preferences here.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.com.brarivex.photolapse.R;

public class SelCompresion extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_compresion);

        //coge de preferencias las opciones seleccionadas por el usuario
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        final TextView tvJpeg = findViewById(R.id.tv_compresion);

        final SeekBar sbJpeg = findViewById(R.id.sb_compresion);
        // The listener is set before the initial setProgress below, so restoring the stored value
        // also updates the label.
        sbJpeg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // A quality of 0 is shown as 1, matching the value accept returns.
                if(i == 0) tvJpeg.setText("1");
                else tvJpeg.setText(""+i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //recupera el progeso del seekbar
        sbJpeg.setProgress(prefs.getInt("jpeg", 90));

        findViewById(R.id.bt_aceptar_dropbox)
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int prog = sbJpeg.getProgress();
                        // The result is clamped to at least 1. Example: progress 0 returns 1, and
                        // progress 75 returns 75.
                        if(prog == 0) prog = 1;

                        Intent intent = new Intent();
                        intent.putExtra("jpeg", prog);
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                });

        findViewById(R.id.bt_cancelar)
                 .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view){
                        // No data is attached, so the caller gets only RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }
}
