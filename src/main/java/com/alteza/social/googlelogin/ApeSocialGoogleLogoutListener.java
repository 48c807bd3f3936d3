package com.alteza.social.googlelogin;

/**
 * Receives the end of a sign out.
 */
public interface ApeSocialGoogleLogoutListener {

    /**
     * Sign out finished, whether or not it succeeded.
     */
    public void onSignOutComplete();

}
