/*
 * Stand-in for play-services-auth's GoogleSignIn. Google Sign-In is a sign-in service, so it is
 * not rebuilt: the stand-in sign-in screen (internal.SignInHubActivity) signs in a fixed,
 * non-secret test account whose ID token is unsigned, so no real Google check accepts it.
 * Tasks are the real play-services-tasks ones.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {
    /** The test account's address (example.com is reserved: no one receives its mail). */
    public static final String TEST_ACCOUNT_EMAIL = "test.user@example.com";
    public static final String TEST_ACCOUNT_ID = "google-sign-in-stand-in-user";
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String KEY_ID_TOKEN = "idToken";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account of a sign-in result; a result without one counts as a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(account.getString(KEY_ID_TOKEN)));
    }

    /**
     * The stand-in sign-in screen's result for a sign-in intent: the test account, with, if an ID
     * token was asked for, an unsigned JWT (alg "none") issued to the asked server client id, with
     * the account's id as sub (and its email if asked for).
     */
    public static Intent testAccountResult(Intent signInIntent) {
        boolean withEmail = signInIntent.getBooleanExtra(EXTRA_REQUEST_EMAIL, false);
        String clientId = signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        String idToken = null;
        if (clientId != null) {
            try {
                JSONObject payload = new JSONObject().put("iss", "google-sign-in-stand-in")
                        .put("aud", clientId).put("sub", TEST_ACCOUNT_ID);
                if (withEmail) {
                    payload.put("email", TEST_ACCOUNT_EMAIL);
                }
                idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle account = new Bundle();
        account.putString(KEY_ID_TOKEN, idToken);
        return new Intent().putExtra(EXTRA_ACCOUNT, account);
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
