/*
 * Stand-in for facebook-login's LoginButton (Facebook login is a sign-in service: plain
 * stand-in, see com.facebook.login.LoginManager). A click signs in LoginManager's fixed test user
 * with the set permissions and hands the result to the registered callback on the main thread,
 * as the real flow does once the Facebook app answers.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> permissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;
    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(v -> logIn());
    }

    public void setPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    /** The fragment whose results the login is delivered for. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null || (fragment != null && !fragment.isAdded())) {
            return;
        }
        final LoginResult result = LoginManager.getInstance().logInTestUser(new ArrayList<>(permissions));
        new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(result));
    }
}
