/*
 * Stand-in for facebook-common's LoginResult (Facebook login is a sign-in service: plain
 * stand-in, see LoginManager). Holds the real com.facebook.AccessToken from facebook-core.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
