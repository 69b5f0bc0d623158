/*
 * Stand-in (test host only) for GoogleSignInClient.signOut, which needs Google Play services: it
 * signs the ShadowGoogleSignIn user out and completes at once.
 */
package es.com.brarivex.photolapse.stubs;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {

    @Implementation
    protected Task<Void> signOut() {
        ShadowGoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
