/*
 * Stand-in (test host only) for the Google sign-in state that Google Play services keeps: the host
 * signs a user in or out, and GoogleSignIn.getLastSignedInAccount reports it.
 */
package es.com.brarivex.photolapse.stubs;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;
import java.util.HashSet;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {

    /** The signed-in user's email, or null when nobody is signed in. */
    private static String email;

    public static void signIn(String accountEmail) {
        email = accountEmail;
    }

    public static void signOut() {
        email = null;
    }

    @Implementation
    protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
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

    @Resetter
    public static void reset() {
        email = null;
    }
}
