/*
 * Exposes click entry points and Google sign-in setup for a signup screen. The three click methods
 * only forward to the lambda properties, so each lambda must be assigned from outside before its
 * view is clicked; reading an unassigned lateinit property throws
 * UninitializedPropertyAccessException. createGoogleSignInClient must run before
 * googleSignInClient is read. getDescriptionText builds the screen's description with the local
 * user's credits in bold.
 */
package com.brinetia.brinetia.login

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.FacebookCallback
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager

class SignupViewModel(context: Context) {
    val GOOGLE_SIGN_IN = 101
    val GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"

    lateinit var googleSignInClient: GoogleSignInClient
    lateinit var facebookCallback: FacebookCallback<LoginResult>
    lateinit var googleCallback: () -> Unit
    lateinit var googleOnClick: (View) -> Any
    lateinit var facebookOnClick: (View) -> Any
    lateinit var loginOnClick: (View) -> Any

    /**
     * Forwards to loginOnClick; googleClicked and facebookClicked forward the same way to their
     * own lambdas.
     */
    fun loginClicked(view: View) {
        loginOnClick(view)
    }

    fun googleClicked(view: View) {
        googleOnClick(view)
    }

    fun facebookClicked(view: View) {
        facebookOnClick(view)
    }

    /**
     * Assigns googleSignInClient, and also requests an ID token for GOOGLE_CLIENT_ID on top of the
     * default profile and email.
     */
    fun createGoogleSignInClient(activity: Activity) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
            .requestIdToken(GOOGLE_CLIENT_ID)
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(activity, gso)
    }

    /**
     * Reads the user from UserManager and inserts the credit count as bold text into the
     * signup_wall_description resource string.
     */
    fun getDescriptionText(context: Context): CharSequence {
        val user = UserManager.localUser()
        val credits = user?.credits.toString()
        return StringHelper.insertBoldString(context, R.string.signup_wall_description, credits)
    }
}
