/*
 * Manages Google sign-in and sign-out for an Activity through a fragment with no view. create
 * finds or adds the single instance by tag and then sets its Activity and config, so it must run
 * before any sign-in call. Each sign-in or sign-out call builds a new client from the current
 * config. Silent sign-in reports through a Task callback, while interactive sign-in launches an
 * Intent and reports from onActivityResult. The activeListener field carries the single pending
 * interactive request between those two steps.
 */
package com.alteza.social.googlelogin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A headless fragment for attaching to an Activity and handling logins.
 * The interactive sign-in result is received through this fragment's onActivityResult.
 */
public class ApeSocialGoogleLoginFragment extends Fragment {

    /**
     * One tag for every log line this class writes, so its output can be filtered together.
     */
    private static final String LogTag = "ApeSocial";

    /**
     * create uses this tag to look up an existing instance in the Activity's FragmentManager, so
     * repeated create calls share one fragment instead of stacking new ones.
     */
    private static final String FRAGMENT_TAG = "spaceape.ApeSocialGoogleLoginFragment";

    /**
     * Request code for the interactive sign-in Intent; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int RC_SIGN_IN = 10;

    /**
     * Set by create, never by the fragment itself; it is the context for building clients and the
     * Activity scope for Task listeners.
     */
    Activity mainActivity;
    private ApeSocialGoogleLoginConfigProvider configProvider;
    /**
     * Holds a listener only while an interactive sign-in is pending; every branch of
     * onActivityResult clears it after reporting, which lets a new interactive sign-in start.
     */
    private ApeSocialGoogleLoginListener activeListener;

    public static ApeSocialGoogleLoginFragment create(Activity mainActivity, ApeSocialGoogleLoginConfigProvider configProvider) {

        Log.d(LogTag, "ApeSocialGoogleLoginFragment.create " + configProvider);

        // Check whether we've already created a fragment
        FragmentManager fm = mainActivity.getFragmentManager();
        // The cast is unchecked, so any other fragment registered under this tag would make it
        // throw a ClassCastException.
        ApeSocialGoogleLoginFragment fragment = (ApeSocialGoogleLoginFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Log.d(LogTag, "ApeSocialGoogleLoginFragment.create new fragment");
            // create it and attach
            fragment = new ApeSocialGoogleLoginFragment();
            // The fragment is added without a container, so it has no view and stays headless.
            FragmentTransaction trans = fm.beginTransaction();
            trans.add(fragment, FRAGMENT_TAG);
            trans.commit();
            // attach now, so the fragment can start sign-in as soon as create returns
            fm.executePendingTransactions();
            Log.d(LogTag, "ApeSocialGoogleLoginFragment.create committed fragment");
        } else {
            Log.d(LogTag, "ApeSocialGoogleLoginFragment.create reusing old fragment");
        }

        // set the Activity and the config
        fragment.mainActivity = mainActivity;
        // Assigned on every call, even when an old fragment is reused, so later client builds use
        // the config from the latest create.
        fragment.configProvider = configProvider;

        // The caller must keep using this returned instance for sign-in calls.
        return fragment;
    }

    /**
     * These lifecycle overrides only call super and log, to trace when the fragment is attached,
     * started or torn down.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onAttach");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.onDetach");
    }

    /**
     * Attempts to sign in with last login that succeeded.
     */
    public void startSilentSignIn(final ApeSocialGoogleLoginListener listener) {
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.startSilentSignIn");

        // A fresh client is built per call, so the silent attempt uses the scopes and options of
        // the current config.
        GoogleSignInClient signInClient = createSignInClient();

        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        // A task that has already finished is handled right away, so the listener can fire before
        // this method returns, on the caller's thread.
        if (task.isComplete()) {
            // happy path, found the result synchronously
            handleLoginTaskComplete(task, listener);
        } else {
            // setup listener to call us back with the result once it's complete
            task.addOnCompleteListener(mainActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    // The Activity-scoped listener is removed when the Activity stops, so a result
                    // arriving after that is never reported.
                    handleLoginTaskComplete(task, listener);
                }
            });
        }
    }

    /**
     * Attempts to sign in interactively, using the config to provide which scopes are requested.
     * The result arrives in onActivityResult.
     */
    public void startInteractiveSignIn(final ApeSocialGoogleLoginListener listener) {
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.startInteractiveSignIn");

        // Only one interactive sign-in may be pending; a second caller gets an immediate failure
        // with codes 0 and 0, and the pending request is left untouched.
        if (activeListener != null) {
            listener.onSignInFailed(0, 0, "Previous sign-in not complete");
            return;
        }

        // The listener is stored before the Intent is launched, so onActivityResult can find it.
        this.activeListener = listener;

        GoogleSignInClient signInClient = createSignInClient();
        Intent intent = signInClient.getSignInIntent();
        // This is the fragment's own startActivityForResult, so the result comes back to this
        // fragment's onActivityResult rather than only to the Activity.
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Create a sign in client and then sign out.
     */
    public void startSignOut(final ApeSocialGoogleLogoutListener listener) {
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.startSignOut");

        GoogleSignInClient signInClient = createSignInClient();

        // The task outcome is not inspected, so the listener hears completion whether or not
        // sign-out succeeded.
        signInClient.signOut().addOnCompleteListener(mainActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                listener.onSignOutComplete();
            }
        });
    }

    private GoogleSignInClient createSignInClient() {
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.createSignInClient");

        GoogleSignInOptions options = createSignInOptions();
        // mainActivity is null unless create has run, so calling any sign-in method first is
        // unsupported.
        return GoogleSignIn.getClient(mainActivity, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other request codes pass through untouched, which lets the Activity share
        // this callback with other flows.
        if (requestCode == RC_SIGN_IN) {
            // A null result is reported with the activity resultCode and a fixed status code of
            // CommonStatusCodes.ERROR.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // A null result means no account or status can be read, so failure is reported with
            // CommonStatusCodes.ERROR.
            if (result == null) {
                // for some reason it failed to sign in
                Log.w(LogTag, "onActivityResult sign in failed to return a result");
                if (activeListener != null) {
                    activeListener.onSignInFailed(resultCode, CommonStatusCodes.ERROR, "Sign-in returned no result");
                    activeListener = null;
                }
            } else if (result.isSuccess()) {
                // Both this and the failure branches report only when a listener is pending, so a
                // result arriving with no request waiting is dropped.
                GoogleSignInAccount signedInAccount = result.getSignInAccount();
                Log.d(LogTag, "ApeSocialGoogleLoginFragment.onActivityResult sign-in and success");
                if (activeListener != null) {
                    handleSignInSuccessful(activeListener, signedInAccount);
                    activeListener = null;
                }
            } else {
                // sign-in did not succeed, report the status to the listener
                if (activeListener != null) {
                    Status status = result.getStatus();
                    // For example, status code 8 with a null status message gives "8: null", and
                    // since there is no resolution the logged text becomes "8: null no
                    // resolution".
                    String message = status.getStatusCode() + ": " + status.getStatusMessage();
                    String logMessage = message + (status.hasResolution() ? " has resolution: " + status.getResolution() : " no resolution");
                    Log.w(LogTag, "onActivityResult sign in was not success: " + logMessage);
                    // The listener receives the log text, including the resolution part, not just
                    // the code and message.
                    activeListener.onSignInFailed(resultCode, result.getStatus().getStatusCode(), logMessage);
                    activeListener = null;
                }
            }
        }
    }

    @NonNull
    private GoogleSignInOptions createSignInOptions() {
        // turn the provider config into something Google understands
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // The ID is always requested on top of the default games options, whatever the config
        // says.
        optionsBuilder.requestId();

        // With no config, the options are just the games defaults plus the ID, and an error is
        // logged.
        if (configProvider != null) {
            if (configProvider.shouldRequestProfile()) {
                optionsBuilder.requestProfile();
            }
            if (configProvider.shouldRequestEmail()) {
                optionsBuilder.requestEmail();
            }
            if (configProvider.shouldRequestIdToken()) {
                // The token and the auth code both use the same server client id from the config.
                String gpgsWebClientId = configProvider.getIdTokenServerClientId();
                Log.d(LogTag, "createSignInOptions with client id: " + gpgsWebClientId);
                optionsBuilder.requestIdToken(gpgsWebClientId);
            }
            if (configProvider.shouldRequestAuthCode()) {
                String gpgsWebClientId = configProvider.getIdTokenServerClientId();
                Log.d(LogTag, "createSignInOptions with auth code: " + gpgsWebClientId);
                optionsBuilder.requestServerAuthCode(gpgsWebClientId);
            }
        } else {
            Log.e(LogTag, "Config provider is null");
        }

        // Each call builds new options, so config changes take effect on the next client build.
        return optionsBuilder.build();
    }

    private void handleLoginTaskComplete(@NonNull Task<GoogleSignInAccount> task, ApeSocialGoogleLoginListener listener) {
        // Used by silent sign-in only, whether its task finishes at once or later.
        if (task.isSuccessful()) {
            GoogleSignInAccount signedInAccount = task.getResult();
            Log.w(LogTag, "handleLoginTaskComplete succeeded with account: " + signedInAccount);
            handleSignInSuccessful(listener, signedInAccount);
        } else {
            Exception exception = task.getException();
            // Only an ApiException supplies a status code; any other exception reports 0 and its
            // message.
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                Log.w(LogTag, "handleLoginTaskComplete failed with exception: " + exception);
                listener.onSignInFailed(0, apiException.getStatusCode(), exception.getMessage());
            } else if (exception != null) {
                Log.w(LogTag, "handleLoginTaskComplete failed with exception: " + exception);
                listener.onSignInFailed(0, 0, exception.getMessage());
            } else {
                Log.w(LogTag, "handleLoginTaskComplete failed without exception: " + task);
                // A failed task with no exception is still reported, so the listener is always
                // called.
                listener.onSignInFailed(0, 0, "Unknown error");
            }
        }
    }

    private void handleSignInSuccessful(ApeSocialGoogleLoginListener listener, GoogleSignInAccount signedInAccount) {
        // The account ID is read only for logging; the listener receives the whole account.
        String id = signedInAccount.getId();
        Log.d(LogTag, "ApeSocialGoogleLoginFragment.handleSignInSuccessful " + id);
        listener.onSignInSuccessful(signedInAccount);
    }

}
