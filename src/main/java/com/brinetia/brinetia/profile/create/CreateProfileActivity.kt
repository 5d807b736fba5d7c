/*
 * Walks a user through the profile-setup pages they still lack, shown in a ViewPager with a
 * segmented progress bar when there is more than one page. onCreate reads the signup flags from
 * the intent and prefs, picks the user, builds the page list with missingFragments and logs
 * analytics. The pages then drive the flow through goForwardOneStep, goBackOneStep and signUp.
 * currentIndex must stay in step with the progress bar animations, and goForwardOneStep ends setup
 * as soon as localUser reports a complete profile.
 */
package com.brinetia.brinetia.profile.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.AvatarFragment
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.imageutils.DiscreteProgressBar
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton
import java.util.LinkedList

class CreateProfileActivity : BrinetiaActivity() {
    companion object {
        const val DURATION = 300L

        /**
         * Removes the signup flags, token, type and progress-bar keys that this screen reads or
         * writes, so a later launch does not resume a stale signup.
         */
        fun cleanupPrefs() {
            PrefUtils.removeFromPrefs("The user has an account now.")
            PrefUtils.removeFromPrefs("The user is signing up.")
            PrefUtils.removeFromPrefs("signup_token_key")
            PrefUtils.removeFromPrefs("signup_type_key")
            PrefUtils.removeFromPrefs("Progress bar segments")
            PrefUtils.removeFromPrefs("Progress bar current segment")
        }
    }

    private var isGuest = false
    internal lateinit var localUser: User

    /**
     * Lazy because findViewById only works after setContentView has run in onCreate.
     */
    private val viewPager : ViewPager by lazy {
        findViewById<ViewPager>(R.id.viewPager)
    }

    private var progressBar: DiscreteProgressBar? = null
    private lateinit var adapter: CreateProfileAdapter

    private var cameFromSignup = false // new user
    private var signedUp = false // he actually created an account
    /**
     * Changed only by goForwardOneStep and goBackOneStep; onPageSelected does not update it.
     */
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_profile)

        val i = intent

        signedUp = // he has an account whether or not he just created it
                i.getBooleanExtra("The user has an account now.", false) ||
                PrefUtils.getInt("The user has an account now.") == 1

        cameFromSignup = // he is currently signing up
                i.getBooleanExtra("The user is signing up.", false) ||
                PrefUtils.getInt("The user is signing up.") == 1

        isGuest = i.getBooleanExtra("The user signed up as a guest.", false)

        // Persisting the flags lets a recreated activity that lacks the intent extras still see
        // them.
        if (signedUp) {
            PrefUtils.saveToPrefs("The user has an account now.", "1")
        }

        if (cameFromSignup) {
            PrefUtils.saveToPrefs("The user is signing up.", "1")
            CampaignPromptManager.justSignedUpAndTutorialNotShown = true
        }

        // A user who is still signing up without an account arrives as a SignupUser parcel; anyone
        // else is the stored local user.
        val user: User? = if (cameFromSignup && !signedUp) {
            i.getParcelableExtra<SignupUser>("This is a SignupUser.")
        } else {
            UserManager.localUser()
        }

        if (user != null) {
            localUser = user
        } else {
            //can't do anything without a user!
            AppManager.goToAppropriateScreen(this)
            // Returns before any view or adapter setup, because the whole screen depends on
            // localUser.
            return
        }

        ScreenUtils.setDarkStatusBar(this)

        val fragments = missingFragments()
        val fragmentCount = fragments.size

        val progressBarImg = findViewById<ImageView>(R.id.progress_bar)

        // With 0 pages setup ends at once, and with 1 page the bar is hidden; with 3 pages, for
        // example, the bar gets 3 segments once layout is done.
        if (fragments.isEmpty()) {
            // if for some reason there are no fragments, they don't need to be here
            endProfileSetup()
            return
        } else if (fragmentCount == 1) {
            progressBarImg.visibility = View.GONE
        } else if (fragmentCount > 1) {
            // Posted so the ImageView has been measured; before layout its width would still be 0.
            progressBarImg.post {
                val barColor = getAttrColor(R.attr.colorControlNormal)
                val sliderColor = getAttrColor(R.attr.colorAccent)
                val barWidth = progressBarImg.width.toFloat()

                progressBar = DiscreteProgressBar(barColor, sliderColor,
                    barWidth, 10f, 10f, DURATION, fragmentCount)

                progressBarImg.setImageDrawable(progressBar)
            }
        }

        val fm = supportFragmentManager
        adapter = CreateProfileAdapter(fm, fragments)

        // Needs the adapter assigned just above, since setUpOverlay reads adapter.count; with 3
        // pages it stores segments "3" and current segment "2".
        if (!PermissionsManager.isOverlayAllowed(this)) { setUpOverlay() }

        viewPager.adapter = adapter
        // Keeps up to two pages on each side of the current one alive.
        viewPager.offscreenPageLimit = 2
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // nothing...
            }

            // Logs the class name of the page just shown, and refreshes avatars whenever the
            // avatar page comes into view.
            override fun onPageSelected(position: Int) {
                Bundle().also { b ->
                    b.putString("PAGE_NAME", getPageName(adapter, position))
                    Analytics.logEvent("CREATE_PROFILE_PAGE_CHANGE", b)
                }

                val newFrag = adapter.getItem(position)

                if (newFrag is AvatarFragment) { newFrag.updateAvatars() }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // nothing here either
            } })

        // Logs the ordered list of page class names once for each creation.
        Array(adapter.count) {
                i -> getPageName(adapter, i)
        }.let {
            Bundle().also { b ->
                b.putStringArray("FRAGMENTS", it)
                b.putBoolean("FROM_SIGNUP", cameFromSignup)

                Analytics.logEvent("CREATE_PROFILE_VIEW", b)
            }
        }
    }

    /**
     * An overlay placeholder page reports its name as "Fragment".
     */
    private fun getPageName(adapter: CreateProfileAdapter, pos: Int) =
        adapter.getItem(pos).javaClass.simpleName

    /**
     * Pages are added in a fixed order: parental consent, then terms, then avatar, then the
     * overlay placeholder.
     */
    private fun missingFragments(): List<Fragment> = LinkedList<Fragment>().also {
        val koreanUser = PrefUtils.getFromPrefs("signup_country", "") == "KR"

        val b = Bundle(); b.putBoolean("GUEST_LOGIN", isGuest)
        // Every page gets the same Bundle instance as its arguments, then is appended to the list
        // being built.
        fun Fragment.appendWithBundle() { b.also {this.arguments = it}; it.add(this) }

        if (localUser.requireParentalConsent() &&
            !localUser.consentToTerms) {
            GetParentFragment().appendWithBundle()
        }

        // A KR signup country always gets the Korean terms page, whatever the consent flags say.
        // Other users get the user agreement only when explicit consent is required and not yet
        // given.
        if (koreanUser) {
            KoreanTermsFragment().appendWithBundle()
        } else if (localUser.requireExplicitConsent() &&
                !localUser.consentToTerms) {
                UserAgreementFragment().appendWithBundle()
        }

        val avatarURL = localUser.avatarUrl
        // Both a null URL and an empty URL count as having no avatar.
        if (avatarURL == null || avatarURL == "") {
            AvatarFragment().appendWithBundle()
        }

        // The plain Fragment is always last, which matches setUpOverlay storing count - 1 as the
        // current segment.
        if (!PermissionsManager.isOverlayAllowed(this)) {
            it.add(Fragment()) }
    }

    /**
     * Completeness is checked first, so any page can end setup early even when later pages remain.
     * For example, at index 0 of 3 with an incomplete profile, the bar animates forward and the
     * pager moves to page 1.
     */
    fun goForwardOneStep() {
        if (localUser.isProfileComplete()) {
            endProfileSetup()

            return
        }

        progressBar?.animateForward()
        viewPager.currentItem = ++currentIndex
    }

    /**
     * This method has no lower bound check; onBackPressed calls it only when currentIndex > 0.
     */
    fun goBackOneStep() {
        viewPager.currentItem = --currentIndex
        progressBar?.animateBackward()
    }

    fun onSignup() { signedUp = true
                     PrefUtils.saveToPrefs("The user has an account now.", "1") }
    fun hasSignedUp() = signedUp
    fun didComeFromSignup() = cameFromSignup

    /**
     * Keeps the previous user if UserManager currently returns none.
     */
    fun updateLocalUser() { localUser = UserManager.localUser() ?: localUser }

    /**
     * Clears the cached game lists before navigating away.
     */
    fun endProfileSetup() { Analytics.logEvent("REGISTRATION_COMPLETE");
                            GameListManager.clearGames(); GameManager.getInstance().clearGames(); AppManager.goToAppropriateScreen(this)
                            overridePendingTransition( R.anim.right_slide_in, R.anim.left_slide_out)
    }

    fun setUpOverlay() { PrefUtils.saveToPrefs("Progress bar segments", adapter.count.toString()); PrefUtils.saveToPrefs("Progress bar current segment", (adapter.count - 1).toString())   }

    /**
     * Chooses the registration call from the stored signup type. The analytics event name depends
     * on whether the Korean terms page triggered it.
     */
    fun signUp(useKoreanTerms: Boolean, continueButton: PressableButton) {
        val token = PrefUtils.getFromPrefs("signup_token_key", "")

        fun callbackFor(event: String) = object : BrinetiaCallback(this) {
            // Results are ignored unless the button is still waiting. On success the user is
            // marked signed up before goForwardOneStep runs, so the back button is then disabled.
            override fun onSuccess(result: BrinetiaModel) { if (!continueButton.isWaiting()) { return }
                                                            continueButton.removeLoadDisableOnTest(true)
                                                            OneTimeClickListener.reset(this@CreateProfileActivity)
                                                            Analytics.logEvent(event)

                                                            onSignup()

                                                            super.onSuccess()

                                                            goForwardOneStep() }

            // A failure is passed to the base callback only while the button is still waiting.
            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) { if(continueButton.isWaiting()) { continueButton.removeLoadDisableOnTest(true);super.onFailure(errorDomain, errorMessage, errCode) } }
        }

        val facebookEvent = if (useKoreanTerms) { "KOREAN_TERMS_FACEBOOK_SIGNUP" } else { "USER_AGREEMENT_FACEBOOK_SIGNUP" }
        val googleEvent = if (useKoreanTerms) { "KOREAN_TERMS_GOOGLE_SIGNUP" } else { "USER_AGREEMENT_GOOGLE_SIGNUP" }
        val guestEvent = if (useKoreanTerms) { "KOREAN_TERMS_GUEST_SIGNUP" } else { "USER_AGREEMENT_GUEST_SIGNUP" }
        val oldEvent = if (useKoreanTerms) { "KOREAN_TERMS_OLD_SIGNUP" } else { "USER_AGREEMENT_OLD_SIGNUP" }

        // An empty or unknown signup type falls back to username signup, which also sends the
        // user's consent flags.
        when (PrefUtils.getFromPrefs("signup_type_key", "")) {
            "The user signed up with facebook." -> UserManager.signupWithFacebook(this, token, localUser, callbackFor(facebookEvent))
            "The user signed up with google." -> UserManager.signupWithGoogle(this, token, localUser, callbackFor(googleEvent))
            "The user signed up as a guest." -> UserManager.signupAsGuest(this, localUser, callbackFor(guestEvent))
            else -> UserManager.signupWithUsername(this, localUser, localUser.parentalConsent, localUser.consentToTerms, callbackFor(oldEvent))
        }
    }

    override fun onBackPressed() {
        // Once signed up, back does nothing. Back also does nothing on the first page when the
        // user did not come from signup.
        if (signedUp) { return }

        if (currentIndex > 0) {
            goBackOneStep()
        } else if (currentIndex == 0 && cameFromSignup) {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
        }
    }
}
