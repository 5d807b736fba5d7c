/*
 * Stand-in for play-services-auth's GoogleSignInAccount (Google Sign-In is a sign-in service:
 * plain stand-in, see GoogleSignIn): the signed-in account as the sign-in result carries it.
 */
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {
    static final String KEY_EMAIL = "email";
    static final String KEY_ID_TOKEN = "idToken";

    private final String email;
    private final String idToken;

    GoogleSignInAccount(@Nullable String email, @Nullable String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    /** Only when the options asked for an ID token. */
    @Nullable
    public String getIdToken() {
        return idToken;
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(KEY_EMAIL, email);
        b.putString(KEY_ID_TOKEN, idToken);
        return b;
    }

    static GoogleSignInAccount fromBundle(Bundle b) {
        return new GoogleSignInAccount(b.getString(KEY_EMAIL), b.getString(KEY_ID_TOKEN));
    }
}
