/*
 * Tests ApeSocialGoogleLoginFragment under Robolectric, reusing the example's config, its
 * recording listener, its sign-in screen player and its settle helper. Each test gets a fresh
 * activity whose fragment was created and signed out beforehand, then drives the start calls and
 * checks the strings in listener.calls and the options carried by the started Intent. An
 * interactive sign-in stays pending until signInScreenAnswers replies to its Intent. Sign-out, and
 * a silent sign-in with nothing stored, finish only after settle runs the loopers.
 */
package com.alteza.social.googlelogin;

import static com.alteza.social.googlelogin.ApeSocialGoogleLoginExample.optionsOf;
import static com.alteza.social.googlelogin.ApeSocialGoogleLoginExample.player;
import static com.alteza.social.googlelogin.ApeSocialGoogleLoginExample.settle;
import static com.alteza.social.googlelogin.ApeSocialGoogleLoginExample.signInScreenAnswers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alteza.social.googlelogin.ApeSocialGoogleLoginExample.Config;
import com.alteza.social.googlelogin.ApeSocialGoogleLoginExample.Listener;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ApeSocialGoogleLoginFragmentTest {

    /**
     * The line the listener records for player(): that account's id and email.
     */
    private static final String SUCCESS = "onSignInSuccessful 1234567890 player@example.com";

    /**
     * Replaced for every test by attachSignedOut.
     */
    private Activity activity;
    private Listener listener;
    private ApeSocialGoogleLoginFragment fragment;

    /**
     * Each test starts attached and signed out: the library keeps the stored sign-in across tests.
     */
    @Before
    public void attachSignedOut() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new Listener();
        fragment = ApeSocialGoogleLoginFragment.create(activity, new Config(true, false, true, true));
        fragment.startSignOut(listener);
        // Settling before clearing lets the sign-out finish here, so its onSignOutComplete never
        // appears in a test's calls.
        settle();
        listener.calls.clear();
    }

    /**
     * Returns the Intent the fragment started for result, or null when the call started none, as
     * when a sign-in is already pending.
     */
    private ShadowActivity.IntentForResult startInteractive() {
        fragment.startInteractiveSignIn(listener);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void createAddsOneFragmentThatTakesTheNewerActivityAndConfig() {
        // create on the same activity hands back the attached fragment but takes the newer config,
        // which the auth code requested without an id token then shows.
        assertSame(fragment, ApeSocialGoogleLoginFragment.create(activity, new Config(false, true, false, false)));

        assertEquals(1, activity.getFragmentManager().getFragments().stream()
                .filter(attached -> attached instanceof ApeSocialGoogleLoginFragment).count());
        assertSame(activity, fragment.mainActivity);
        GoogleSignInOptions options = optionsOf(startInteractive().intent);
        assertTrue(options.isServerAuthCodeRequested());
        assertFalse(options.isIdTokenRequested());

        // With a null config a fresh activity still gets its own fragment, started with the same
        // request code 10.
        Activity fresh = Robolectric.buildActivity(Activity.class).setup().get();
        ApeSocialGoogleLoginFragment.create(fresh, null).startInteractiveSignIn(listener);
        assertEquals(10, shadowOf(fresh).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void silentSignInAnswersAtOnceWithAStoredSignIn() {
        // Stores a sign-in the way the screen does, then clears calls so only the silent sign-in's
        // reply is checked.
        signInScreenAnswers(activity, startInteractive().intent, player(), Status.RESULT_SUCCESS);
        listener.calls.clear();

        fragment.startSilentSignIn(listener);

        // No settle is needed: with a stored sign-in the listener is called before
        // startSilentSignIn returns.
        assertEquals(Collections.singletonList(SUCCESS), listener.calls);
    }

    @Test
    public void interactiveSignInStartsOneIntentAndReportsItsSuccess() {
        ShadowActivity.IntentForResult started = startInteractive();
        // A second start while one is pending starts no Intent and reports a failure with result
        // and status code 0.
        fragment.startInteractiveSignIn(listener);

        assertEquals(10, started.requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Collections.singletonList("onSignInFailed 0 0 Previous sign-in not complete"), listener.calls);

        // Once the pending Intent is answered, a new interactive sign-in starts again.
        signInScreenAnswers(activity, started.intent, player(), Status.RESULT_SUCCESS);
        assertEquals(SUCCESS, listener.calls.get(1));
        assertEquals(10, startInteractive().requestCode);
    }

    @Test
    public void interactiveSignInReportsAFailedStatus() {
        signInScreenAnswers(activity, startInteractive().intent, null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));

        // A canceled answer gives result code 0 and the SIGN_IN_CANCELLED status code 12501, which
        // also opens the message.
        assertEquals(Collections.singletonList("onSignInFailed 0 12501 12501: null no resolution"), listener.calls);
    }

    @Test
    public void signInOptionsFollowTheConfig() {
        // A null config asks only for the openid and games_lite scopes, with no id token and no
        // auth code.
        ApeSocialGoogleLoginFragment.create(activity, null);
        Intent started = startInteractive().intent;
        GoogleSignInOptions options = optionsOf(started);
        assertEquals(new HashSet<>(Arrays.asList(new Scope("openid"), new Scope("https://www.googleapis.com/auth/games_lite"))),
                new HashSet<>(options.getScopes()));
        assertFalse(options.isIdTokenRequested());
        assertFalse(options.isServerAuthCodeRequested());
        // Answering the first Intent ends the pending sign-in, so the next start is not refused.
        signInScreenAnswers(activity, started, null, Status.RESULT_CANCELED);

        // With all four flags on, profile and email scopes and both the id token and the auth code
        // are requested under the example's server client id.
        ApeSocialGoogleLoginFragment.create(activity, new Config(true, true, true, true));
        options = optionsOf(startInteractive().intent);
        assertTrue(options.getScopes().containsAll(Arrays.asList(new Scope("profile"), new Scope("email"))));
        assertTrue(options.isIdTokenRequested());
        assertTrue(options.isServerAuthCodeRequested());
        assertEquals(ApeSocialGoogleLoginExample.SERVER_CLIENT_ID, options.getServerClientId());
    }

    @Test
    public void signOutCompletesAndForgetsTheStoredSignIn() {
        signInScreenAnswers(activity, startInteractive().intent, player(), Status.RESULT_SUCCESS);
        listener.calls.clear();

        fragment.startSignOut(listener);
        settle();
        fragment.startSilentSignIn(listener);
        settle();

        assertEquals("onSignOutComplete", listener.calls.get(0));
        // After sign-out nothing is stored, so the silent sign-in fails, here with status code 17.
        assertTrue(listener.calls.get(1), listener.calls.get(1).startsWith("onSignInFailed 0 17 "));
    }
}
