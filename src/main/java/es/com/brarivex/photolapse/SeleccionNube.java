/*
 * Lets the user choose where work is sent: no cloud, Dropbox or Google Drive. The choice is
 * returned as the "nube" extra with RESULT_OK and is also saved under "nube" in the "config"
 * preferences. onCreate reads the saved choice, and initViews wires up the views and checks the
 * matching radio button, whose group listener builds that option's panel. For Dropbox, a token
 * stored under "access-token" is loaded and FetchAccountTask fetches the account;
 * showDropboxAccount or the error callback then updates the screen, and sign-in goes through
 * DropboxLoginActivity. For Google Drive, GoogleSignIn is asked for the drive.file and email
 * scopes. The ready flags decide what the back button returns.
 */
package es.com.brarivex.photolapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.dropbox.core.v2.users.FullAccount;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SeleccionNube extends AppCompatActivity {

    /**
     * Both request codes are matched in onActivityResult to tell the Google permission result
     * apart from the Dropbox login result.
     */
    private static final int REQUEST_SIGNIN = 100;
    private static final int REQUEST_DROPBOX_LOGIN = 101;

    private SharedPreferences preferences;
    private RadioGroup cloudRadioGroup;
    private CheckBox saveLocalCheckBox;
    private TextView dropboxNoticeText;
    private TextView gdriveNoticeText;
    private ProgressBar progressBar;
    private LinearLayout gdriveLayout;
    private LinearLayout dropboxLayout;
    private Button signInDropboxButton;
    private Button otherAccountGdriveButton;
    private Button tryAgainButton;
    private TextView dropboxErrorText;
    /**
     * Holds a working copy of the token. It is reread from preferences before every fetch, so a
     * token changed by a new login is picked up.
     */
    private String accessToken;
    /**
     * Holds the saved "nube" value. initViews maps "No" and "Dropbox" to their buttons; any other
     * value selects Google Drive.
     */
    private String selectedCloud = "No";
    private LinearLayout noSaveLayout;

    /**
     * These flags become true only once the account for the currently checked option has been
     * confirmed. Every radio change resets both, and onBackPressed reads them.
     */
    private boolean gdriveReady = false;
    private boolean dropboxReady = false;
    Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.file");
    Scope emailScope = new Scope("email");

    /**
     * The three finishWith methods differ only in the value, which goes both into the result extra
     * and into the saved "nube" preference, so the next visit preselects the same option.
     */
    private void finishWithDropbox() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("nube", "Dropbox");
        setResult(Activity.RESULT_OK, returnIntent);
        saveStringPref("nube", "Dropbox");
        finish();
    }

    private void finishWithGdrive() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("nube", "Gdrive");
        setResult(Activity.RESULT_OK, returnIntent);
        saveStringPref("nube", "Gdrive");
        finish();
    }

    private void finishWithNoCloud() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("nube", "No");
        setResult(Activity.RESULT_OK, returnIntent);
        saveStringPref("nube", "No");
        finish();
    }

    /**
     * Unless the last signed-in account already holds both scopes, this starts the permission
     * flow, and its answer arrives in onActivityResult under REQUEST_SIGNIN. The Drive panel and
     * flag are set only if Drive is still checked, because this can run from an asynchronous
     * sign-out callback.
     */
    private void ensureGdriveSignedIn() {
        if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getApplicationContext()), driveScope, emailScope)) {
            GoogleSignIn.requestPermissions(this, REQUEST_SIGNIN, GoogleSignIn.getLastSignedInAccount(getApplicationContext()), driveScope, emailScope);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            if (cloudRadioGroup.getCheckedRadioButtonId() == R.id.rb_gdrive) {
                gdriveLayout.setVisibility(View.VISIBLE);
                gdriveReady = true;
            }
        }
    }

    private void saveBooleanPref(String preference, boolean aBoolean) {
        SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putBoolean(preference, aBoolean);
        // commit writes synchronously, so the value is already stored when a finishWith method
        // closes the screen right after it.
        editor.commit();
    }

    private void saveStringPref(String preference, String string) {
        SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(preference, string);
        editor.commit();
    }

    private void initViews() {
        dropboxNoticeText = findViewById(R.id.tv_aviso_dropbox);
        gdriveNoticeText = findViewById(R.id.tv_aviso_gdrive);
        saveLocalCheckBox = findViewById(R.id.cb_save_local);
        // Here the checkbox is only made visible for a saved cloud choice. The radio listener sets
        // its visibility again on every change.
        if (!selectedCloud.equals("No"))
            saveLocalCheckBox.setVisibility(View.VISIBLE);
        // saveLocal defaults to true. When it is false, the box is unchecked and the alternative
        // notice texts are shown. This runs before the checkbox listener is attached, so it does
        // not write the preference again.
        if (!preferences.getBoolean("saveLocal", true)) {
            saveLocalCheckBox.setChecked(false);
            dropboxNoticeText.setText(getString(R.string.tv_dropbox2));
            gdriveNoticeText.setText(getString(R.string.tv_gdrive2));
        }
        // Each toggle saves saveLocal at once and swaps both notice texts between the normal and
        // the "2" variants.
        saveLocalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveBooleanPref("saveLocal", true);
                    dropboxNoticeText.setText(getString(R.string.tv_dropbox));
                    gdriveNoticeText.setText(getString(R.string.tv_gdrive));
                } else {
                    saveBooleanPref("saveLocal", false);
                    dropboxNoticeText.setText(getString(R.string.tv_dropbox2));
                    gdriveNoticeText.setText(getString(R.string.tv_gdrive2));
                }
            }
        });

        noSaveLayout = findViewById(R.id.linear_no_guardar);
        dropboxLayout = findViewById(R.id.linear_dropbox);
        gdriveLayout = findViewById(R.id.linear_gdrive);
        dropboxErrorText = findViewById(R.id.tv_err_dropbox);
        progressBar = findViewById(R.id.pb);
        otherAccountGdriveButton = findViewById(R.id.bt_reg_other_account_gdrive);
        otherAccountGdriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gdriveLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Signs out of the current Google account, then asks for an account again.
                GoogleSignIn.getClient(SeleccionNube.this, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                ensureGdriveSignedIn();
                            }
                        });
            }
        });
        tryAgainButton = findViewById(R.id.bt_try_again);
        signInDropboxButton = findViewById(R.id.bt_sign_in_dropbox);
        signInDropboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropboxErrorText.setVisibility(View.GONE);
                if (isNetworkAvailable()) {
                    Intent in = new Intent(getApplicationContext(), DropboxLoginActivity.class);
                    startActivityForResult(in, REQUEST_DROPBOX_LOGIN);
                } else showToast(getString(R.string.no_conexion), Toast.LENGTH_LONG);

            }
        });

        cloudRadioGroup = findViewById(R.id.rg_nube);

        // Both ready flags are reset first, because whatever was confirmed for the previous option
        // no longer applies.
        cloudRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                gdriveReady = false;
                dropboxReady = false;
                // Choosing no cloud forces saveLocal back to true. Because the checkbox listener
                // is attached by now, setChecked(true) also runs that listener, which saves true
                // again and restores the normal notice texts.
                if (checkedId == R.id.rb_no) {
                    saveLocalCheckBox.setVisibility(View.GONE);
                    Log.d("yyy", "saveLocal = " + preferences.getBoolean("saveLocal", true));
                    if (!preferences.getBoolean("saveLocal", true)) {
                        saveBooleanPref("saveLocal", true);
                        saveLocalCheckBox.setChecked(true);
                    }
                    noSaveLayout.setVisibility(View.VISIBLE);
                    dropboxLayout.setVisibility(View.GONE);
                    gdriveLayout.setVisibility(View.GONE);
                    dropboxErrorText.setVisibility(View.GONE);
                    signInDropboxButton.setVisibility(View.GONE);
                    tryAgainButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // The accept button is rebound each time this option is chosen;
                    // setOnClickListener replaces the previous listener rather than adding
                    // another.
                    Button bt = findViewById(R.id.bt_aceptar_no_guardar);
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithNoCloud();
                        }
                    });
                }
                if (checkedId == R.id.rb_dropbox) {

                    saveLocalCheckBox.setVisibility(View.VISIBLE);
                    noSaveLayout.setVisibility(View.GONE);
                    gdriveLayout.setVisibility(View.GONE);
                    // Set before any fetch, as a failed fetch offers this button too. On retry, the
                    // token is reread from preferences before fetching.
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isNetworkAvailable()) {
                                progressBar.setVisibility(View.VISIBLE);
                                tryAgainButton.setVisibility(View.GONE);
                                accessToken = getStoredAccessToken();
                                loadDropboxAccount();
                            } else showToast(getString(R.string.no_conexion), Toast.LENGTH_LONG);
                        }
                    });

                    // Three cases: with no stored token, show the sign-in button; with a token and
                    // a network, fetch the account; with a token but no network, show the retry
                    // button.
                    if (!hasAccessToken()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        signInDropboxButton.setVisibility(View.VISIBLE);
                    } else {
                        if (isNetworkAvailable()) {
                            progressBar.setVisibility(View.VISIBLE);
                            accessToken = getStoredAccessToken();
                            loadDropboxAccount();
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            showToast(getString(R.string.no_conexion), Toast.LENGTH_LONG);
                            tryAgainButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Drive starts with the progress bar visible; ensureGdriveSignedIn or the sign-in
                // result hides it and shows the account panel.
                if (checkedId == R.id.rb_gdrive) {
                    saveLocalCheckBox.setVisibility(View.VISIBLE);
                    noSaveLayout.setVisibility(View.GONE);
                    dropboxLayout.setVisibility(View.GONE);
                    signInDropboxButton.setVisibility(View.GONE);
                    tryAgainButton.setVisibility(View.GONE);
                    dropboxErrorText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    Button bt = findViewById(R.id.bt_aceptar_gdrive);
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithGdrive();
                        }
                    });
                    ensureGdriveSignedIn();
                }
            }
        });
        // Checking the saved option lets the group listener build that option's panel through the
        // same path a user tap takes.
        RadioButton savedChoice;

        if (selectedCloud.equals("No"))
            savedChoice = findViewById(R.id.rb_no);
        else if (selectedCloud.equals("Dropbox"))
            savedChoice = findViewById(R.id.rb_dropbox);
        else
            savedChoice = findViewById(R.id.rb_gdrive);

        savedChoice.setChecked(true);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or when it is not connected yet.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String getStoredAccessToken() {
        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString("access-token", null);
    }

    /**
     * This only tests whether a token is present. An expired or revoked token is found later, when
     * the fetch fails with invalid_access_token.
     */
    private boolean hasAccessToken() {
        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    private void showDropboxAccount(FullAccount account) {
        // The fetch is asynchronous, so the account is shown and dropboxReady set only if Dropbox
        // is still the checked option. The progress bar is hidden in either case.
        if (cloudRadioGroup.getCheckedRadioButtonId() == R.id.rb_dropbox) {
            dropboxLayout.setVisibility(View.VISIBLE);
            signInDropboxButton.setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.iv_user_dropbox);
            TextView emailView = findViewById(R.id.tv_email_dropbox);

            emailView.setText(account.getEmail());

            RequestBuilder<Drawable> photoRequest = Glide.with(this).load(account.getProfilePhotoUrl());
            // Glide decodes the profile photo at 100 by 100 pixels instead of the image view's
            // measured size.
            photoRequest.override(100, 100);
            photoRequest.into(imageView);
            Button acceptButton = findViewById(R.id.bt_aceptar_dropbox);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithDropbox();
                }
            });

            Button otherAccountButton = findViewById(R.id.bt_other_dropbox);

            otherAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Putting null for a key removes it from SharedPreferences, so hasAccessToken
                    // is false until the new login stores a token.
                    saveStringPref("access-token", null);
                    dropboxLayout.setVisibility(View.GONE);
                    dropboxErrorText.setVisibility(View.GONE);
                    Intent in = new Intent(getApplicationContext(), DropboxLoginActivity.class);
                    startActivityForResult(in, REQUEST_DROPBOX_LOGIN);
                }
            });
            dropboxReady = true;
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Without a token the call returns and nothing changes, so the progress bar a caller showed
     * stays visible.
     */
    protected void loadDropboxAccount() {
        if (accessToken == null) {
            return;
        }

        new FetchAccountTask(DropboxClientFactory.createClient(accessToken), new FetchAccountTask.Callback() {
            @Override
            public void onError(Exception e) {

                // An error whose message mentions invalid_access_token asks to sign in again. Any
                // other failure, one without a message included, offers to try again.
                if (e != null && e.getMessage() != null && e.getMessage().contains("invalid_access_token")) {
                    progressBar.setVisibility(View.INVISIBLE);
                    dropboxErrorText.setText(R.string.err_reg_dropb);
                    dropboxErrorText.setVisibility(View.VISIBLE);
                    signInDropboxButton.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    showToast(getString(R.string.no_conexion), Toast.LENGTH_LONG);
                    tryAgainButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(FullAccount account) {
                showDropboxAccount(account);
            }
        }).execute();
    }

    /**
     * For REQUEST_SIGNIN, success shows the Drive panel only if Drive is still checked. For
     * REQUEST_DROPBOX_LOGIN, the stored token decides what happens and resultCode is ignored: with
     * a token the account is fetched, and without one the sign-in button is offered again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SIGNIN:
                if (resultCode == RESULT_OK) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (cloudRadioGroup.getCheckedRadioButtonId() == R.id.rb_gdrive) {
                        gdriveLayout.setVisibility(View.VISIBLE);
                        gdriveReady = true;
                    }
                } else showToast(getString(R.string.err_gdrive), Toast.LENGTH_SHORT);
                break;
            case REQUEST_DROPBOX_LOGIN:
                if (!hasAccessToken()) {
                    signInDropboxButton.setVisibility(View.VISIBLE);
                    // The sign-in listener is rebound here with the same network check as in
                    // initViews, but without hiding the error text first.
                    signInDropboxButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isNetworkAvailable()) {
                                Intent in = new Intent(getApplicationContext(), DropboxLoginActivity.class);
                                startActivityForResult(in, REQUEST_DROPBOX_LOGIN);
                            } else showToast(getString(R.string.no_conexion), Toast.LENGTH_LONG);
                        }
                    });
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    signInDropboxButton.setVisibility(View.GONE);
                    accessToken = getStoredAccessToken();
                    loadDropboxAccount();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back confirms whichever option is ready. When neither is ready, back returns "No" even
        // if Dropbox or Drive was selected.
        if (gdriveReady)
            finishWithGdrive();
        else if (dropboxReady)
            finishWithDropbox();
        else finishWithNoCloud();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_nube);


        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.save_in_cloud));
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        // With nothing saved yet, the screen opens with the no-cloud option.
        selectedCloud = preferences.getString("nube", "No");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The toast's default view is restyled with a background shape and centred text. The later
     * setGravity call replaces the TOP placement with BOTTOM and a 60-pixel offset. If styling
     * throws, for example when getView gives null or something other than a LinearLayout, the
     * catch shows a plain toast with the same text instead.
     */
    public void showToast(String message, int duration) {
        try {
            Toast toast = Toast.makeText(getApplicationContext(), message, duration);
            toast.setGravity(Gravity.TOP, 0, 0);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // setBackground exists from API 16; older devices use setBackgroundDrawable.
                toastLayout.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            } else {
                toastLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));
            }
            if (toastLayout.getChildCount() > 0) {
                TextView tv = (TextView) toastLayout.getChildAt(0);
                tv.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.BOTTOM, 0, 60);
            toast.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), message, duration).show();
        }
    }
}
