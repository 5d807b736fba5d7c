package com.brinetia.brinetia.profile.create.dialogs

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity

/**
 * Runs the Google sign-in flow under the app's own manifest entry (translucent, no title), so
 * the sign-in intent's target is swapped to this class by Splash and the signup wall.
 */
class BrinetiaSignInHubActivity : SignInHubActivity()
