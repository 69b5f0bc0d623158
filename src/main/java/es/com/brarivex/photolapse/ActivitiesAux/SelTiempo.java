/*
 * Lets the user pick a duration in days, hours, minutes and seconds with eight step buttons, and
 * returns it to the calling activity as a total in seconds. The caller passes an origin code that
 * chooses the title and, for code 1, a lower bound. onClick steps one field at a time with
 * wraparound, and the accept button sums the fields through getTotalSeconds before finishing with
 * RESULT_OK. Back is blocked, so only accept or cancel close the screen.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import es.com.brarivex.photolapse.R;

public class SelTiempo extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Increments for seconds, minutes, hours and days, then the matching decrements. onClick
	 * ignores this order and reads each button's tag instead: the field index for an increment, or
	 * 10 plus that index for a decrement.
	 */
	private int[] buttonIds = {
			R.id.mas_seg_fin, R.id.mas_min_fin, R.id.mas_horas_fin,
			R.id.mas_dias_fin, R.id.menos_seg_fin, R.id.menos_min_fin,
			R.id.menos_horas_fin, R.id.menos_dias_fin };
	private Button[] buttons = new Button[buttonIds.length];

	/**
	 * Index order matters: 0 seconds, 1 minutes, 2 hours, 3 days, as getTotalSeconds and onClick
	 * both assume.
	 */
	private int[] editIds = { R.id.et_seg_fin, R.id.et_min_fin,
			R.id.et_horas_fin, R.id.et_dias_fin };
	private EditText[] editTexts = new EditText[editIds.length];

	int origin;
	String title;

	@Override
	public void onBackPressed() {
		// Stop back
		return;
	}


	// Obtiene el total en segundos
	private int getTotalSeconds() {

		// Blank fields are written back as 0 so parseInt does not throw and the screen shows what
		// was counted.
		if (editTexts[3].getText().toString().length() == 0)
			editTexts[3].setText("0");
		if (editTexts[2].getText().toString().length() == 0)
			editTexts[2].setText("0");
		if (editTexts[1].getText().toString().length() == 0)
			editTexts[1].setText("0");
		if (editTexts[0].getText().toString().length() == 0)
			editTexts[0].setText("0");

		// Example: 1 day, 2 hours, 3 minutes and 4 seconds give 86400 + 7200 + 180 + 4 = 93784.
		return Integer.parseInt(editTexts[3].getText().toString()) * 86400
				+ Integer.parseInt(editTexts[2].getText().toString()) * 3600
				+ Integer.parseInt(editTexts[1].getText().toString()) * 60
				+ Integer.parseInt(editTexts[0].getText().toString());
	}

	/**
	 * Each step button lands here, and its tag picks the field and direction; a tag of 12 goes to
	 * the else branch as field 2, so hours go down by one.
	 */
	@Override
	public void onClick(View arg0) {

		// Obtenemos el tag de la vista pulsada
		int field = Integer.parseInt("" + arg0.getTag());

		// Dependiendo del boton actualizaremos uno u otro edit
		if (field < 10) {
			if (editTexts[field].getText().toString().length() == 0)
				editTexts[field].setText("0");
			// Increments wrap: seconds and minutes go from 59 to 0, hours from 23, days from 999;
			// a typed value at or above the limit also becomes 0.
			switch (field) {
				case 0:
				case 1:
					if (Integer.parseInt(editTexts[field].getText().toString()) >= 59)
						editTexts[field].setText("0");
					else
						editTexts[field].setText(""
								+ (Integer.parseInt(editTexts[field].getText()
								.toString()) + 1));
					break;
				case 2:
					if (Integer.parseInt(editTexts[field].getText().toString()) >= 23)
						editTexts[field].setText("0");
					else
						editTexts[field].setText(""
								+ (Integer.parseInt(editTexts[field].getText()
								.toString()) + 1));
					break;
				case 3:
					if (Integer.parseInt(editTexts[field].getText().toString()) >= 999)
						editTexts[field].setText("0");
					else
						editTexts[field].setText(""
								+ (Integer.parseInt(editTexts[field].getText()
								.toString()) + 1));
					break;
			}

		} else {
			field -= 10; // Retornamos su valor real
			if (editTexts[field].getText().toString().length() == 0)
				editTexts[field].setText("0");
			// Decrements wrap the other way: 0, or a negative typed value, becomes 59 for seconds
			// and minutes, 23 for hours and 999 for days.
			switch (field) {
				case 0:
				case 1:
					if (Integer.parseInt(editTexts[field].getText().toString()) <= 0)
						editTexts[field].setText("59");
					else
						editTexts[field].setText(""
								+ (Integer.parseInt(editTexts[field].getText()
								.toString()) - 1));
					break;
				case 2:
					if (Integer.parseInt(editTexts[field].getText().toString()) <= 0)
						editTexts[field].setText("23");
					else
						editTexts[field].setText(""
								+ (Integer.parseInt(editTexts[field].getText()
								.toString()) - 1));
					break;
				case 3:
					if (Integer.parseInt(editTexts[field].getText().toString()) <= 0)
						editTexts[field].setText("999");
					else
						editTexts[field].setText(""
								+ (Integer.parseInt(editTexts[field].getText()
								.toString()) - 1));
					break;
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// Window features must be requested before content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Quitamos el
		// título
		super.onCreate(savedInstanceState);

		// Cargamos xml
		setContentView(R.layout.selecor_tiempo_final_lapso);

		// Origen
		origin = getIntent().getIntExtra("origen", 1);
		switch (origin) {
			case 1:
				title = getString(R.string.tit_sel_lapso); // Selector tiempo lapso
				break;
			case 2:
				title = getString(R.string.tit_sel_fin); // Selector fin de lapso
				break;
			case 3:
				title = getString(R.string.tit_sel_retardo); // Selector retardo
				break;
		}

		((TextView) findViewById(R.id.tv_titulo)).setText(title);

		// Inicializamos los editText
		for (int i = 0; i < editIds.length; i++)
			editTexts[i] = findViewById(editIds[i]);

		// Ponemos listener a cada boton
		for (int i = 0; i < buttonIds.length; i++) {
			// All eight step buttons share this activity's onClick.
			buttons[i] = findViewById(buttonIds[i]);
			buttons[i].setOnClickListener(this);
		}

		// Volver
		findViewById(R.id.bt_aceptar_dropbox)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						SharedPreferences prefs = getSharedPreferences("config",
								Context.MODE_PRIVATE);
						Intent returnIntent = new Intent();
						int seg = getTotalSeconds();
						// Only origin 1 gets lower bounds: at least 10 seconds when the nube
						// preference is anything but No, otherwise at least 3. Example: 5 seconds
						// with nube set becomes 10; 1 second without it becomes 3.
						if (origin == 1) {
							// Comprobamos limites
							// Min 3 seg y si se sube 10 seg
							if (seg < 10 && !prefs.getString(
									"nube", "No").equals("No")) {
								showToast(getString(R.string.min_10s), Toast.LENGTH_LONG);
								seg = 10;
							}
							if (seg < 3) {
								showToast(getString(R.string.min_3s), Toast.LENGTH_LONG);
								seg = 3;
							}
						}

						// The caller reads the total from the segs extra, whatever the origin.
						returnIntent.putExtra("segs", seg);

						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});

		// Cancelar
		findViewById(R.id.bt_cancelar)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

	}

	/**
	 * Shows a toast with the shape_toast background and centred text; if the toast's view is null
	 * or not a LinearLayout, the exception is caught and a plain toast with the same text and
	 * duration is shown instead.
	 */
	public void showToast(String text, int duration) {

		try {
			Toast toast = Toast.makeText(getApplicationContext(),
					text,
					duration
			);

			toast.setGravity(Gravity.TOP, 0, 0);
			LinearLayout toastLayout = (LinearLayout) toast.getView();
			// setBackground exists from API 16; older versions take setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
				toastLayout.setBackground(getResources().getDrawable(R.drawable.shape_toast));
			else
				toastLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));


			if (toastLayout.getChildCount() > 0) {
				TextView tv = (TextView) toastLayout.getChildAt(0);
				tv.setGravity(Gravity.CENTER);
			}

			// This replaces the TOP gravity set above, so the toast shows in the centre.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),
							text,
							duration
					)
					.show();
		}
	}

}
