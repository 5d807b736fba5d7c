/*
 * Stand-in for com.facebook.FacebookCallback from facebook-common (the Facebook login artifacts
 * are a sign-in service: plain stand-ins, see com.facebook.login.LoginManager). facebook-core
 * 8.2.0, which is used for real, does not contain this interface.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
