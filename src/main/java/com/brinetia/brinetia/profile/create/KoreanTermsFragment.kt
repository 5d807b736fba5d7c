/*
 * Runs a consent screen during profile creation: one "agree all" checkbox turns the continue
 * button on or off, five bullet points list what is agreed to, and "more" links open the full
 * texts in a web-view bottom sheet. onActivityCreated first binds the host CreateProfileActivity
 * and its local user, then wires the buttons, the checkbox and the sheets. Continue records
 * consent on that user and hands off to the activity's signUp, while decline ends profile setup.
 * Every click goes through OneTimeClickListener, whose state is reset on each resume.
 */
package com.brinetia.brinetia.profile.create

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.fontviews.BrinetiaCheckbox
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.sheets.WebViewBottomSheet
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.views.BrinetiaBulletPoint
import com.brinetia.brinetia.views.pressableviews.PressableButton
import java.util.Locale

class KoreanTermsFragment : Fragment() {

	private lateinit var mActivity: CreateProfileActivity;
	private lateinit var localUser: User;

	private lateinit var continueButton: PressableButton;
	private lateinit var declineButton: BrinetiaBoldTextView;

	private lateinit var agreeAllCheckbox: BrinetiaCheckbox;
	private lateinit var agreeTermsBulletPoint: BrinetiaBulletPoint;
	private lateinit var agreePrivacyBulletPoint: BrinetiaBulletPoint;
	private lateinit var agreeCollectionPersonalBulletPoint: BrinetiaBulletPoint;
	private lateinit var agreeCollectionMobileBulletPoint: BrinetiaBulletPoint;
	private lateinit var agreeAgeBulletPoint: BrinetiaBulletPoint;

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.activity_korean_terms, container,false);
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState);

		// With no view there is nothing to bind, so setup is skipped.
		val view = view ?: return;
		// If the host is not a CreateProfileActivity, the user is routed elsewhere and the method
		// returns, so no lateinit field is assigned and no listener is wired that could touch
		// them.
		mActivity = activity as? CreateProfileActivity ?: AppManager.goToAppropriateScreen(context).let { return } ;
		// The user is read from the context rather than from mActivity, with the same
		// route-away-and-return fallback when the cast fails.
		localUser = (context as? CreateProfileActivity)?.localUser ?: AppManager.goToAppropriateScreen(context).let { return } ;

		setupButtons(view);
		setupCheckboxForm(view);
		setupMoreSheets(context, view);

		// Logged only while a context exists, since this overload takes it.
		context?.let { Analytics.logEvent("TERMS_OF_SERVICE_VIEW", it) };

		//Check if user is logging in as guest
		if (arguments?.getBoolean("GUEST_LOGIN", false) == true) {
			Analytics.logEvent("GUEST_TERMS");
		}
	}

	override fun onResume() {
		super.onResume();
		// Resetting on every resume lets the one-time buttons respond again after the user
		// returns, for example from another screen.
		activity?.let { OneTimeClickListener.reset(it); };
	}

	private fun onCancel() {
		Analytics.logEvent("KOREAN_TERMS_CANCEL");
		mActivity.endProfileSetup();
	}

	private fun onContinue() {
		Analytics.logEvent("KOREAN_TERMS_CLICK");
		// Set before signUp so the sign-up flow already sees the consent flag.
		localUser.consentToTerms = true;
		// The loading state is shown first, and the same button is passed to signUp, which
		// receives it for the rest of the flow.
		continueButton.addLoad();
		mActivity.signUp(true, continueButton);
	}

	/**
	 * Enables continue only while the checkbox is checked; a check sends the toggle prefix with
	 * "TRUE", an uncheck with "FALSE".
	 */
	@Synchronized
	private fun onStateChange(newState: Boolean) {
		Analytics.logEvent("TERMS_FORM_CHECKBOX_TOGGLE_", newState.toString().uppercase(Locale.ROOT), context);

		if(newState) { continueButton.enable(); }
		else { continueButton.disable(); }
	}

	private fun setupButtons(view: View) {
		continueButton = view.findViewById(R.id.korean_terms_continue_button);
		continueButton.setOnClickListener(OneTimeClickListener { onContinue() });

		declineButton = view.findViewById(R.id.korean_terms_decline_text);
		declineButton.setOnClickListener(OneTimeClickListener { onCancel() });
	}

	private fun setupCheckboxForm(view: View) {
		agreeAllCheckbox = view.findViewById(R.id.korean_terms_agree_all_checkbox);

		agreeTermsBulletPoint = view.findViewById(R.id.korean_terms_brinetia_tos_bullet_point);
		agreePrivacyBulletPoint = view.findViewById(R.id.korean_terms_brinetia_privacy_bullet_point);
		agreeCollectionPersonalBulletPoint = view.findViewById(R.id.korean_terms_collection_personal_bullet_point);
		agreeCollectionMobileBulletPoint = view.findViewById(R.id.korean_terms_collection_mobile_bullet_point);
		agreeAgeBulletPoint = view.findViewById(R.id.korean_terms_age_bullet_point);

		// The checkbox starts unchecked, and each toggle goes to onStateChange, so the button
		// follows this checkbox alone.
		agreeAllCheckbox.setupCheckbox(mActivity.getText(R.string.korean_terms_agree_all), false) { onStateChange(it) };

		// All five bullet points are set up with the same flag, so they share one display state
		// and none has its own listener.
		agreeTermsBulletPoint.setupBulletPoint(mActivity.getText(R.string.korean_terms_brinetia_tos), true);
		agreePrivacyBulletPoint.setupBulletPoint(mActivity.getText(R.string.korean_terms_brinetia_privacy), true);
		agreeCollectionPersonalBulletPoint.setupBulletPoint(mActivity.getText(R.string.korean_terms_collection_personal), true);
		agreeCollectionMobileBulletPoint.setupBulletPoint(mActivity.getText(R.string.korean_terms_collection_mobile), true);
		agreeAgeBulletPoint.setupBulletPoint(mActivity.getText(R.string.korean_terms_age), true);
	}

	/**
	 * The context is captured once here and used only for analytics, so a null context skips
	 * logging but still opens the sheet.
	 */
	private fun setupMoreSheets(context: Context?, view: View) {
		view.findViewById<BrinetiaTextView>(R.id.korean_terms_brinetia_tos_more)
			.setOnClickListener(OneTimeClickListener {
				context?.let {
					Analytics.logEvent("TERMS_MORE_CLICK", it);
				};
				WebViewBottomSheet.show(mActivity, TERMS_TITLE, mActivity.getString(R.string.terms_url));
			});

		view.findViewById<BrinetiaTextView>(R.id.korean_terms_brinetia_privacy_more)
			.setOnClickListener(OneTimeClickListener {
				context?.let {
					Analytics.logEvent("PRIVACY_MORE_CLICK", it);
				};
				WebViewBottomSheet.show(mActivity, PRIVACY_TITLE, mActivity.getString(R.string.privacy_url));
			});

		view.findViewById<BrinetiaTextView>(R.id.korean_terms_collection_personal_more)
			.setOnClickListener(OneTimeClickListener {
				context?.let {
					Analytics.logEvent("COLLECTION_PERSONAL_MORE_CLICK", it);
				};
				// The two collection links share one consent path and the same title, and differ
				// only in the anchor passed to showThroughServer.
				WebViewBottomSheet.showThroughServer(mActivity, CONSENT_TITLE, CONSENT_URL, PERSONAL_ANCHOR);
			});

		view.findViewById<BrinetiaTextView>(R.id.korean_terms_collection_mobile_more)
			.setOnClickListener(OneTimeClickListener {
				context?.let {
					Analytics.logEvent("COLLECTION_MOBILE_MORE_CLICK", it);
				};
				WebViewBottomSheet.showThroughServer(mActivity, CONSENT_TITLE, CONSENT_URL, MOBILE_ANCHOR);
			});
	}

	/**
	 * Sheet titles are fixed English strings, unlike the resource-based URLs used for the terms
	 * and privacy sheets.
	 */
	companion object {
		private const val TERMS_TITLE = "Terms of Use";
		private const val PRIVACY_TITLE = "Privacy Policy";
		private const val CONSENT_TITLE = "Consent Form";

		private const val CONSENT_URL = "consent";

		private const val PERSONAL_ANCHOR = "personal";
		private const val MOBILE_ANCHOR = "mobile";
	}
}
