package es.com.brarivex.photolapse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Runs the Dropbox sign-in. When the user comes back, a token is saved as "access-token" in the
 * "config" preferences with RESULT_OK; without a token the activity just finishes.
 */
public class DropboxLoginActivity extends AppCompatActivity {

    // False until the first onResume, which comes right after the sign-in is started.
    private boolean signInStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!signInStarted) {
            signInStarted = true;
            return;
        }
        String token = Auth.getOAuth2Token();
        if (token != null) {
            SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = config.edit();
            editor.putString("access-token", token);
            editor.commit();
            setResult(RESULT_OK);
        }
        finish();
    }
}
