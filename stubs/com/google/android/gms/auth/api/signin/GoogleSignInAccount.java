/*
 * Stand-in for play-services-auth's GoogleSignInAccount (Google Sign-In is a sign-in service:
 * plain stand-in, see GoogleSignIn): the signed-in account as the sign-in result carries it.
 * Only the member the app calls.
 */
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(@Nullable String idToken) {
        this.idToken = idToken;
    }

    /** Only when the options asked for an ID token. */
    @Nullable
    public String getIdToken() {
        return idToken;
    }
}
