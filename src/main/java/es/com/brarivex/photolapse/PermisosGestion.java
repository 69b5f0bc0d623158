/*
 * Requests the camera and external-storage write permissions as soon as it is created. If either
 * is denied, it shows a dialog that cannot be dismissed and whose only button closes the activity.
 * Otherwise it opens Inicio and finishes itself.
 */
package es.com.brarivex.photolapse;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermisosGestion extends AppCompatActivity {

    public void showPermissionsDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog);
        builder.setMessage(getString(R.string.permisos_dialog));
        // With cancel disabled, back and outside taps cannot dismiss the dialog, so the Cerrar
        // button is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cerrar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle("Permisos Necesarios");
        dialog.setIcon(R.drawable.ico_warning);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permisos_gestion);
        // Request code 200 is the value matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // Results come back in request order: index 0 is CAMERA and index 1 is
                // WRITE_EXTERNAL_STORAGE. An empty array skips the check and falls through to the
                // else branch.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED
                        || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                    showPermissionsDeniedDialog();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Inicio.class);
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack, so pressing back in
                    // Inicio does not return to it.
                    finish();
                }
                break;
        }
    }
}
