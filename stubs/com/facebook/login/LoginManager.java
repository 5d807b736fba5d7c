/*
 * Stand-in for facebook-common's LoginManager. Facebook login is a sign-in service, so it is not
 * rebuilt: the stand-in LoginButton signs in a fixed, non-secret test user whose token no real
 * Facebook check accepts, and LoginManager keeps that login until logOut().
 */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    /** The test user's token: not a Facebook token, so a real server refuses it. */
    public static final String TEST_USER_TOKEN = "facebook-login-stand-in-token";
    public static final String TEST_USER_ID = "facebook-login-stand-in-user";

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken current;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        current = null;
    }

    /** Called by the stand-in LoginButton: the test user's login with the asked permissions. */
    public synchronized LoginResult logInTestUser(Collection<String> permissions) {
        String appId = FacebookSdk.isInitialized() ? FacebookSdk.getApplicationId() : "stand-in";
        long now = System.currentTimeMillis();
        current = new AccessToken(TEST_USER_TOKEN, appId, TEST_USER_ID, permissions,
                Collections.<String>emptyList(), Collections.<String>emptyList(),
                AccessTokenSource.TEST_USER, new Date(now + TimeUnit.DAYS.toMillis(60)),
                new Date(now), new Date(now + TimeUnit.DAYS.toMillis(90)));
        return new LoginResult(current);
    }
}
