/*
 * Stand-in (test host only) for the browser side of the Dropbox OAuth sign-in: it leaves the answer
 * the Dropbox SDK's AuthActivity would get back from the browser, which Auth.getOAuth2Token() reads.
 */
package es.com.brarivex.photolapse.stubs;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

public final class SignInStandIns {

    private SignInStandIns() {
    }

    /** The user signed in and the browser handed this access token back. */
    public static void dropboxBrowserAnswer(String token) {
        Intent answer = new Intent();
        answer.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
        answer.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token);
        answer.putExtra(AuthActivity.EXTRA_UID, "1");
        AuthActivity.result = answer;
    }

    /** No browser answer (also the state to leave between tests). */
    public static void resetDropbox() {
        AuthActivity.result = null;
    }
}
