/*
 * Stand-in (test host only) for the Google sign-in state that Google Play services keeps: the host
 * signs a user in or out, and GoogleSignIn.getLastSignedInAccount reports it.
 */
package es.com.brarivex.photolapse.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashSet;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {

    /**
     * The signed-in email lives in the app's own data, as the sign-in library keeps it: every test
     * gets fresh app data, so it starts signed out (a @Resetter is not run for @Config shadows).
     */
    private static SharedPreferences state(Context context) {
        return context.getApplicationContext().getSharedPreferences("stubs.google.signin", Context.MODE_PRIVATE);
    }

    public static void signIn(String accountEmail) {
        state(RuntimeEnvironment.getApplication()).edit().putString("email", accountEmail).commit();
    }

    public static void signOut() {
        state(RuntimeEnvironment.getApplication()).edit().remove("email").commit();
    }

    @Implementation
    protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = state(context).getString("email", null);
        if (email == null) {
            return null;
        }
        // zaa(id, idToken, email, displayName, givenName, familyName, photoUrl, expirationTimeSecs,
        // obfuscatedIdentifier, grantedScopes): the library's own factory, the only public one that
        // takes granted scopes, which GoogleSignIn.hasPermissions checks.
        return GoogleSignInAccount.zaa(null, null, email, null, null, null, null,
                System.currentTimeMillis() / 1000 + 3600, email,
                new HashSet<Scope>(Arrays.asList(new Scope(DriveScopes.DRIVE_FILE), new Scope("email"))));
    }
}
