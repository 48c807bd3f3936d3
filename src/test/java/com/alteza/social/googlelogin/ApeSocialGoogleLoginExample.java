package com.alteza.social.googlelogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The game's part, played under Robolectric: a plain Activity, its own config and listeners that print what
 * they receive, create and the three start calls. Where Google's sign-in service would answer, the sign-in
 * screen is played with the library's own types. Run: mvn -B -q test -Dtest=ApeSocialGoogleLoginExample
 */
@RunWith(RobolectricTestRunner.class)
public class ApeSocialGoogleLoginExample {

    static final String SERVER_CLIENT_ID = "example-server-client-id.apps.googleusercontent.com";

    /**
     * The game's config: what it asks for when signing in.
     */
    static class Config implements ApeSocialGoogleLoginConfigProvider {
        final boolean idToken, authCode, email, profile;

        Config(boolean idToken, boolean authCode, boolean email, boolean profile) {
            this.idToken = idToken;
            this.authCode = authCode;
            this.email = email;
            this.profile = profile;
        }

        public boolean shouldRequestIdToken() { return idToken; }
        public boolean shouldRequestAuthCode() { return authCode; }
        public String getIdTokenServerClientId() { return SERVER_CLIENT_ID; }
        public boolean shouldRequestEmail() { return email; }
        public boolean shouldRequestProfile() { return profile; }
    }

    /**
     * The game's listeners: each call received is printed and kept in calls.
     */
    static class Listener implements ApeSocialGoogleLoginListener, ApeSocialGoogleLogoutListener {
        final List<String> calls = new ArrayList<>();

        public void onSignInSuccessful(GoogleSignInAccount account) { print("onSignInSuccessful " + account.getId() + " " + account.getEmail()); }
        public void onSignInFailed(int resultCode, int statusCode, String message) { print("onSignInFailed " + resultCode + " " + statusCode + " " + message); }
        public void onSignOutComplete() { print("onSignOutComplete"); }

        private void print(String call) {
            calls.add(call);
            System.out.println("  -> " + call);
        }
    }

    /**
     * A player's account as Google's sign-in service hands it back, valid for an hour.
     */
    static GoogleSignInAccount player() {
        long expirationTimeSecs = System.currentTimeMillis() / 1000 + 3600;
        return GoogleSignInAccount.zaa("1234567890", null, "player@example.com", "Example Player", "Example", "Player",
                null, expirationTimeSecs, "1234567890", new HashSet<Scope>());
    }

    /**
     * The sign-in options that a started sign-in Intent carries.
     */
    static GoogleSignInOptions optionsOf(Intent signInIntent) {
        SignInConfiguration config = signInIntent.getBundleExtra("config").getParcelable("config");
        return config.zba();
    }

    /**
     * Plays Google's sign-in screen for the started Intent. With an account it stores the sign-in under the
     * Intent's options, as that screen does, and answers RESULT_OK; without one it answers RESULT_CANCELED.
     */
    static void signInScreenAnswers(Activity activity, Intent signInIntent, GoogleSignInAccount account, Status status) {
        if (account != null) {
            zbn.zbc(activity).zbe(optionsOf(signInIntent), account);
        }
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", status);
        shadowOf(activity).receiveResult(signInIntent, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    /**
     * Lets the main looper and the library's background thread run what they were handed.
     */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();

        System.out.println("create(activity, config: profile, email, id token)");
        ApeSocialGoogleLoginFragment fragment = ApeSocialGoogleLoginFragment.create(activity, new Config(true, false, true, true));
        System.out.println("  attached under its tag: "
                + (activity.getFragmentManager().findFragmentByTag("spaceape.ApeSocialGoogleLoginFragment") == fragment));

        System.out.println("startInteractiveSignIn, then again while it is pending");
        fragment.startInteractiveSignIn(listener);
        fragment.startInteractiveSignIn(listener);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        GoogleSignInOptions options = optionsOf(started.intent);
        System.out.println("  started request code " + started.requestCode + ", scopes " + options.getScopes()
                + ", id token " + options.isIdTokenRequested() + ", auth code " + options.isServerAuthCodeRequested()
                + ", server client id " + options.getServerClientId());
        System.out.println("  the sign-in screen answers with the player's account");
        signInScreenAnswers(activity, started.intent, player(), Status.RESULT_SUCCESS);

        System.out.println("startSilentSignIn");
        fragment.startSilentSignIn(listener);
        System.out.println("  returned");

        System.out.println("create(activity, config: profile, email, auth code)");
        ApeSocialGoogleLoginFragment again = ApeSocialGoogleLoginFragment.create(activity, new Config(false, true, true, true));
        System.out.println("  same fragment: " + (again == fragment));

        System.out.println("startInteractiveSignIn");
        fragment.startInteractiveSignIn(listener);
        started = shadowOf(activity).getNextStartedActivityForResult();
        options = optionsOf(started.intent);
        System.out.println("  started request code " + started.requestCode + ", id token " + options.isIdTokenRequested()
                + ", auth code " + options.isServerAuthCodeRequested());
        System.out.println("  the player cancels the sign-in screen");
        signInScreenAnswers(activity, started.intent, null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));

        System.out.println("startSignOut");
        fragment.startSignOut(listener);
        settle();

        System.out.println("startSilentSignIn");
        fragment.startSilentSignIn(listener);
        settle();
    }
}
