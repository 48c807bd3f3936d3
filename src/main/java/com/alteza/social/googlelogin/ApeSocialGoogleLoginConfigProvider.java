package com.alteza.social.googlelogin;

/**
 * Lets the caller configure the interactive sign in authentication process.
 */
public interface ApeSocialGoogleLoginConfigProvider {

    /**
     * Request an id token when signing in.
     */
    public boolean shouldRequestIdToken();

    /**
     * Request an auth code when signing in.
     */
    public boolean shouldRequestAuthCode();

    /**
     * The server client id used when requesting an id token or auth code.
     */
    public String getIdTokenServerClientId();

    /**
     * Request email address in the returned account
     */
    public boolean shouldRequestEmail();

    /**
     * Request basic profile in the returned account
     */
    public boolean shouldRequestProfile();

}
