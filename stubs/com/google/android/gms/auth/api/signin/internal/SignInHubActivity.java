/*
 * Stand-in for play-services-auth's sign-in screen, SignInHubActivity (Google Sign-In is a
 * sign-in service: plain stand-in, see GoogleSignIn). Started with a GoogleSignInClient's sign-in
 * intent, it answers at once with the fixed test account and closes.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_OK, GoogleSignIn.testAccountResult(getIntent()));
        finish();
    }
}
