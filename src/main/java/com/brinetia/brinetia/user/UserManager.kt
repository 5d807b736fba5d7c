package com.brinetia.brinetia.user

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.fraud.Captcha
import com.brinetia.brinetia.gamepicker.GamePickerManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.ContextlessCallback
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.login.SignupWallSheet
import com.brinetia.brinetia.utils.DataCollectionManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import java.util.UUID
import org.json.JSONArray

object UserManager {

  private const val LOCAL_USER_KEY = "localUser"
  const val LOCAL_UID_KEY = "localUid"
  private const val LOGIN_TYPE = "loginType"
  const val LOGIN_FACEBOOK = "facebook"
  const val LOGIN_GUEST = "guest"
  const val LOGIN_LEGACY = "legacy"
  const val LOGIN_GOOGLE = "google"
  val LAST_LOGIN = "last_login_unique_key"
  val TWO_MONTHS_IN_MS = 5256000000  // Two months in milliseconds.
  val ONE_MONTH_IN_MS = 2628000000  // One month in milliseconds.

  // The user currently held in memory; loaded from SharedPreferences on startup.
  private var localUser: User? = null

  init {
    initializeLocalUser()
  }

  private fun getSavedLocalUser(): User? {
    val gson = Gson()
    val userJson = PrefUtils.getFromPrefs(LOCAL_USER_KEY, null)
    var result: User? = null
    if (userJson != null) {
      try {
        result = gson.fromJson(userJson, User::class.java)
      } catch (e: Exception) {
        if (e is JsonSyntaxException || e is MalformedJsonException) {
          result = null
        } else {
          throw e
        }
      }
    }

    return result
  }

  /**
   * Attempts to populate UserManager.localUser from SharedPreferences.
   * If the user cannot be loaded, the user is logged out of social providers and
   * a localUid is generated if it does not yet exist.
   */
  private fun initializeLocalUser() {
    localUser = getSavedLocalUser()
    if (localUser == null) {
      try {
        LoginManager.getInstance().logOut()  // Log users out of facebook.
        if (PrefUtils.getFromPrefs(LOCAL_UID_KEY, null) == null) {
          PrefUtils.saveToPrefs(LOCAL_UID_KEY, UUID.randomUUID().toString()) // Random localUid.
        }
      } catch (e: Exception) {
      }
    }
    // If localUser was saved, we are doing nothing here since we already have it!
  }

  /** Save user to sharedPrefs, app memory, and fire analytics callbacks upon successful login.
   * @param type is one of the LOGIN_* constants.
   */
  internal fun loginResult(
    context: Context,
    username: String,
    password: String,
    type: String,
    callback: BrinetiaCallback,
    response: BrinetiaServerResponse,
  ) {
    ChatFeedManager.clearChatFeed()

    val userObject = JSONParser.parseJSONObject(response.data, "user") ?: response.data

    val user = User(userObject)

    when (type) {
      LOGIN_GUEST -> user.isGuest = true
      LOGIN_FACEBOOK -> user.isGuest = false
      LOGIN_LEGACY, LOGIN_GOOGLE -> {  // Fall back to the given username if the server sent none.
        if (user.username.isNullOrEmpty()) {
          user.username = username
        }
        user.password = password
        user.isGuest = false
      }
    }

    val featuresObject = JSONParser.parseJSONObject(response.data, "features")
    FeatureManager.setFeatures(featuresObject)
    FeatureManager.updateFeatures()
    if (user.totalTime < 3600000) {
      DataCollectionManager.startSensorRawSampling()
    }
    val gamePicksObject = JSONParser.parseJSONObject(response.data, "game_picks")
    GamePickerManager.parseGames(gamePicksObject)
    PrefUtils.removeFromPrefs("installedApps")
    user.showLoad = true
    saveLocalUser(user)
    Analytics.setUserProperties(context, user)

    AvatarManager.parseAvatars(response.data)

    callback.onSuccess(user)
  }

  private fun signInResponseFactory(
    context: Context,
    username: String,
    password: String,
    type: String,
    callback: BrinetiaCallback,
    background: Boolean
  ): BrinetiaHttpResponseHandler {
    return object : BrinetiaHttpResponseHandler() {
      override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
        if (background) {
          // Move the last login time forward a day so the next retry waits a day.
          val nextRetryTime =
            (PrefUtils.getLong(LAST_LOGIN) + 24 * 60 * 60 * 1000).toString()
          PrefUtils.saveToPrefs(LAST_LOGIN, nextRetryTime)
        } else {
          callback.onFailure(errorDomain, errorMessage, errCode)
        }
      }

      override fun onSuccess(response: BrinetiaServerResponse) {
        val data = response.data
        PrefUtils.saveToPrefs(LAST_LOGIN, System.currentTimeMillis().toString())

        val userJSON = JSONParser.parseJSONObject(data, "user")
        val allowLink = JSONParser.parseJSONBoolean(data, "allowLink")
        val allowSignup = userJSON == null
        val callbackArgs = when {
          allowSignup && allowLink -> {
            arrayListOf(
              "allowLink",
              JSONParser.parseJSONString(data, "email"),
              JSONParser.parseJSONString(data, "country")
            )
          }
          allowSignup && JSONParser.parseJSONBoolean(data, "signupRequired") -> {
            arrayListOf(
              "signupRequired",
              JSONParser.parseJSONString(data, "email"),
              JSONParser.parseJSONString(data, "country")
            )
          }
          else -> {
            loginResult(context, username, password, type, callback, response)
            return
          }
        }
        callback.onSuccess(callbackArgs)
      }
    }
  }

  fun backgroundRelogin(context: Context) {
    val now = System.currentTimeMillis()
    val lastLogin = PrefUtils.getLong(LAST_LOGIN)
    if (lastLogin != 0L && hasLoginCredentials()) {
      val timeSinceLastLogin = now - lastLogin
      if (timeSinceLastLogin > TWO_MONTHS_IN_MS) {
        // Attempt to relogin with a new access token if the last login
        // was more than two months ago.
        val basketball: Bundle = Bundle()
        basketball.putString(
          "oldSessionsAge", Math.floor(
            (timeSinceLastLogin / ONE_MONTH_IN_MS)
              .toDouble()
          ).toString()
        )
        Analytics.logEvent("BACKGROUND_RELOGIN", basketball)
        // Background relogin results need no handling here.
        relogin(context, localUser(), true, object : BrinetiaCallback(null) {})
      }
    } else {
      Analytics.logEvent("BACKGROUND_RELOGIN_SKIPPED")
    }
  }

  fun convertGuest(
    context: Context,
    type: String,
    token: String,
    user: User,
    callback: BrinetiaCallback
  ) {
    CommunicationManager.getInstance()
      .convertGuest(
        context,
        type,
        token,
        user,
        signInResponseFactory(
          context,
          "",
          "",
          type,
          callback,
          false
        )
      )
  }

  fun destroyLocalUser(context: Context, callback: BrinetiaCallback) {
    unsaveLocalUser()
    localUser = null
    if (LoginManager.getInstance() != null) {
      LoginManager.getInstance().logOut() // Log users out of facebook.
    }

    GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()

    CommunicationManager.getInstance()
      .logout(
        context,
        object : BrinetiaHttpResponseHandler() {
          override fun onSuccess(response: BrinetiaServerResponse) {
            callback.onSuccess(context.getString(R.string.user_logout_fail))
          }

          override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
            callback.onFailure(errDomain, errMessage, errCode)
          }
        }
      )
  }

  /** Retrieve the Google Advertising ID.
   * @param callback is the callback to fire once the GAID has been returned.
   */
  fun getGoogleAdvertisingId(context: Context, callback: ContextlessCallback) {
    GoogleIDTask(callback).execute(context)
  }

  /**
   * Check if the user has login credentials in case something goes wrong with the login
   * authentication process. If the local user exists and has username and password fields,
   * the method returns true. If the local user does not exist or a local user is created with
   * empty strings for either of these fields, then the method returns false.
   */
  fun hasLoginCredentials(): Boolean {
    val user = UserManager.localUser() ?: return false
    val password = user.password
    val username = user.username
    return password != null && password.isNotEmpty() && username != null && username.isNotEmpty()
  }

  fun linkGoogleAccount(
    context: Context,
    token: String,
    email: String,
    password: String,
    callback: BrinetiaCallback
  ) {
    val handler = signInResponseFactory(
      context,
      "",
      password,
      LOGIN_LEGACY,
      callback,
      false
    )
    CommunicationManager.getInstance().getCaptchaRequirement(
      context,
      email,
      password,
      object : BrinetiaHttpResponseHandler() {
        override fun onFailure(errorDomain: String?, errorMessage: String?, errorCode: Int) {
          super.onFailure(errorDomain, errorMessage, errorCode)
          callback.onFailure(errorDomain, errorMessage, errorCode)
        }

        override fun onSuccess(response: BrinetiaServerResponse?) {
          super.onSuccess(response)
          val captcha = JSONParser.parseJSONBoolean(response?.data, "cap")
          if (captcha && !CommunicationManager.isRunningTest()) {
            Captcha.linkGoogleAccountWithCaptcha(context, token, email, password, handler)
          } else {
            CommunicationManager.getInstance()
              .linkGoogleAccount(context, token, email, password, handler)
          }
        }
      }
    )
  }

  /** Returns the localUser instance, loading it from preferences if needed. */
  fun localUser(): User? {
    if (localUser != null) {
      return localUser
    }
    initializeLocalUser()
    return localUser
  }

  fun loginWithFacebook(context: Context, token: String, callback: BrinetiaCallback) {
    CommunicationManager.getInstance()
      .loginWithFacebook(
        context,
        token,
        signInResponseFactory(
          context,
          "",
          "",
          LOGIN_FACEBOOK,
          callback,
          false
        )
      )
  }

  fun loginWithGoogle(context: Context, token: String, callback: BrinetiaCallback) {
    CommunicationManager.getInstance()
      .loginWithGoogle(
        context,
        token,
        signInResponseFactory(
          context,
          "",
          "",
          LOGIN_GOOGLE,
          callback,
          false
        )
      )
  }

  fun loginWithUsername(
    context: Context,
    username: String,
    password: String,
    callback: BrinetiaCallback,
    background: Boolean = false
  ) {
    val handler = signInResponseFactory(
      context,
      username,
      password,
      LOGIN_LEGACY,
      callback,
      background
    )
    CommunicationManager.getInstance().getCaptchaRequirement(
      context, username, password, object : BrinetiaHttpResponseHandler() {
        override fun onFailure(errorDomain: String?, errorMessage: String?, errorCode: Int) {
          super.onFailure(errorDomain, errorMessage, errorCode)
          callback.onFailure(errorDomain, errorMessage, errorCode)
        }

        override fun onSuccess(response: BrinetiaServerResponse?) {
          super.onSuccess(response)
          val captcha = JSONParser.parseJSONBoolean(response?.data, "cap")
          if (captcha && !CommunicationManager.isRunningTest() && !background) {
            Captcha.loginWithCaptcha(context, username, password, handler)
          } else {
            CommunicationManager.getInstance()
              .loginWithUsername(context, username, password, handler)
          }
        }
      })
  }

  fun promptSignupWall(
    context: Context,
    convertEvent: String?,
    onSuccess: () -> Unit = {}
  ) {
    val user = localUser() ?: return
    if (!user.isGuest) {
      onSuccess()
      return
    }
    if (context is BrinetiaActivity) {
      SignupWallSheet(user, convertEvent, onSuccess).show(context)
    }
  }

  /** Saved an updated device token with the server if necessary */
  fun refreshFCM(activity: Activity) {
    if (localUser == null) {
      return
    }

    val instanceId = FirebaseInstanceId.getInstance()
    instanceId.instanceId.addOnSuccessListener(
      activity,
      object : OnSuccessListener<InstanceIdResult> {
        override fun onSuccess(instanceIdResult: InstanceIdResult) {
          val token: String = instanceIdResult.token

          // Save the token to Facebook
          AppEventsLogger.setPushNotificationsRegistrationId(token)

          // Update the token on our server if the token is different
          if (localUser?.fcm == null || localUser?.fcm?.compareTo(token) != 0) {
            val context: Context = AppManager.getAppContext() ?: return

            CommunicationManager.getInstance()
              .setFCM(context, token, object : BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                  // Use the user in memory; localUser() could reload a saved one.
                  val user: User? = localUser
                  if (user != null) {
                    user.fcm = token
                    saveLocalUser(user)
                  }
                }
              })
          }
        }
      })
  }

  /** Relogin with the saved username and password, either in the foreground or in the
   * background.
   */
  fun relogin(
    context: Context,
    localUser: User?,
    background: Boolean,
    callback: BrinetiaCallback
  ) {
    val basketball = Bundle()
    val password = localUser?.password
    val username = localUser?.username
    if (localUser != null
      && password != null && password.isNotEmpty()
      && username != null && username.isNotEmpty()
    ) { // Ready state to relogin via username.
      basketball.putString("loginType", "uname & password")
      loginWithUsername(context, username, password, callback, background = background)
    } else {
      if (!background) {
        basketball.putString("loginType", "relogin() failure")
        AppManager.logout(context, false, null)
        callback.onFailure(ErrorResponses.USER_LOGGED_OUT)
      } else {
        basketball.putString("loginType", "background relogin failure in relogin()")
      }
    }
    Analytics.logEvent("RELOGIN", basketball)
  }

  fun saveLocalUser(newLocalUser: User) {
    saveLocalUser(newLocalUser, false)
  }

  /**
   * Saves user data to memory and user preferences, and logs the previously stored uid
   * for analytics purposes.
   * @param newPrivacySetting set this to true to keep the privacy settings of the new user.
   */
  fun saveLocalUser(newLocalUser: User, newPrivacySetting: Boolean = false) {
    // Read the existing uid before it is overwritten.
    val uid: String? = PrefUtils.getFromPrefs(LOCAL_UID_KEY, null)
    val activeUser: User? = localUser  // Don't clobber privacy settings unless told.
    if (activeUser != null && newPrivacySetting.not()) {
      newLocalUser.privacy = activeUser.privacy
    }
    localUser = newLocalUser
    val gson = Gson()
    val userJson = gson.toJson(newLocalUser)
    PrefUtils.saveToPrefs(LOCAL_USER_KEY, userJson)
    PrefUtils.saveToPrefs(LOCAL_UID_KEY, newLocalUser.uid)

    uid?.let {
      val basketball = Bundle()
      basketball.putString("TEMP_UID", it)
      Analytics.logEvent("TEMP_UID", basketball)
    }
  }

  fun setCountries(countries: JSONArray) {
    localUser?.let {
      it.countries = countries
      saveLocalUser(it)
    }
  }

  fun signupAsGuest(context: Context, user: User, callback: BrinetiaCallback) {
    CommunicationManager.getInstance()
      .signupAsGuest(
        context,
        user,
        signInResponseFactory(
          context,
          "",
          "",
          LOGIN_GUEST,
          callback,
          false
        )
      )
  }

  fun signupWithFacebook(
    context: Context,
    token: String,
    user: User,
    callback: BrinetiaCallback
  ) {
    CommunicationManager.getInstance()
      .signupWithFacebook(
        context,
        token,
        user,
        signInResponseFactory(
          context,
          "",
          "",
          LOGIN_FACEBOOK,
          callback,
          false
        )
      )
  }

  fun signupWithGoogle(
    context: Context,
    token: String,
    user: User,
    callback: BrinetiaCallback
  ) {
    CommunicationManager.getInstance()
      .signupWithGoogle(
        context,
        token,
        user,
        signInResponseFactory(
          context,
          "",
          "",
          LOGIN_GOOGLE,
          callback,
          false
        )
      )
  }

  fun signupWithUsername(
    context: Context,
    user: User,
    parentalConsent: Boolean,
    userConsent: Boolean,
    callback: BrinetiaCallback
  ) {
    val basketball = Bundle()
    basketball.putString("ERROR", "WARNING: USING DEPRECATED SIGNUP FLOW!")
    Analytics.logEvent("BG_OLD_SIGNUP", basketball, context)
    CommunicationManager.getInstance()
      .signupWithUsername(
        context,
        user.username,
        user.password ?: "",
        user.email,
        user.avatarUrl?:"",
        user.bday.toString(),
        user.gender,
        parentalConsent,
        userConsent,
        signInResponseFactory(
          context,
          user.username,
          user.password,
          LOGIN_LEGACY,
          callback,
          false
        )
      )
  }

  fun unsaveLocalUser() {
    PrefUtils.removeFromPrefs(LOCAL_USER_KEY)
    PrefUtils.removeFromPrefs(LOCAL_UID_KEY)
    localUser = null
  }

  /**
   * Task to retrieve the GoogleAdvertisingId from Google Play Services
   * and hand it to the callback.
   */
  private class GoogleIDTask(val callback: ContextlessCallback) :
    AsyncTask<Context, Void, String>() {

    override fun doInBackground(vararg params: Context): String {
      val context = params[0]
      var adInfo: AdvertisingIdClient.Info? = null

      try {
        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
      } catch (e: Exception) {
        // Log why the advertising ID could not be read.
        val basketball = Bundle()
        basketball.putString("EXCEPTION", e.message)
        Analytics.logEvent("DID_EXCEPTION", basketball, context)
      }

      return if (adInfo != null) adInfo.id ?: "" else ""
    }

    /** Pass the advert ID to the callback upon successful return or log failure */
    override fun onPostExecute(advId: String?) {
      if (advId != null && advId != "") {
        callback.onSuccess(advId)
      } else {
        // GAID Failed to return, log error
        Analytics.logEvent("NO_DID")
        callback.onFailure()
      }
    }
  }
}
