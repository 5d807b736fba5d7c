/*
 * Exercises three app-wide helpers under Robolectric: the router that picks the first screen, the
 * path a server reply takes into a BrinetiaHttpResponseHandler, and the User model's parsing,
 * serialization and completeness rule. The routing test works on the shared UserManager.INSTANCE
 * local user, so it clears or saves that user before each route. The reply test resets the backend
 * through AppRun first and restores the base-URL system property afterwards, so later tests still
 * reach the backend.
 */
package com.brinetia.brinetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.BrinetiaServerResponse;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.profile.create.BirthdayGenderActivity;
import com.brinetia.brinetia.profile.create.CreateProfileActivity;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.common.stringutils.JSONParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The app-wide helpers the screens rest on: routing, the server envelope, prefs, user, text. */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    /**
     * Runs the router, then pops the next activity the Robolectric application recorded as
     * started; the queue is read oldest first, so each call expects the router to have started
     * exactly one screen since the last read, and a router that started none makes getComponent
     * fail on null.
     */
    private static String nextScreen(Context context) {
        AppManager.goToAppropriateScreen(context);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void routerSendsUserToFirstUnfinishedStep() throws Exception {
        Context context = AppRun.context();
        // With no local user saved, routing falls back to the splash screen.
        UserManager.INSTANCE.unsaveLocalUser();
        assertEquals(SplashActivity.class.getName(), nextScreen(context));

        User user = new User();
        user.uid = "u1";
        UserManager.INSTANCE.saveLocalUser(user);
        // A user holding only a uid has no birthday or gender yet, so routing stops at that step.
        assertEquals(BirthdayGenderActivity.class.getName(), nextScreen(context));

        // Saving again replaces the stored user; with birthday and gender filled in, the first
        // unfinished step becomes profile creation.
        user.bday = new JSONObject("{\"y\":2000,\"m\":0,\"d\":1}");
        user.gender = 1;
        UserManager.INSTANCE.saveLocalUser(user);
        assertEquals(CreateProfileActivity.class.getName(), nextScreen(context));
    }

    /**
     * Records whichever callback fired, so a test can check that one field was set and the others
     * stayed null; the three-argument onFailure keeps only the domain and the code.
     */
    private static final class Reply extends BrinetiaHttpResponseHandler {
        BrinetiaServerResponse success;
        BrinetiaServerResponse failure;
        String domain;
        int code;

        @Override
        public void onSuccess(BrinetiaServerResponse response) {
            success = response;
        }

        @Override
        public void onFailure(BrinetiaServerResponse response) {
            failure = response;
        }

        @Override
        public void onFailure(String errorDomain, String errorMessage, int errorCode) {
            domain = errorDomain;
            code = errorCode;
        }
    }

    @Test
    public void serverRepliesReachTheirHandlers() {
        AppRun.freshBackend();
        Context context = AppRun.context();

        Reply ok = new Reply();
        // A free name reaches onSuccess, and its data carries a country field.
        CommunicationManager.getInstance().checkUsernameAvailability(context, "freename1", "", ok);
        AppRun.settle();
        assertTrue(JSONParser.exists(ok.success.getData(), "country"));

        Reply refused = new Reply();
        // A too-short name never reaches onSuccess; both failure overloads fire, one with the
        // error response and one with domain and code.
        CommunicationManager.getInstance().checkUsernameAvailability(context, "ab", "", refused);
        AppRun.settle();
        assertNull(refused.success);
        assertTrue(refused.failure.isError());
        assertEquals("User", refused.domain);
        assertEquals(565, refused.code);

        // Port 1 on loopback accepts no connection, so the request ends in the Network domain with
        // code 1400; the finally block puts the old base URL back even when an assertion fails.
        String base = System.getProperty("brinetia.baseUrl");
        System.setProperty("brinetia.baseUrl", "http://127.0.0.1:1/");
        try {
            Reply offline = new Reply();
            CommunicationManager.getInstance().checkUsernameAvailability(context, "freename1", "", offline);
            AppRun.settle();
            assertEquals("Network", offline.domain);
            assertEquals(1400, offline.code);
        } finally {
            System.setProperty("brinetia.baseUrl", base);
        }
    }

    @Test
    public void savedUserKeepsBirthdayAndFlags() throws Exception {
        // isGuest arrives as the number 1 and reads back as the boolean true.
        User user = new User(new JSONObject("{\"uid\":\"u2\",\"bday\":{\"y\":1990,\"m\":5,\"d\":2},"
                + "\"gender\":2,\"isGuest\":1,\"avatarUrl\":\"a.png\",\"lctr\":\"US\"}"));
        assertTrue(user.isGuest);
        assertTrue(user.isProfileComplete());
        // A Gson round trip must keep the birthday so the computed age matches; born in 1990, the
        // age is above 30.
        User copy = new Gson().fromJson(new Gson().toJson(user), User.class);
        assertEquals(user.getAgeFromUser(), copy.getAgeFromUser());
        assertTrue(copy.getAgeFromUser() > 30);

        // With lctr changed from US to DE, the profile counts as incomplete until consentToTerms
        // is set, so for this location completeness also depends on consent.
        user.lctr = "DE";
        assertFalse(user.isProfileComplete());
        user.consentToTerms = true;
        assertTrue(user.isProfileComplete());
    }
}
