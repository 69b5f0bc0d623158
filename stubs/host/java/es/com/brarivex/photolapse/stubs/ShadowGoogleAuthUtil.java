/*
 * Stand-in (test host only) for Google Play services' token service behind GoogleAuthUtil, which
 * GoogleAccountCredential calls for the Drive client: tokens come from CloudServer's register.
 */
package es.com.brarivex.photolapse.stubs;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return CloudServer.issueGoogleToken(accountName);
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        CloudServer.revokeGoogleToken(token);
    }
}
