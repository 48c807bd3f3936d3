package com.alteza.social.googlelogin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Receives the result of a silent or interactive sign in.
 */
public interface ApeSocialGoogleLoginListener {

    /**
     * Sign in succeeded with the given account.
     */
    public void onSignInSuccessful(GoogleSignInAccount account);

    /**
     * Sign in failed, with the activity result code, the sign in status code and a message.
     */
    public void onSignInFailed(int resultCode, int statusCode, String message);

}
