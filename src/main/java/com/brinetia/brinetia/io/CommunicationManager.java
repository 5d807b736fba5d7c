/*
 * Builds the app's requests to its REST server and passes the replies back to callers. Most public
 * methods fill a BrinetiaParams with fields for one route. They then call brinetiaGet,
 * brinetiaCustomGet, brinetiaPost, brinetiaPut or brinetiaPostSecure, which add the v field, hash
 * the params through Security and pass them to the static get, post or put helpers. Those helpers
 * configure the one shared AsyncHttpClient and resolve the route with getAbsoluteUrl.
 * responseHandlerFactory wraps each JSON reply in a BrinetiaServerResponse and calls onSuccess or
 * both onFailure overloads of the caller's handler. Methods that need the advertising id send
 * their request only from the callback of addDid, and the connectivity checks use their own
 * connections instead of the shared client.
 */
package com.brinetia.brinetia.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;
import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.common.stringutils.SecurityUtils;
import com.brinetia.brinetia.AppManager;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.chat.ChatMessage;
import com.brinetia.brinetia.chatfeed.ChatFeedManager;
import com.brinetia.brinetia.fraud.FraudUtils;
import com.brinetia.brinetia.game.Game;
import com.brinetia.brinetia.game.GameManager;
import com.brinetia.brinetia.game.search.models.SearchCategoryQuery;
import com.brinetia.brinetia.game.search.models.SearchGame;
import com.brinetia.brinetia.game.search.models.SearchGameQuery;
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom;
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.RequesterRoomUser;
import com.brinetia.brinetia.gamepicker.GamePickerManager;
import com.brinetia.brinetia.mixlist.gamelists.GameList;
import com.brinetia.brinetia.mixlist.gamelists.GameListManager;
import com.brinetia.brinetia.reward.CustomReward;
import com.brinetia.brinetia.reward.Reward;
import com.brinetia.brinetia.stringutils.Security;
import com.brinetia.brinetia.timeplay.PlayTime;
import com.brinetia.brinetia.user.AttributionHolder;
import com.brinetia.brinetia.user.ReclaimerTokenManager;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ErrorResponses;
import com.brinetia.brinetia.utils.Geolocation;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the communication with Brinetia's servers.
 * Methods choose which callback they return to based on what is needed by the activity/fragment
 * that called them
 */
@SuppressWarnings("SameParameterValue")
public class CommunicationManager {
    /**
     * Public, so other classes can read the default server root; getAbsoluteUrl falls back to it
     * only when the brinetia.baseUrl system property is unset.
     */
    public static final String BASE_URL = "https://api.server.example/";
    /**
     * Sent as device_type when the R.bool.isTablet resource is false; getGames and triggerCampaign
     * write the same values 1 and 2 as literals instead of using these constants.
     */
    private static final int PHONE = 1;
    private static final int TABLET = 2;
    /**
     * Preference key under which updateProfileFirebaseId stores the last app instance id the
     * server accepted, so an unchanged id is not sent again.
     */
    private static final String FIREBASE_ID_KEY = "FIREBASE_ID_KEY";

    //timeout used by the internet connection checks
    private static final int DNS_PING_TIMEOUT = 500;
    /**
     * Host for the ping step of checkInternetConnection, used only when the brinetia.pingHost
     * system property is unset.
     */
    private static final String GOOGLE_DNS_IP = "8.8.8.8";
    /**
     * Fetched by both HTTP probes in checkInternetConnection unless brinetia.checkUrl is set; the
     * first probe counts only an HTTP 200 as success.
     */
    private static final String GOOGLE_URL = "https://www.google.com";

    /**
     * One client shared by every request helper. Each call to get, post, put or getFull sets its
     * headers, timeouts, retries and URL encoding again before sending, and those settings stay on
     * the client until the next call changes them. The first getInstance call attaches the cookie
     * store.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    //set the timeout limit on how long you will wait for server response
    private static final int SOCKET_TIMEOUT = 20000;

    //remote REST service methods
    private static final String REST_METHOD_POST = "POST";

    //make sure its a singleton
    private static volatile CommunicationManager instance;

    //whether the app runs under Espresso tests
    private static AtomicBoolean isRunningTest;

    /**
     * Takes the application context from AppManager, so callers that have no Context still get the
     * same singleton.
     */
    @NonNull
    public static CommunicationManager getInstance() {
        return getInstance(AppManager.getAppContext());
    }

    /**
     * Creates the singleton on first use and gives the http client a persistent cookie store
     */
    @NonNull
    public static CommunicationManager getInstance(@NonNull Context context) {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built object, and the second check inside the lock stops two threads from each creating
        // an instance.
        if (instance == null) {
            synchronized (CommunicationManager.class) {
                if (instance == null) {
                    // The cookie store is attached only when the instance is first created, so it
                    // is built from the first caller's context and later contexts are ignored;
                    // cookies then go out with every request through the shared client.
                    PersistentCookieStore cookieStore = new PersistentCookieStore(context);
                    client.setCookieStore(cookieStore);
                    instance = new CommunicationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when there is no context, no ConnectivityManager or no active network, and both
     * callers treat a null result as not connected.
     */
    private static NetworkInfo getActiveNetwork(@NonNull Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Checks only the platform's view of the active network and contacts no host;
     * checkInternetConnection uses it as its fast first check.
     */
    public static boolean isConnectedToInternet(@NonNull Context context) {
        //without a context the connection is assumed to be up
        if (context == null) {
            return true;
        }
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True only when the active network is Wi-Fi and connected. A null context gives false here,
     * unlike isConnectedToInternet, which gives true.
     */
    public static boolean isConnectedToWifi(@NonNull Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected();
    }

    //always -0.0
    @NonNull
    public static Double isLive() {
        return -0.0;
    }

    /**
     * Detects Espresso on the classpath once and caches the result
     */
    public static synchronized boolean isRunningTest() {
        // The classpath lookup runs only once; later calls return the cached flag. The method is
        // synchronized, so concurrent first calls cannot both build the flag.
        if (isRunningTest == null) {
            boolean running = false;
            try {
                // Loading the Espresso class by name succeeds only when the test library is on the
                // classpath, and a ClassNotFoundException leaves running false.
                Class.forName("androidx.test.espresso.Espresso");
                running = true;
            } catch (ClassNotFoundException e) {
                //not a test run
            }
            isRunningTest = new AtomicBoolean(running);
        }
        return isRunningTest.get();
    }

    /**
     * Replaces the cached flag. Because isRunningTest checks only for null, every later call to it
     * returns true without another lookup.
     */
    public static void setTestRunningTrue() {
        isRunningTest = new AtomicBoolean(true);
    }

    /**
     * Default brinetiaGet for the generic endpoints
     *
     * @param url              the extension for BASE_URL of the api method we are calling
     * @param params           the get parameters passed to the server
     * @param responseHandler  how we choose to handle the server's response
     */
    private static void get(String url, BrinetiaParams params, AsyncHttpResponseHandler responseHandler) {
        get(url, params, SOCKET_TIMEOUT, 2, responseHandler);
    }

    /**
     * brinetiaGet for use with Brinetia servers using a custom timeout defined by the caller
     *
     * @param url              the extension for BASE_URL of the api method we are calling
     * @param params           the get parameters passed to the server
     * @param timeoutMillis    limit on how long you will wait for server response
     * @param maxRetries       how many times you will retry contacting the server upon failure
     * @param responseHandler  how we choose to handle the server's response
     */
    private static void get(String url, BrinetiaParams params, int timeoutMillis, int maxRetries, AsyncHttpResponseHandler responseHandler) {
        // Both headers are set on the shared client and stay there for later requests; the
        // language header takes the device's default locale at call time, for example "en" or
        // "fr".
        client.addHeader("user-agent", "Android");
        client.addHeader("accept-language", Locale.getDefault().getLanguage());

        client.setConnectTimeout(timeoutMillis);
        client.setTimeout(timeoutMillis);
        client.setResponseTimeout(timeoutMillis);
        // In this library the second argument is the pause between retries, so the timeout value
        // also serves as the retry delay. The default overload passes 2 retries, and
        // getSignUpFeatures passes 0 retries with 2000 ms.
        client.setMaxRetriesAndTimeout(maxRetries, timeoutMillis);
        client.setURLEncodingEnabled(true);
        // The route is resolved by getAbsoluteUrl, and the params are encoded into the query
        // string, since encoding was turned on just above.
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Default brinetiaPost for the generic endpoints
     *
     * @param url              the extension for BASE_URL of the api method we are calling
     * @param params           the post parameters passed to the server
     * @param responseHandler  how we choose to handle the server's response
     */
    private static void post(String url, BrinetiaParams params, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("user-agent", "Android");
        client.addHeader("accept-language", Locale.getDefault().getLanguage());

        client.setConnectTimeout(SOCKET_TIMEOUT);
        client.setTimeout(SOCKET_TIMEOUT);
        client.setResponseTimeout(SOCKET_TIMEOUT);
        // POST always uses two retries and SOCKET_TIMEOUT; no overload lets a caller change them
        // as the get overload does.
        client.setMaxRetriesAndTimeout(2, SOCKET_TIMEOUT);
        client.setURLEncodingEnabled(true);
        // The params travel in the request body rather than in the URL.
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Default brinetiaPut for the generic endpoints
     *
     * @param url              the extension for BASE_URL of the api method we are calling
     * @param params           the put parameters passed to the server
     * @param responseHandler  how we choose to handle the server's response
     */
    private static void put(String url, BrinetiaParams params, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("user-agent", "Android");
        client.addHeader("accept-language", Locale.getDefault().getLanguage());

        client.setConnectTimeout(SOCKET_TIMEOUT);
        client.setTimeout(SOCKET_TIMEOUT);
        client.setResponseTimeout(SOCKET_TIMEOUT);
        client.setMaxRetriesAndTimeout(2, SOCKET_TIMEOUT);
        client.setURLEncodingEnabled(true);
        // PUT sends its params as a body in the same way post does, with the same fixed timeouts
        // and retries.
        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Builds an absolute Url for a specific server
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        // The route is appended as is. BASE_URL already ends in a slash, so routes are written
        // without a leading one, e.g. "user/profile". The system property brinetia.baseUrl (also
        // ending in a slash) points requests at another server, e.g. a local one.
        return System.getProperty("brinetia.baseUrl", BASE_URL) + relativeUrl;
    }

    /**
     * GET on a full link instead of a route relative to BASE_URL.
     * URL encoding is disabled so the link is requested exactly as given.
     */
    private static void getFull(String url, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("user-agent", "Android");
        client.addHeader("accept-language", Locale.getDefault().getLanguage());

        client.setConnectTimeout(SOCKET_TIMEOUT);
        client.setTimeout(SOCKET_TIMEOUT);
        client.setResponseTimeout(SOCKET_TIMEOUT);
        client.setMaxRetriesAndTimeout(2, SOCKET_TIMEOUT);
        client.setURLEncodingEnabled(false);
        // An empty BrinetiaParams adds no query fields, so the link is requested unchanged. URL
        // encoding stays off on the shared client until the next get, post or put turns it on
        // again.
        client.get(url, new BrinetiaParams(), responseHandler);
    }

    /**
     * Adds the local user's device advertising id to the params, fetching and saving it when it is not known yet
     */
    private void addDid(final BrinetiaParams params, @NonNull final Context context,
                        @NonNull final BrinetiaCallback callback) {
        // With no local user the id counts as empty, so a fresh advertising id is looked up, but
        // nothing can be saved afterwards.
        final User localUser = UserManager.INSTANCE.localUser();
        String did = localUser == null ? "" : localUser.did;
        if (did == null || did.equals("")) {
            // The lookup is asynchronous, so callback.onSuccess runs later. Every caller sends its
            // request from inside that callback, never right after addDid returns.
            UserManager.INSTANCE.getGoogleAdvertisingId(context, new ContextlessCallback() {
                @Override
                public void onSuccess(String adId) {
                    if (localUser != null) {
                        // The fetched id is stored on the local user and saved, so the next call
                        // takes the quick else branch without another lookup.
                        localUser.did = adId;
                        UserManager.INSTANCE.saveLocalUser(localUser);
                    }
                    params.add("did", adId);
                    callback.onSuccess(params);
                }

                @Override
                public void onFailure() {
                    // A failed lookup still lets the request go ahead, only without a did field.
                    callback.onSuccess(params);
                }
            });
        } else {
            params.add("did", did);
            callback.onSuccess(params);
        }
    }

    /*
     * Request helpers for the Brinetia server:
     * 1.- Every request is hashed; brinetiaPostSecure hashes with a server given token.
     * 2.- It uses the application version parameter for all HTTP calls.
     */

    /**
     * Brinetia specific brinetiaPost to use with Brinetia servers allowing to add version and hashing
     * <p>
     * Insecurely sends {@link JsonHttpResponseHandler} response {@link JSONObject} via {@link BrinetiaServerResponse}
     * to {@link BrinetiaHttpResponseHandler}
     */
    private void brinetiaPost(final String url, @NonNull final Context context, final BrinetiaParams params,
                              @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // addVersion runs before Security.hashRequest, so the v field is already in params when
        // they are hashed. Hashing runs before post, so the request is sent with the hashed
        // params.
        addVersion(params);
        Security.hashRequest(params);
        post(url, params, responseHandlerFactory(context, responseHandler, url));
    }

    /**
     * Brinetia specific brinetiaPost to use with Brinetia servers allowing to add version and hashing with a given token
     * <p>
     * Securely sends {@link JsonHttpResponseHandler} response {@link JSONObject} via {@link BrinetiaServerResponse}
     * to {@link BrinetiaHttpResponseHandler}
     */
    private void brinetiaPostSecure(@NonNull final Context context, @NonNull final String url,
                                    @NonNull final String token,
                                    @NonNull final BrinetiaParams params,
                                    @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        addVersion(params);
        // Unlike the other helpers, this hash also takes the method name, the route and a token
        // from the server; checkDeviceProperties obtains that token through getSecureToken first.
        Security.hashRequestWithToken(REST_METHOD_POST, url, params, token);
        post(url, params, responseHandlerFactory(context, responseHandler, url));
    }

    /**
     * Brinetia specific brinetiaGet to use with Brinetia servers allowing to add version and hashing
     * <p>
     * Insecurely sends {@link JsonHttpResponseHandler} response {@link JSONObject} via {@link BrinetiaServerResponse}
     * to {@link BrinetiaHttpResponseHandler}
     */
    private void brinetiaGet(final String url, @NonNull final Context context, final BrinetiaParams params,
                             @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // Same version-then-hash order as brinetiaPost, sent with the default 20000 ms timeout and
        // two retries.
        addVersion(params);
        Security.hashRequest(params);
        get(url, params, responseHandlerFactory(context, responseHandler, url));
    }

    /**
     * Brinetia specific brinetiaGet to use with Brinetia servers allowing to add version and hashing and its timeout limit
     * <p>
     * Insecurely sends {@link JsonHttpResponseHandler} response {@link JSONObject} via {@link BrinetiaServerResponse}
     * to {@link BrinetiaHttpResponseHandler}
     */
    private void brinetiaCustomGet(final String url, @NonNull final Context context,
                                   final BrinetiaParams params,
                                   int timeout,
                                   int maxRetries,
                                   @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // Same steps as brinetiaGet, but the timeout and retry count come from the caller.
        addVersion(params);
        Security.hashRequest(params);
        get(url, params, timeout, maxRetries, responseHandlerFactory(context, responseHandler, url));
    }

    /**
     * Brinetia specific brinetiaPut to use with Brinetia servers allowing to add version and hashing
     * <p>
     * Insecurely sends {@link JsonHttpResponseHandler} response {@link JSONObject} via {@link BrinetiaServerResponse}
     * to {@link BrinetiaHttpResponseHandler}
     */
    private void brinetiaPut(final String url, @NonNull final Context context, final BrinetiaParams params,
                             @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // Same version-then-hash order, sent as a PUT body.
        addVersion(params);
        Security.hashRequest(params);
        put(url, params, responseHandlerFactory(context, responseHandler, url));
    }

    /**
     * Custom responsehandler for Brinetia specific endpoints, it wraps the result in a {@link BrinetiaServerResponse}
     * and passes it to a {@link BrinetiaHttpResponseHandler}.
     * <p>
     * Asynchronously sends response {@link JSONObject} via {@link BrinetiaServerResponse} to {@link BrinetiaHttpResponseHandler}
     */
    @NonNull
    private JsonHttpResponseHandler responseHandlerFactory(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler, String url) {
        // The route is kept for the failure events and logged upper-cased, for example
        // "user/profile" becomes "USER/PROFILE".
        final String fireURL = url;
        return new JsonHttpResponseHandler() {

            //general failure catch all
            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {
                // This overload receives an error body that is plain text; a missing body is
                // logged as "N/A".
                String errString = (error == null ? "N/A" : error);
                Bundle params = new Bundle();
                params.putString("ERROR", errString);
                params.putInt("CODE", statusCode);
                params.putString("ROUTE", fireURL.toUpperCase(Locale.US));
                Analytics.INSTANCE.logEvent("ROUTE_FAILED", params, context);
                // Callers get the same network-fail error whatever the status code or body, so
                // only the analytics event records what went wrong.
                responseHandler.onFailure(context, ErrorResponses.Companion.getNETWORK_FAIL_ERROR());
            }

            //general failure catch all
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // This overload receives an error body that parsed as JSON, and its text goes into
                // the ERROR field.
                String errString = errorResponse != null ? errorResponse.toString() : "N/A";
                Bundle params = new Bundle();
                params.putString("ERROR", errString);
                params.putInt("CODE", statusCode);
                params.putString("ROUTE", fireURL.toUpperCase(Locale.US));
                Analytics.INSTANCE.logEvent("ROUTE_FAILED", params, context);
                responseHandler.onFailure(context, ErrorResponses.Companion.getNETWORK_FAIL_ERROR());
            }

            //success of the callback
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // BrinetiaServerResponse reads the JSON body to decide whether the server reported
                // an error, so an HTTP success can still reach the failure path.
                BrinetiaServerResponse serverResponse = new BrinetiaServerResponse(response);

                //check for errors server returns a message - inform the caller of the error and let them handle it
                if (serverResponse.isError()) {
                    // Both failure overloads are called, first with the whole response and then
                    // with its domain, message and code, so a handler that overrides either one
                    // receives the error.
                    responseHandler.onFailure(serverResponse);
                    responseHandler.onFailure(serverResponse.getErrDomain(), serverResponse.getErrMsg(), serverResponse.getErrCode());
                } else {
                    //everything is peachy
                    responseHandler.onSuccess(serverResponse);
                }
            }
        };
    }

    /**
     * Check if the internet connection to the server is available, queries google to make sure that its up
     */
    public static void checkInternetConnection(@NonNull final Context context, @NonNull final BrinetiaCallback callback) {
        // Fast path: a connected active network is enough, so the callback runs on the caller's
        // thread and no probe is made.
        if (isConnectedToInternet(context)) {
            Analytics.INSTANCE.logEvent("INTERNET_CHECK_1_SUCCESS", context);
            callback.onSuccess();
            return;
        }

        // Otherwise the probes run in order on a new thread and the first success ends the check,
        // so callbacks from this path arrive off the caller's thread.
        new Thread(new Runnable() {

            public void run() {
                // One Bundle gathers exception messages and exit values from each failed step, so
                // the final failure event carries every step's outcome.
                final Bundle params = new Bundle();
                HttpURLConnection urlc = null;
                try {
                    URL url = new URL(System.getProperty("brinetia.checkUrl", GOOGLE_URL));
                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setRequestProperty("User-Agent", "Android");
                    urlc.setRequestProperty("Connection", "close");
                    // Both timeouts are 500 ms, so this probe gives up quickly on a slow or dead
                    // link.
                    urlc.setConnectTimeout(DNS_PING_TIMEOUT);
                    urlc.setReadTimeout(DNS_PING_TIMEOUT);
                    urlc.connect();
                    // Only a 200 counts as success; any other code falls through to the ping step
                    // without adding anything to params.
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //success connection is up and running
                        Analytics.INSTANCE.logEvent("INTERNET_CHECK_2_SUCCESS", context);
                        callback.onSuccess();
                        return;
                    }
                } catch (Exception e) {
                    params.putString("HTTP_EXCEPTION", e.getMessage());
                } finally {
                    // The connection is closed whether the probe passed, failed or threw; on
                    // success the return happens after this block runs.
                    if (urlc != null) {
                        urlc.disconnect();
                    }
                }

                Runtime runtime = Runtime.getRuntime();
                Process process = null;
                try {
                    // Runs the system ping binary with one packet. waitFor blocks this thread
                    // until the process exits and sets no timeout of its own.
                    process = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("brinetia.pingHost", GOOGLE_DNS_IP));
                    int exitValue = process.waitFor();
                    params.putInt("PROCESS_EXIT_VALUE", exitValue);

                    // An exit value of 0 means ping got a reply; any other value falls through to
                    // the last probe.
                    if (exitValue == 0) {
                        //success connection is up and running
                        Analytics.INSTANCE.logEvent("INTERNET_CHECK_3_SUCCESS", params, context);
                        callback.onSuccess();
                        return;
                    }
                } catch (Exception e) {
                    //ehh, now something is wrong so try differently
                    params.putString("PROCESS_EXCEPTION", e.getMessage());
                } finally {
                    if (process != null) {
                        // The process is destroyed whether ping succeeded, failed or threw.
                        process.destroy();
                    }
                }

                // SyncHttpClient runs the request on this thread and calls the handler before get
                // returns, so the result is reported before run ends; its settings are kept apart
                // from the shared client.
                AsyncHttpClient client = new SyncHttpClient();
                client.addHeader("user-agent", "Android");
                client.addHeader("Connection", "close");
                client.setConnectTimeout(DNS_PING_TIMEOUT);
                client.setTimeout(DNS_PING_TIMEOUT);
                client.setResponseTimeout(DNS_PING_TIMEOUT);
                client.get(System.getProperty("brinetia.checkUrl", GOOGLE_URL), new BrinetiaParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        //houston, we have a problem...
                        params.putInt("CLIENT_EXCEPTION", statusCode);
                        Analytics.INSTANCE.logEvent("INTERNET_CHECK_FAILURE", params, context);
                        // Only this last probe reports failure to the caller; the earlier steps
                        // never call onFailure and only fall through.
                        callback.onFailure(ErrorResponses.Companion.getNETWORK_NOT_CONNECTED_ERROR());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        //success connection is up and running
                        Analytics.INSTANCE.logEvent("INTERNET_CHECK_4_SUCCESS", params, context);
                        callback.onSuccess();
                    }

                });
            }
        }).start();
    }
    
    /**
     * Setup current app version in all HTTP calls
     */
    private void addVersion(@NonNull BrinetiaParams params) {
        // Every brinetia helper calls this before hashing, so each server request carries this
        // fixed v value next to its own fields.
        params.add("v", "5.17");
    }

    /**
     * Current offset of the default time zone from UTC, in milliseconds
     */
    public int getTimezoneOffset() {
        // Offset at the current instant, so daylight saving is included; for example UTC+2 gives
        // 7200000 and UTC-5 gives -18000000. Several requests send it as tz.
        return new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis());
    }

    /**
     * Enforce update check
     */
    public void forceUpdateCheck(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // No fields of its own: the server receives only the v field and what the hash step adds.
        brinetiaGet("version/android", context, new BrinetiaParams(), responseHandler);
    }

    /**
     * Fetches the games list
     */
    public void getGames(@NonNull final Context context, String str, boolean inBackground, @NonNull final BrinetiaHttpResponseHandler callback) {
        // Gathers device, user and install data, then waits for addDid before the PUT, so nothing
        // is sent until the advertising id lookup ends.
        BrinetiaParams params = new BrinetiaParams();
        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("pla", "ANDROID");
        // A tablet sends "2" and a phone "1", the same values as TABLET and PHONE.
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + 2 : "" + 1);
        params.add("device_gen", Build.MODEL);
        params.add("device_man", Build.MANUFACTURER);
        params.add("user_agent", User.getUserAgent(context));
        params.put("bid", User.getBid());
        // ins is passed through exactly as the caller gives it.
        params.add("ins", str);
        // ano is always an empty JSON array, sent as the text "[]".
        params.add("ano", new JSONArray().toString());
        params.put("tz", getTimezoneOffset());
        // The picked games are read into params and cleared at once, before the request is sent,
        // so each pick goes out with one fetch only, even if that fetch fails.
        params.put("fav_games", GamePickerManager.INSTANCE
                .getPickedGames()
                .toString());
        GamePickerManager.INSTANCE.clear();
        if (inBackground) {
            // bkgd is added only for background fetches; a foreground fetch leaves the field out
            // instead of sending 0.
            params.put("bkgd", 1);
        }
        final Context fcontext = context;
        final BrinetiaHttpResponseHandler fcallback = callback;
        addDid(params, context, new BrinetiaCallback(context) {
            @Override
            public void onSuccess(@NonNull BrinetiaParams params) {
                brinetiaPut("fetchgames", fcontext, params, fcallback);
            }
        });
    }

    public void getLoyaltyInstalls(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // Sends device fields only; unlike getGames there is no did, user agent, bid or tz.
        BrinetiaParams params = new BrinetiaParams();
        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("pla", "ANDROID");
        params.add("device_gen", Build.MODEL);
        params.add("device_man", Build.MANUFACTURER);
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + TABLET : "" + PHONE);

        brinetiaGet("loyaltyinstalls", context, params, responseHandler);
    }

    public void sendFeedback(@NonNull final Context context, String uid, int starRating, HashSet<String> likedItems, String remarks, String context_feedback, boolean customCta) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("uid", uid);
        // rating and submitted go out as text; for example a rating of 4 with customCta true
        // becomes "4" and "true".
        params.add("rating", starRating + "");
        params.add("submitted", customCta + "");
        // Null or empty remarks and trigger strings are left out rather than sent as blanks.
        if (remarks != null && !remarks.isEmpty()) {
            params.add("fdbk", remarks);
        }
        if (context_feedback != null && !context_feedback.isEmpty()) {
            params.add("trigger", context_feedback);
        }
        if (likedItems != null) {
            JSONArray array = null;
            try {
                // The liked items become a JSON array string such as ["graphics","sound"], in the
                // set's iteration order; if the conversion throws, reasons is left out and the
                // request is still sent.
                array = new JSONArray(likedItems.toArray());
                params.add("reasons", array.toString());
            } catch (JSONException e) {
                //reasons are left out when they cannot be converted
            }
        }
        // The empty handler ignores both outcomes, and the method returns nothing, so callers
        // learn nothing about the result.
        brinetiaPost("feedback", context, params, new BrinetiaHttpResponseHandler() {
            //respond to success is not needed
            //respond to failure is not needed
        });
    }

    public void sendGameLaunched(@NonNull final Context context, final String pid, @NonNull final BrinetiaHttpResponseHandler callback) {
        // Reports a launch with time fixed at 1, alongside the same tz, bid and plug fields that
        // sendGameTimes sends.
        int timezoneOffset = getTimezoneOffset();
        // plug carries the int returned by SecurityUtils.checkConnected unchanged.
        int securityHack = SecurityUtils.checkConnected(context);
        BrinetiaParams params = new BrinetiaParams();
        params.put("tz", timezoneOffset);
        params.put("time", 1);
        params.add("pid", pid);
        params.put("bid", User.getBid());
        params.put("plug", securityHack);
        brinetiaPost("badges/game/launch", context, params, callback);
    }

    public void sendGameTimes(@NonNull final Context context, final PlayTime playInfo, String campId, boolean firstTime, @NonNull final BrinetiaHttpResponseHandler callback) {
        // Zero or negative play time sends nothing and never calls the callback, so callers must
        // not wait for a reply in that case.
        if (playInfo.getTime() <= 0) {
            return;
        }

        int timezoneOffset = getTimezoneOffset();
        int securityHack = SecurityUtils.checkConnected(context);
        BrinetiaParams params = new BrinetiaParams();
        params.put("tz", timezoneOffset);
        params.put("time", playInfo.getTime());
        params.add("pid", playInfo.getPid());
        params.put("bid", User.getBid());
        params.put("plug", securityHack);

        // ft is sent only on the first report; later reports leave it out instead of sending 0.
        if (firstTime) {
            params.put("ft", 1);
        }

        // campId must not be null, since isEmpty is called on it; an empty id leaves camp_id out.
        if (!campId.isEmpty()) {
            params.put("camp_id", campId);
        }

        brinetiaPost("install/addtime", context, params, callback);
    }

    public void profileStats(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Only tz is sent, next to the v and hash fields.
        params.put("tz", getTimezoneOffset());
        brinetiaGet("user/profile", context, params, responseHandler);
    }

    public void profileInfo(@NonNull final Context context, @NonNull final String av, @NonNull final String bd, @NonNull final int gn, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("av", av);
        params.add("bd", bd);
        // gn is sent one lower than given, for example 2 goes out as "1"; the signup methods and
        // the longer overload shift it the same way.
        params.add("gn", (gn - 1) + "");
        brinetiaPut("user/profile", context, params, callback);
    }

    public void profileInfo(@NonNull final Context context, @Nullable final String un, @NonNull final String av, @NonNull final String bd, @NonNull final int gn, final boolean pc, final boolean uc, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // uname is sent only when non-empty, so this overload can update the profile without a
        // username; pc and uc then go out as "true" or "false".
        if(un != null && !un.isEmpty()) {
            params.add("uname", un);
        }
        params.add("av", av);
        params.add("bd", bd);
        params.add("gn", (gn - 1) + "");
        params.add("pc", pc + "");
        params.add("uc", uc + "");
        brinetiaPut("user/profile", context, params, callback);
    }

    /**
     * Requests a full tracking link; a response that is not JSON is passed on as success
     */
    public void impress(String url, final BrinetiaCallback callback) {
        // In this library the text overload also runs when a failed request returns a non-JSON
        // body, so such a failure reaches the callback as a success carrying that text.
        getFull(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                callback.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // A JSON error body is forwarded as text with the impression-fail domain and code;
                // a null body becomes "N/A".
                String errString = errorResponse == null ? "N/A" : errorResponse.toString();
                ErrorResponses impressionError = ErrorResponses.Companion.getIMPRESSION_FAIL_ERROR();
                callback.onFailure(impressionError.getDomain(), errString, impressionError.getCode());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.onSuccess(response);
            }
        });
    }

    public void putCompatibility(@NonNull final Context context, String result, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // result is sent as the caller's string, next to bid.
        params.put("bid", User.getBid());
        params.put("result", result);
        brinetiaPut("compatibility", context, params, responseHandler);
    }


    public void getCompatibility(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // root carries the FraudUtils.isRooted result and is sent with the network and SIM country
        // codes from Geolocation.
        params.put("root", FraudUtils.isRooted(context));
        params.put("bid", User.getBid());
        params.put("ncountry", Geolocation.INSTANCE.getNetworkCountry(context));
        params.put("scountry", Geolocation.INSTANCE.getSimCountry(context));
        brinetiaGet("compatibility", context, params, responseHandler);
    }

    public void incrementSafetyNet(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // No fields of its own; the PUT carries only the v field and what the hash step adds.
        brinetiaPut("compatibility/quota", context, params, responseHandler);
    }

    public void incrementGameDetailsView(@NonNull final Context context, String oid, @Nullable String pid, String nid, String type) {
        Bundle params = new Bundle();
        // Both the analytics event and the POST need oid, nid and type; only pid may be missing,
        // and it is then replaced by "pid_missing".
        if (oid != null && nid != null && type != null) {
            if(pid == null) {
                pid = "pid_missing";
            }
            params.putString("oid", oid);
            params.putString("nid", nid);
            params.putString("pid", pid);
            params.putString("type", type);
            Analytics.INSTANCE.logEvent("Details", params, context);

            BrinetiaParams networkParams = new BrinetiaParams();
            networkParams.add("oid", oid);
            networkParams.add("nid", nid);
            networkParams.add("pid", pid);
            networkParams.add("type", type);
            // Fire-and-forget POST: the empty handler ignores the reply.
            brinetiaPost("details", context, networkParams, new BrinetiaHttpResponseHandler() {
                //not interested in the server's response
            });
        } else {
            // When a required id is missing, only an analytics event marked "logging_fail" is sent
            // and no request goes to the server.
            params.putString("oid", "logging_fail");
            Analytics.INSTANCE.logEvent("Details", params, context);
        }
    }

    public void deleteGameRoom(@NonNull final Context context, GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Like the other room methods, a room is addressed by pid together with cid, here taken
        // from the room id.
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        brinetiaPost("gameroom/delete", context, params, responseHandler);
    }

    public void getGameRoomMembers(@NonNull final Context context, String pid, String roomId, long gsi, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", pid);
        params.put("cid", roomId);
        // gsi is sent under the key ts, next to pid and the room id as cid.
        params.put("ts", gsi);
        brinetiaGet("gameroom/members", context, params, responseHandler);
    }

    public void fetchRoomRequests(@NonNull final Context context, String roomId, String pid, long gsi, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("cid", roomId);
        params.put("pid", pid);
        // Same fields as getGameRoomMembers, sent to the request list route.
        params.put("ts", gsi);
        brinetiaGet("gameroom/request/fetch", context, params, responseHandler);
    }

    public void approveChatRequest(@NonNull final Context context, String cid, String ruid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The chat request is identified by the conversation cid and the requester's ruid.
        params.put("cid", cid);
        params.put("ruid", ruid);
        brinetiaPost("conversation/request/approve", context, params, responseHandler);
    }

    public void declineChatRequest(@NonNull final Context context, String cid, String ruid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("cid", cid);
        params.put("ruid", ruid);
        brinetiaPost("conversation/request/deny", context, params, responseHandler);
    }

    public void confirmJoinRequest(@NonNull final Context context, RequesterRoomUser requesterRoomUser, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", pid);
        // cid comes from the RequesterRoomUser, its uid goes out as puid, and pid comes from the
        // caller.
        params.put("cid", requesterRoomUser.getCid());
        params.put("puid", requesterRoomUser.uid);
        brinetiaPost("gameroom/request/approve", context, params, responseHandler);
    }

    public void declineJoinRequest(@NonNull final Context context, RequesterRoomUser requesterRoomUser, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", pid);
        params.put("cid", requesterRoomUser.getCid());
        params.put("puid", requesterRoomUser.uid);
        brinetiaPost("gameroom/request/decline", context, params, responseHandler);
    }

    public void confirmAllJoinRequests(@NonNull final Context context, String roomId, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Approves every pending request of the room with one POST, given only pid and cid.
        params.put("pid", pid);
        params.put("cid", roomId);
        brinetiaPost("gameroom/request/approveall", context, params, responseHandler);
    }

    public void kickOutGameRoom(@NonNull final Context context, GameRoom gameRoom, String requesterId, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        // The member to remove is sent as puid next to the room's pid and cid.
        params.put("puid", requesterId);
        brinetiaPost("gameroom/kickout", context, params, responseHandler);
    }

    public void reportGameRoom(@NonNull final Context context, String puid, String pid, String cid, String reasons, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("puid", puid);
        params.add("pid", pid);
        params.add("cid", cid);
        // type is fixed at 4 here, while reportSocial takes type from its caller.
        params.put("type", 4);
        params.add("reasons", reasons);
        brinetiaPost("user/report/gameroom", context, params, responseHandler);
    }

    public void cancelRequest(@NonNull final Context context, GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        brinetiaPost("gameroom/request/cancel", context, params, responseHandler);
    }

    public void updateGameRoom(@NonNull final Context context, GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        brinetiaGet("gameroom/details", context, params, responseHandler);
    }

    public void fetchGameRooms(@NonNull final Context context, String pid, long gsi, int limit, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", pid);
        // The keys do not match the argument names: limit goes out as start_trend and gsi as
        // start_join.
        params.put("start_trend", limit);
        params.put("start_join", gsi);
        brinetiaGet("gameroom/fetchrooms", context, params, responseHandler);
    }

    public void fetchActiveRooms(@NonNull final Context context, long gsi, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // gsi is sent as start_rooms, with no pid.
        params.put("start_rooms", gsi);
        brinetiaGet("gameroom/feed", context, params, responseHandler);
    }

    public void searchGameRooms(@NonNull final Context context, String query, String pid, int gsi, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("query", query);
        params.add("pid", pid);
        // gsi is sent as start, next to the query and pid as text.
        params.put("start", gsi);
        brinetiaGet("gameroom/search", context, params, responseHandler);
    }

    public void editGameRoom(@NonNull final Context context, GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        // Sends all display fields together, whether or not each changed, but no privacy;
        // createGameRoom adds privacy and sends no cid.
        params.put("title", gameRoom.getTitle());
        params.put("emoji", gameRoom.getEmoji());
        params.put("color", gameRoom.getColor());
        params.put("short_desc", gameRoom.getShortDescription());
        params.put("long_desc", gameRoom.getLongDescription());
        brinetiaPost("gameroom/edit", context, params, responseHandler);
    }

    public void createGameRoom(@NonNull final Context context, final GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("title", gameRoom.getTitle());
        params.put("emoji", gameRoom.getEmoji());
        params.put("color", gameRoom.getColor());
        params.put("short_desc", gameRoom.getShortDescription());
        params.put("long_desc", gameRoom.getLongDescription());
        // Only creation sends privacy; editGameRoom leaves it out.
        params.put("privacy", gameRoom.getPrivacy());
        brinetiaPost("gameroom/create", context, params, responseHandler);
    }

    public void joinGameRoom(@NonNull final Context context, GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        brinetiaPost("gameroom/join", context, params, responseHandler);
    }

    public void leaveGameRoom(@NonNull final Context context, GameRoom gameRoom, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        brinetiaPost("gameroom/leave", context, params, responseHandler);
    }

    public void getGameRoomSuggestions(@NonNull final Context context, String query, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("query", query);
        params.add("pid", pid);
        brinetiaGet("gameroom/suggest", context, params, responseHandler);
    }

    public void pingGameRooms(@NonNull final Context context, String pid) {
        BrinetiaParams params = new BrinetiaParams();
        // pid must not be null; an empty pid is left out, so the ping goes with no pid field, and
        // the reply is ignored.
        if (!pid.isEmpty()) {
            params.add("pid", pid);
        }
        brinetiaPost("gameroom/ping", context, params, new BrinetiaHttpResponseHandler() {
            //not interested in the server's response
        });
    }

    public void pingGameChat(@NonNull final Context context, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("pid", pid);
        // Unlike pingGameRooms, pid is always sent and the caller gets the reply.
        brinetiaPost("chat/game/ping", context, params, responseHandler);
    }

    public void conversationPing(@NonNull final Context context, String cid) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("cid", cid);
        // A bare BrinetiaHttpResponseHandler is passed, so the reply is ignored.
        brinetiaPost("conversation/ping", context, params, new BrinetiaHttpResponseHandler());
    }

    public void fetchUserBadges(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("tz", getTimezoneOffset());
        brinetiaGet("badges/userBadges", context, params, responseHandler);
    }

    public void restoreDailyPlay(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        brinetiaPost("badges/restoredailyplay", context, params, responseHandler);
    }

    public void redeemBadge(@NonNull final Context context, String pgbd, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The argument pgbd is sent under the key pbgid.
        params.add("pbgid", pgbd);
        brinetiaPost("badges/redeem", context, params, responseHandler);
    }

    public void fetchBadgeCounts(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        brinetiaPost("badges/user/recount", context, params, responseHandler);
    }

    public void fetchLoyaltyStatus(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        brinetiaGet("loyaltystatus", context, params, responseHandler);
    }

    public void fetchBadgeInstalls(@NonNull final Context context, String startKeyStr, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        String url = "badges/badgeinstalls";
        BrinetiaParams params = new BrinetiaParams();
        // startKey is sent only when the string differs from "", so a null argument also reaches
        // put.
        if (!("").equals(startKeyStr)) {
            params.put("startKey", startKeyStr);
        }
        brinetiaGet(url, context, params, responseHandler);
    }

    public void getGameBadges(@NonNull final Context context, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("pid", pid);
        brinetiaGet("badges/game", context, params, responseHandler);
    }

    public void updateEventBadges(@NonNull final Context context, String pid, String eventType, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("pid", pid);
        params.add("eventType", eventType);
        brinetiaPost("badges/update/event", context, params, responseHandler);
    }

    public void getLoyaltyUnits(@NonNull final Context context, String pid, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", pid);
        // An sk of 0 leaves start out, so the request then carries no start.
        if (sk != 0) {
            params.put("start", sk);
        }
        brinetiaGet("loyaltyunits", context, params, responseHandler);
    }

    public void getGlobalLoyaltyUnits(@NonNull final Context context, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Same rule as getLoyaltyUnits: 0 means no start, and no pid is sent for the all-games
        // route.
        if (sk != 0) {
            params.put("start", sk);
        }
        brinetiaGet("loyaltyunits/allgames", context, params, responseHandler);
    }

    public void searchUsers(@NonNull final Context context, String query, int limit, int skip, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("query", query);
        // limit and skip go out as text; for example 20 and 40 become userSize=20 and
        // userStartIndex=40.
        params.add("userSize", limit + "");
        params.add("userStartIndex", skip + "");
        brinetiaGet("search/users", context, params, responseHandler);
    }

    public void getUnitLedger(@NonNull final Context context, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Unlike the loyalty unit methods, start is sent even when sk is 0.
        params.put("start", sk);
        brinetiaGet("ledger", context, params, responseHandler);
    }

    public void updateProfile(@NonNull final Context context, @Nullable String email, @Nullable String username, @Nullable String description, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Each of email, uname and desc is sent only when non-null and non-empty, so only the
        // given fields go out.
        if (email != null && !email.isEmpty()) {
            params.add("email", email);
        }

        if (username != null && !username.isEmpty()) {
            params.add("uname", username);
        }

        if (description != null && !description.isEmpty()) {
            params.add("desc", description);
        }

        // rtok is always added from ReclaimerTokenManager, whatever else changes.
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        brinetiaPut("user/profile/update", context, params, responseHandler);
    }

    public void getSignUpFeatures(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");
        // A 2000 ms timeout with no retries, so a slow server fails this call after a single
        // attempt.
        brinetiaCustomGet("signup/features", context, params, 2000, 0, responseHandler);
    }

    public void getContests(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // bid is the only field besides v and the hash.
        params.put("bid", User.getBid());
        brinetiaGet("contests/current", context, params, responseHandler);
    }

    public void getContestParticipants(@NonNull final Context context, String uuid, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("contest_id", uuid);
        // sk is sent as ts, next to the contest id.
        params.put("ts", sk);
        brinetiaGet("contests/participants", context, params, responseHandler);
    }

    public void payContest(@NonNull final Context context, String uuid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("contest_id", uuid);
        brinetiaPost("contests/pay", context, params, responseHandler);
    }

    public void setWinnerSeen(@NonNull final Context context, Long ts, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The boxed Long is put as given.
        params.put("ts", ts);
        brinetiaPost("contests/winnerseen", context, params, responseHandler);
    }

    public void joinContest(@NonNull final Context context, String uuid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("contest_id", uuid);
        brinetiaPost("contests/join", context, params, responseHandler);
    }

    public void checkGeo(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // login is always the text "true".
        params.add("login", "true");
        brinetiaGet("geo", context, params, responseHandler);
    }

    public void joinNewsletter(@NonNull final Context context, @NonNull String email, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // An empty email is left out, but the PUT is still sent.
        if (!email.isEmpty()) {
            params.put("email", email);
        }
        brinetiaPut("validate/newsletter", context, params, responseHandler);
    }

    public void validate(@NonNull final Context context, @NonNull String token, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The token is sent as given, over GET; validateNewsletter uses the validate/newsletter
        // route instead.
        params.add("token", token);
        brinetiaGet("validate", context, params, responseHandler);
    }

    public void resendValidationEmail(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // No fields of its own, only v and the hash.
        brinetiaPut("validate/resend", context, params, responseHandler);
    }

    public void changeValidationEmail(@NonNull final Context context, @NonNull String email, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The new address is sent with a PUT to the update route.
        params.add("email", email);
        brinetiaPut("validate/update", context, params, responseHandler);
    }

    public void getOnlineStatus(@NonNull final Context context, @NonNull String puid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // puid is the only field besides v and the hash.
        params.put("puid", puid);
        brinetiaGet("user/status", context, params, responseHandler);
    }

    public void getChatEndpooint(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        brinetiaGet("endpoint/chat", context, params, responseHandler);
    }

    public void getChatFeed(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // end is the current time in epoch milliseconds, taken when the request is built.
        params.put("end", System.currentTimeMillis());
        brinetiaGet("conversation/feed", context, params, responseHandler);
    }

    public void sendChatRequest(@NonNull final Context context, @NonNull String toUid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The target user is sent as to_uid.
        params.add("to_uid", toUid);
        brinetiaPost("conversation/request", context, params, responseHandler);
    }

    public void signupAsGuest(@NonNull final Context context, @NonNull final User userToCreate, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // A missing AppsFlyer id is only logged as NO_AFID; signup still goes ahead, and afid is
        // added exactly as returned.
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }

        BrinetiaParams params = new BrinetiaParams();
        // This version field is a fixed string, separate from the v field that addVersion adds
        // later.
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("afid", appsFlyerUID);
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");

        // A uid stored under the localUid preference is sent when present; with none stored the
        // field is left out.
        String tmpUid = PrefUtils.getFromPrefs("localUid", null);
        if (tmpUid != null) {
            params.add("uid", tmpUid);
        }

        params.add("uname", userToCreate.username);
        // The birthday is sent through its toString, and gender is lowered by one, as in
        // profileInfo.
        params.add("bd", userToCreate.bday.toString());
        params.add("gn", (userToCreate.gender - 1) + "");
        params.add("pc", userToCreate.parentalConsent + "");
        params.add("uc", userToCreate.consentToTerms + "");
        params.add("guest", "true");
        // Referral fields from AttributionHolder are added before the POST, so they go through the
        // hash step with the rest.
        AttributionHolder.addReferralParams(params);
        brinetiaPost("signup/guest", context, params, responseHandler);
    }

    public void signupWithUsername(@NonNull final Context context, @NonNull final String username, @NonNull final String password, @NonNull String email, @Nullable final String av, @NonNull final String bd, @NonNull final int gn, final boolean pc, final boolean uc, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }

        BrinetiaParams params = new BrinetiaParams();
        params.add("uname", username);
        params.add("pwd", password);
        params.add("email", email);
        // av is @Nullable and is added as given.
        params.add("av", av);
        params.add("bd", bd);
        params.add("gn", (gn - 1) + "");
        params.add("pc", pc + "");
        params.add("uc", uc + "");
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("afid", appsFlyerUID);
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");
        AttributionHolder.addReferralParams(params);
        // Unlike the guest signup, there is no localUid lookup here, and the password goes out as
        // pwd.
        brinetiaPost("signup", context, params, responseHandler);
    }

    public void getPurchases(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // No fields of its own, only v and the hash.
        brinetiaGet("purchases", context, params, responseHandler);
    }

    public void getRewards(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        brinetiaGet("rewards", context, params, responseHandler);
    }

    public void updateLoyaltyFramesStatus(@NonNull final Context context, boolean status, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // status goes out as "true" or "false".
        params.add("hideLoyaltyFrames", status + "");
        brinetiaPost("user/hideloyaltyframe", context, params, responseHandler);
    }

    public void getFollowers(@NonNull final Context context, String puid, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("puid", puid);
        // sk is sent as ts for the follower list of puid.
        params.put("ts", sk);
        brinetiaGet("followers", context, params, responseHandler);
    }

    public void getFollowing(@NonNull final Context context, String puid, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("puid", puid);
        // Same fields as getFollowers, sent to the following route.
        params.put("ts", sk);
        brinetiaGet("following", context, params, responseHandler);
    }

    public void getConversations(@NonNull final Context context, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // sk is sent as end.
        params.put("end", sk);
        brinetiaGet("conversation/recent", context, params, responseHandler);
    }

    public void updateAnon(@NonNull final Context context, boolean anon, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // anon goes out as "true" or "false".
        params.add("anon", anon + "");
        brinetiaPost("user/anon", context, params, responseHandler);
    }

    public void trackImpressions(@NonNull final Context context, @NonNull final BrinetiaParams params) {
        // The caller's params are used as they are and changed in place by brinetiaPost, which
        // adds v and hashes them; the reply is ignored.
        brinetiaPost("impressions", context, params, new BrinetiaHttpResponseHandler() {
        });
    }

    public void getLeaderboard(@NonNull final Context context, String pid, boolean normalLeaderboard, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        String route;
        // false picks the user-wide route and sends no pid; true picks the per-install route and
        // adds pid.
        if (!normalLeaderboard) {
            route = "user/leaderboard";
        } else {
            route = "install/leaderboard";
            params.add("pid", pid);
        }
        brinetiaGet(route, context, params, responseHandler);
    }

    public void getLeaderboardProfile(@NonNull final Context context, String puid, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("puid", puid);
        // sk is sent as ts next to puid.
        params.put("ts", sk);
        brinetiaGet("user/profile/public", context, params, responseHandler);
    }

    public void removeFollower(@NonNull final Context context, String fuid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // The local conversation is removed before the request, so it is gone even if the PUT
        // fails.
        ChatFeedManager.INSTANCE.removeConversation(fuid);
        BrinetiaParams params = new BrinetiaParams();
        params.add("fuid", fuid);
        brinetiaPut("user/removefollower", context, params, responseHandler);
    }

    public void privacy(@NonNull final Context context, String privacy, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // privacy is sent as the caller's string.
        params.put("privacy", privacy);
        brinetiaPut("privacy", context, params, responseHandler);
    }

    public void getSingleGame(@NonNull final Context context, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("pid", pid);
        // A single install is fetched with a PUT, not a GET.
        brinetiaPut("install/oneinstall", context, params, responseHandler);
    }

    public void appsflyerAttribution(BrinetiaParams params, @NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        // The caller's params object is changed in place: bid here, then the version and hash
        // steps inside brinetiaPost.
        params.put("bid", User.getBid());
        brinetiaPost("attribution/appsflyer", context, params, responseHandler);
    }

    public void redeemSocialBonus(@NonNull final Context context, @NonNull String social, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The social name is sent as given.
        params.put("social", social);
        brinetiaPut("bonus/social", context, params, responseHandler);
    }

    public void addFollower(@NonNull final Context context, String fuid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The user to follow is sent as fuid.
        params.add("fuid", fuid);
        brinetiaPut("user/addfollower", context, params, responseHandler);
    }

    public void checkUsernameAvailability(@NonNull final Context context, @Nullable String username, @Nullable String email, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // Both fields are @Nullable and added as given, so a caller can check one of them alone.
        params.add("uname", username);
        params.add("email", email);
        brinetiaGet("checkavailability", context, params, responseHandler);
    }

    public void getUserSuggestions(@NonNull final Context context, String query, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("query", query);
        params.add("suggestType", "user");
        brinetiaGet("suggest", context, params, responseHandler);
    }

    public void getUsersReacted(@NonNull final Context context, Long messageTs, String puid, String emoji, String cid, String startKey, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // messageTs, puid and emoji are always sent; cid and startKey only when non-null and
        // non-empty.
        params.put("messageTs", messageTs);
        params.put("puid", puid);
        params.put("emoji", emoji);
        if (cid != null && !cid.isEmpty()) {
            params.put("cid", cid);
        }
        if (startKey != null && !startKey.isEmpty()) {
            params.put("startKey", startKey);
        }
        brinetiaGet("chat/reactions", context, params, responseHandler);
    }

    public void redeemPromo(@NonNull final Context context, String code, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The code is sent as given.
        params.add("code", code);
        brinetiaPost("promo", context, params, responseHandler);
    }

    public void getGxpHistory(@NonNull final Context context, String pid, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // pid is the only field besides v and the hash.
        params.put("pid", pid);
        brinetiaGet("gxphistory", context, params, responseHandler);
    }

    public void getMoreInstalls(@NonNull final Context context, JSONObject lastKeyObj, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("pla", "ANDROID");
        params.add("device_gen", Build.MODEL);
        params.add("device_man", Build.MANUFACTURER);
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + TABLET : "" + PHONE);
        // lastKey is added only when given, and the JSONObject is put as is.
        if (lastKeyObj != null) {
            params.put("lastKey", lastKeyObj);
        }
        brinetiaGet("fetchgames/moreinstalls", context, params, responseHandler);
    }

    public void orderReward(final @NonNull Context context, final Reward reward, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        final String card = "card";
        final String custom = "custom";
        final String avatar = "avatar";
        final String gems = "gems";

        // The route is chosen as follows: a CustomReward goes to order/gems or order/custom by
        // getUsesGems; otherwise an avatar reward goes to order/avatar with av=1, and any other
        // reward goes to order/card.
        String route = card;
        BrinetiaParams params = new BrinetiaParams();
        params.add("brand", reward.getBrand());
        params.add("sku", reward.getSku());
        params.put("bid", User.getBid());

        if (reward instanceof CustomReward) {
            if (reward.getUsesGems()) {
                route = gems;
            } else {
                route = custom;
            }
        } else if (reward.isAvatar()) {
            params.put("av", 1);
            route = avatar;
        }

        brinetiaPost("order/" + route, context, params, responseHandler);
    }

    public void getChatRequests(@NonNull final Context context, long sk, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // sk is sent as end.
        params.put("end", sk);
        brinetiaGet("conversation/recent/request", context, params, responseHandler);
    }

    /**
     * Fetches chat history; type 1 is game chat, 2 is a conversation and 3 is a game room
     */
    public void getMessages(@NonNull final Context context, int start, String pid, long startTs, int type, String puid, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        String route;
        // room is set for every type; the other fields depend on type.
        params.put("room", pid);
        if (type == 1) {
            // Game chat pages by the int start and adds puid as uid.
            params.put("start", start);
            params.put("uid", puid);
            route = "chat/history";
        } else if (type == 2) {
            // Conversations page by the timestamp startTs instead of the int start.
            params.put("start", startTs);
            route = "conversation/history";
        } else if (type == 3) {
            params.put("start", start);
            // Game rooms send pid a second time, as cid.
            params.put("cid", pid);
            route = "gameroom/history";
        } else {
            // Any other type returns without sending a request or calling the callback.
            return;
        }
        brinetiaGet(route, context, params, callback);
    }

    public void getAutoClickerInfo(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // No fields of its own; GET and POST share the user/cs route.
        brinetiaGet("user/cs", context, params, responseHandler);
    }

    public void addAutoClicker(@NonNull final Context context, String autoClicker, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The value is sent under the key ac.
        params.add("ac", autoClicker);
        brinetiaPost("user/cs", context, params, responseHandler);
    }

    public void deleteGameChatMessage(@NonNull final Context context, ChatMessage chatMessage, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // The message is identified by its author uid, cid, unix time and text together.
        params.put("puid", chatMessage.getUid());
        params.put("cid", chatMessage.getCid());
        params.put("ts", chatMessage.getUnix());
        params.put("msg", chatMessage.getMessage());
        brinetiaPost("chat/game/deletemessage", context, params, responseHandler);
    }

    public void click(@NonNull final Context context, Game game, String listType,
                      @NonNull final BrinetiaHttpResponseHandler callback) {
        // A missing AppsFlyer id is only logged as NO_AFID; afid is still added as returned.
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }

        BrinetiaParams params = new BrinetiaParams();
        final Game fgame = game;
        params.add("pid", game.packageNumber);
        params.add("oid", game.offerId);
        params.add("nid", game.networkId);
        params.put("na", fgame.isNewArrival);
        params.put("bid", User.getBid());

        // Position fields come from the list named listType when it exists. Otherwise a SearchGame
        // supplies its search position, search type and query, and any other game sends no
        // position fields.
        GameList list = GameListManager.INSTANCE.getListById(listType);
        if (list != null) {
            params.put("l_pos", list.getListPosition());
            params.put("g_pos", list.getGamePosition(fgame));
            params.put("l_type", list.getType());
            params.put("l_title", list.getTitle());
        } else {
            if (fgame instanceof SearchGame) {
                SearchGame searchGame = (SearchGame) fgame;
                params.put("g_pos", searchGame.getSearchPosition());
                params.put("l_type", searchGame.getSearchQuery().getSearchType());
                params.put("l_title", searchGame.getSearchQuery().getQuery());
            }
        }

        //flag clicks on the pinned game
        if (GameManager.getInstance().getPinnedGame() != null &&
                GameManager.getInstance().getPinnedGame().packageNumber.equals(fgame.packageNumber)) {
            // pinned is set only when the pinned game's packageNumber equals this game's; it is
            // never sent as false.
            params.put("pinned", true);
        }

        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + TABLET : "" + PHONE);
        params.add("device_man", Build.MANUFACTURER);
        params.add("afid", appsFlyerUID);
        // trk and imp_trk carry the game's app URL and impression URL as given.
        params.add("trk", fgame.appURL);
        params.add("imp_trk", fgame.impressionUrl);

        // The did lookup comes last, and the route is chosen inside its callback, so no click is
        // sent before it ends.
        addDid(params, context, new BrinetiaCallback(context) {
            @Override
            public void onSuccess(@NonNull BrinetiaParams params) {
                //discover games use their own click route
                if (!fgame.isDiscover && !fgame.isSecretDiscover) {
                    brinetiaPost("click", context, params, callback);
                } else {
                    brinetiaPost("dwclick", context, params, callback);
                }
            }
        });
    }

    public void getRecommendedGame(@NonNull final Context context, String ins, @NonNull BrinetiaHttpResponseHandler callback) {
        // Same device fields as getGames, but sent by POST and without did, tz, ano or picked
        // games.
        BrinetiaParams params = new BrinetiaParams();
        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("pla", "ANDROID");
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + TABLET : "" + PHONE);
        params.add("device_gen", Build.MODEL);
        params.add("device_man", Build.MANUFACTURER);
        params.add("user_agent", User.getUserAgent(context));
        params.put("bid", User.getBid());
        params.add("ins", ins);
        brinetiaPost("recommendedgame", context, params, callback);
    }

    public void clickFail(@NonNull final Context context, Game game, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // Identifies the failed click by the same pid, oid and nid that click sends.
        params.add("pid", game.packageNumber);
        params.add("oid", game.offerId);
        params.add("nid", game.networkId);
        brinetiaPut("clickfail", context, params, callback);
    }

    public void updateRootResult(@NonNull final Context context, int result, @NonNull final BrinetiaHttpResponseHandler responseHandler) {
        BrinetiaParams params = new BrinetiaParams();
        // bid and the int result are sent with a PUT to the mars route.
        params.put("bid", User.getBid());
        params.put("result", result);
        brinetiaPut("mars", context, params, responseHandler);
    }

    // region apps

    public void batchAdd(@NonNull final Context context, String pkgNamesStr, long lastUpdateMs, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // apps carries the caller's package list string as given.
        params.add("apps", pkgNamesStr);
        params.put("bid", User.getBid());
        if (lastUpdateMs != 0) {
            params.put("mt", lastUpdateMs); //if a start ts is supplied append to the params
        }
        brinetiaPut("user/apps/batchadd", context, params, callback);
    }

    // endregion

    // region authentication

    public void loginWithUsername(@NonNull final Context context, @NonNull final String username, @NonNull final String password, @NonNull final BrinetiaHttpResponseHandler callback) {
        // This form sends no captcha field.
        loginWithUsername(context, username, password, null, callback);
    }

    public void loginWithUsername(@NonNull final Context context, @NonNull final String username, @NonNull final String password, @Nullable final String captchaKey, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("uname", username);
        params.add("pwd", password);
        // cap is added only when a captcha key is given.
        if(captchaKey != null) {
            params.add("cap", captchaKey);
        }
        AttributionHolder.addReferralParams(params);
        brinetiaPost("login", context, params, callback);
    }

    public void loginWithFacebook(@NonNull final Context context, @NonNull final String fbToken, @NonNull final BrinetiaHttpResponseHandler callback) {
        // As in the signup methods, a missing AppsFlyer id is logged and the login continues.
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }
        BrinetiaParams params = new BrinetiaParams();
        params.add("token", fbToken);
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("afid", appsFlyerUID);
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");
        AttributionHolder.addReferralParams(params);
        brinetiaPost("login/facebook", context, params, callback);
    }

    public void loginWithGoogle(@NonNull final Context context, @NonNull final String gToken, @NonNull final BrinetiaHttpResponseHandler callback) {
        // Same fields as loginWithFacebook, sent to the Google route.
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }
        BrinetiaParams params = new BrinetiaParams();
        params.add("token", gToken);
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("afid", appsFlyerUID);
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");
        AttributionHolder.addReferralParams(params);
        brinetiaPost("login/google", context, params, callback);
    }

    public void getCaptchaRequirement(@NonNull final Context context, @NonNull final String username, @NonNull final String password, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // Same uname and pwd as a login, sent to login/verify, with no referral fields.
        params.add("uname", username);
        params.add("pwd", password);
        brinetiaPost("login/verify", context, params, callback);
    }

    public void logout(@NonNull final Context context, @NonNull final BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // No fields of its own, only v and the hash.
        brinetiaGet("logout", context, params, callback);
    }

    public void reportSocial(@NonNull Context context, String socialTargetUid, String channelId, int socialType, String reasons, @NonNull String message, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("puid", socialTargetUid);
        params.add("cid", channelId);
        params.add("reasons", reasons);
        params.put("type", socialType);
        // message must not be null; an empty one is left out.
        if (!message.isEmpty()) {
            params.add("message", message);
        }
        brinetiaPost("user/report/social", context, params, callback);
    }

    public void setAttributionBranch(@NonNull Context context, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // Sends only the referral fields from AttributionHolder.
        AttributionHolder.addReferralParams(params);
        brinetiaPut("user/attribution", context, params, callback);
    }

    public void signupWithFacebook(@NonNull Context context, @NonNull String token, @NonNull User user, @NonNull BrinetiaHttpResponseHandler callback) {
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }
        // Same fields as signupAsGuest, except that the token replaces guest=true.
        BrinetiaParams params = new BrinetiaParams();
        params.add("token", token);
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("afid", appsFlyerUID);
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");
        String localUid = PrefUtils.getFromPrefs("localUid", null);
        if (localUid != null) {
            params.add("uid", localUid);
        }
        params.add("uname", user.username);
        params.add("bd", user.bday.toString());
        params.add("gn", (user.gender - 1) + "");
        params.add("pc", user.parentalConsent + "");
        params.add("uc", user.consentToTerms + "");
        AttributionHolder.addReferralParams(params);
        brinetiaPost("signup/facebook", context, params, callback);
    }

    public void signupWithGoogle(@NonNull Context context, @NonNull String token, @NonNull User user, @NonNull BrinetiaHttpResponseHandler callback) {
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }
        // Same fields as signupWithFacebook, sent to the Google signup route.
        BrinetiaParams params = new BrinetiaParams();
        params.add("token", token);
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("afid", appsFlyerUID);
        params.add("labt", AppManager.getUniqueLoginAbGroup() + "");
        String localUid = PrefUtils.getFromPrefs("localUid", null);
        if (localUid != null) {
            params.add("uid", localUid);
        }
        params.add("uname", user.username);
        params.add("bd", user.bday.toString());
        params.add("gn", (user.gender - 1) + "");
        params.add("pc", user.parentalConsent + "");
        params.add("uc", user.consentToTerms + "");
        AttributionHolder.addReferralParams(params);
        brinetiaPost("signup/google", context, params, callback);
    }

    public void validateNewsletter(@NonNull Context context, @NonNull String token, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // The token goes by GET to the same route that joinNewsletter writes to by PUT.
        params.add("token", token);
        brinetiaGet("validate/newsletter", context, params, callback);
    }

    public void convertGuest(@NonNull Context context, @NonNull String guestUid, @NonNull String guestToken, @NonNull User userToRegister, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // The guest uid becomes part of the route, for example "abc" gives signup/guest/abc, while
        // the new user's uid goes out as a text field; no afid or referral fields are sent.
        params.add("token", guestToken);
        params.add("version", "7325265");
        params.add("rtok", ReclaimerTokenManager.INSTANCE.getReclaimerToken());
        params.add("uid", userToRegister.uid + "");
        brinetiaPost("signup/guest/" + guestUid, context, params, callback);
    }

    public void linkGoogleAccount(@NonNull Context context, @NonNull String token, @NonNull String email, @NonNull String password, @NonNull BrinetiaHttpResponseHandler callback) {
        // This form sends no captcha field.
        linkGoogleAccount(context, token, email, password, null, callback);
    }

    public void linkGoogleAccount(@NonNull Context context, @NonNull String token, @NonNull String email, @NonNull String password, @Nullable String captcha, @NonNull BrinetiaHttpResponseHandler callback) {
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if(appsFlyerUID == null || appsFlyerUID.isEmpty()) {
            Analytics.INSTANCE.logEvent("NO_AFID", context);
        }
        BrinetiaParams params = new BrinetiaParams();
        params.add("token", token);
        params.add("email", email);
        params.add("pwd", password);
        // cap is added only when a captcha is given.
        if(captcha != null) {
            params.add("cap", captcha);
        }
        AttributionHolder.addReferralParams(params);
        brinetiaPost("login/google/link", context, params, callback);
    }
    // endregion

    // region perf manager


    public void checkDeviceProperties(@NonNull Context context, @NonNull String brand, @NonNull String src, @NonNull String dp, @NonNull List<String> sg, @NonNull String sp, @NonNull BrinetiaHttpResponseHandler callback) {
        // A random UUID is used as idtoken twice: first to request a server token from
        // analytics/id, then in the secure POST, so both requests carry the same id.
        final String fakeToken = UUID.randomUUID().toString();
        final Context ffcontext = context;
        final String fbrand = brand;
        final String fsrc = src;
        final String fdp = dp;
        final String fsp = sp;
        final BrinetiaHttpResponseHandler fcallback = callback;
        final List<String> fsg = sg;

        getSecureToken(context, fakeToken, new BrinetiaHttpResponseHandler() {
            @Override
            public void onSuccess(BrinetiaServerResponse serverResponse) {
                // Without an ntoken in the reply the method stops and the caller's callback is
                // never called. A failed token request also never reaches it, since this handler
                // overrides only onSuccess.
                String nToken = JSONParser.parseJSONString(serverResponse.getData(), "ntoken");
                if (nToken == null || nToken.length() == 0) {
                    return;
                }
                BrinetiaParams params = new BrinetiaParams();
                params.add("bid", User.getBid());
                params.add("idtoken", fakeToken);
                params.add("bp", fbrand);
                params.add("src", fsrc);
                params.add("dp", fdp);
                // sg is sent as a JSON array string, for example ["a","b"].
                params.put("sg", new JSONArray(fsg).toString());
                params.add("sp", fsp);
                // The server token is passed to brinetiaPostSecure as the hash token for this
                // request.
                brinetiaPostSecure(ffcontext, "analytics", nToken, params, fcallback);
            }
        });
    }

    private void getSecureToken(@NonNull Context context, @NonNull String token, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // Private first step of checkDeviceProperties; its callback receives the reply that holds
        // ntoken.
        params.add("idtoken", token);
        brinetiaGet("analytics/id", context, params, callback);
    }

    public void triggerCampaign(@NonNull Context context, String cid, String trig, String secret, String pid, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // Every field is set with put, and device_type is the int 2 or 1 rather than text.
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("pla", "ANDROID");
        params.put("device_type", context.getResources().getBoolean(R.bool.isTablet) ? 2 : 1);
        params.put("device_gen", Build.MODEL);
        params.put("device_man", Build.MANUFACTURER);

        params.put("user_agent", User.getUserAgent(context));

        params.put("bid", User.getBid());

        params.put("tz", getTimezoneOffset());

        params.put("camp_id", cid);

        // trig, secret and pid must not be null, since isEmpty is called on each; empty ones are
        // left out.
        if (!trig.isEmpty()) {
            params.put("trig", trig);
        }

        if (!secret.isEmpty()) {
            User user = UserManager.INSTANCE.localUser();
            if (user != null) {
                // The secret itself is never sent. Its value from SecurityUtils.encryptSha1 is
                // sent instead, for example cid c1, uid u9 and secret s give the input "c1&u9&s".
                // Without a local user no secret field is sent.
                String hex = SecurityUtils.encryptSha1(cid + "&" + user.uid + "&" + secret);
                params.put("secret", hex);
            }
        }

        if (!pid.isEmpty()) {
            params.put("pid", pid);
        }

        final Context fcontext = context;
        final BrinetiaHttpResponseHandler fcallback = callback;
        // As in getGames, the PUT is sent only from the addDid callback.
        addDid(params, context, new BrinetiaCallback(context) {
            @Override
            public void onSuccess(@NonNull BrinetiaParams params) {
                brinetiaPut("fcm/activatenoti", fcontext, params, fcallback);
            }
        });
    }

    public void blockUser(@NonNull Context context, String blockedUid, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // The local conversation and chat request are removed first, whatever the server answers.
        ChatFeedManager.INSTANCE.removeConversation(blockedUid);
        ChatFeedManager.INSTANCE.removeChatRequest(blockedUid);
        params.add("buid", blockedUid);
        brinetiaPost("user/block", context, params, callback);
    }

    public void unblockUser(@NonNull Context context, String blockedUid, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("buid", blockedUid);
        brinetiaPost("user/unblock", context, params, callback);
    }

    public void updateProfileFirebaseId(@NonNull Context context) {
        // With nothing saved, the default is returned, so any id the listener gets differs from it
        // and is sent.
        final String savedId = PrefUtils.getFromPrefs(FIREBASE_ID_KEY, "");

        FirebaseAnalytics.getInstance(context).getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(final String firebaseId) {
                //check for firebase id change
                if (firebaseId != null) {
                    // Only a changed id is sent. It is saved only after the server accepts it, so
                    // after a failed PUT the next call sends it again.
                    if (!firebaseId.equals(savedId)) {
                        BrinetiaParams params = new BrinetiaParams();
                        params.add("firebaseid", firebaseId);

                        brinetiaPut("user/profile/update", context, params, new BrinetiaHttpResponseHandler() {
                            @Override
                            public void onSuccess(BrinetiaServerResponse response) {
                                PrefUtils.saveToPrefs(FIREBASE_ID_KEY, firebaseId);
                            }
                        });
                    }
                }
            }
        });
    }

    public void setFCM(@NonNull Context context, @Nullable String fcm, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // fcm is @Nullable and is added as given.
        params.add("fcm", fcm);
        brinetiaPost("fcm", context, params, callback);
    }

    public void submitGodChat(@NonNull Context context, String cid, @NonNull BrinetiaHttpResponseHandler handler) {
        BrinetiaParams params = new BrinetiaParams();
        // cid is sent under the key gid.
        params.put("gid", cid);
        brinetiaPost("conversation/godchat", context, params, handler);
    }

    public void reportProfile(@NonNull Context context, String puid, String uname, String description, String selectedReasons, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        params.add("puid", puid);
        params.add("uname", uname);
        params.add("desc", description);
        params.add("reasons", selectedReasons);
        brinetiaPost("user/report/profile", context, params, callback);
    }

    public void requestToJoinRoom(@NonNull Context context, GameRoom gameRoom, String requestText, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        params.put("pid", gameRoom.getPid());
        params.put("cid", gameRoom.getRoomId());
        // The request text goes out as msg next to the room's pid and cid.
        params.put("msg", requestText);
        brinetiaPost("gameroom/request/join", context, params, callback);
    }

    public void suggestGames(@NonNull Context context, String suggestionText, @NonNull BrinetiaHttpResponseHandler callback) {
        BrinetiaParams params = new BrinetiaParams();
        // The text is sent as suggestionQuery.
        params.add("suggestionQuery", suggestionText);
        brinetiaGet("search/games/suggestions", context, params, callback);
    }

    public void searchGames(@NonNull Context context, SearchGameQuery query, @NonNull BrinetiaHttpResponseHandler callback) {
        // Builds device and query fields, then posts from inside addDid's callback, so the search
        // waits for the advertising id lookup.
        BrinetiaParams params = new BrinetiaParams();
        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("pla", "ANDROID");
        params.add("searchQuery", query.getQuery());
        // suggested is put as the query object returns it.
        params.put("suggested", query.getSuggested());
        params.add("device_gen", Build.MODEL);
        params.add("device_man", Build.MANUFACTURER);
        params.add("user_agent", User.getUserAgent(context));
        params.put("bid", User.getBid());
        params.put("tz", getTimezoneOffset());
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + TABLET : "" + PHONE);

        final Context fcontext = context;
        final BrinetiaHttpResponseHandler fcallback = callback;
        addDid(params, context, new BrinetiaCallback(context) {
            @Override
            public void onSuccess(@NonNull BrinetiaParams params) {
                brinetiaPost("search/games", fcontext, params, fcallback);
            }
        });
    }

    public void searchCategory(@NonNull Context context, SearchCategoryQuery query, @NonNull BrinetiaHttpResponseHandler callback) {
        // Same fields as searchGames plus tag, posted to the category route after addDid.
        BrinetiaParams params = new BrinetiaParams();
        params.add("os_version", "" + Build.VERSION.RELEASE);
        params.add("pla", "ANDROID");
        params.add("searchQuery", query.getQuery());
        params.add("tag", query.getTag());
        params.put("suggested", query.getSuggested());
        params.add("device_gen", Build.MODEL);
        params.add("device_man", Build.MANUFACTURER);
        params.add("user_agent", User.getUserAgent(context));
        params.put("bid", User.getBid());
        params.put("tz", getTimezoneOffset());
        params.add("device_type", context.getResources().getBoolean(R.bool.isTablet) ? "" + TABLET : "" + PHONE);

        final Context fcontext = context;
        final BrinetiaHttpResponseHandler fcallback = callback;
        addDid(params, context, new BrinetiaCallback(context) {
            @Override
            public void onSuccess(@NonNull BrinetiaParams params) {
                brinetiaPost("search/games/category", fcontext, params, fcallback);
            }
        });
    }
    // endregion

}
