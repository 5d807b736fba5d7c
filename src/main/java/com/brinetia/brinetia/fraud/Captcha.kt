/*
 * Puts a SafetyNet reCAPTCHA check in front of login and Google account linking. Each public
 * method calls verifyCaptcha, which hands the resulting token to the matching CommunicationManager
 * request or reports an ErrorResponses value to the caller's handler. The object is its own
 * Executor, so each task listener runs on a new thread. The token handoff is posted to the main
 * looper, while failures reach the handler on that worker thread.
 */
package com.brinetia.brinetia.fraud

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.utils.ErrorResponses
import java.util.concurrent.Executor

object Captcha : Executor {
	const val API_SITE_KEY = "RECAPTCHA_SITE_KEY_PLACEHOLDER"
	/**
	 * True from the start of a verification until either listener runs.
	 */
	var captchaPending = false

	fun loginWithCaptcha(context: Context, username: String, password: String, callback: BrinetiaHttpResponseHandler) {
		verifyCaptcha(context, callback) { captchaToken ->
			CommunicationManager.getInstance().loginWithUsername(context, username, password, captchaToken, callback)
		}
	}

	fun linkGoogleAccountWithCaptcha(context: Context, token: String, email: String, password: String,
									 callback: BrinetiaHttpResponseHandler) {
		verifyCaptcha(context, callback) { captchaToken ->
			CommunicationManager.getInstance().linkGoogleAccount(context, token, email, password,
				captchaToken, callback)
		}
	}

	private fun verifyCaptcha(context: Context, cb: BrinetiaHttpResponseHandler, onSuccessfulVerify: (String) -> Unit) {
		captchaPending = true
		SafetyNet.getClient(context)
			.verifyWithRecaptcha(API_SITE_KEY)
			.addOnSuccessListener(this, OnSuccessListener { response ->
				captchaPending = false
				val captchaToken = response.tokenResult
				// A blank token counts as an unknown error, even though the task succeeded.
				if (captchaToken.hasContents()) {
					// Pass captcha token on to the next callback
					Handler(Looper.getMainLooper()).post {
						onSuccessfulVerify(captchaToken)
					}
					return@OnSuccessListener
				}
				// There must have been an error of some kind
				val error = ErrorResponses.RECAPTCHA_UNKNOWN_ERROR
				Analytics.logError(context, error)
				cb.onFailure(context, error)
			})
			.addOnFailureListener(this, OnFailureListener { e ->
				captchaPending = false
				val error: ErrorResponses
				// Status codes not listed here, and failures that are not an ApiException, both
				// become the unknown error.
				error = if (e is ApiException) {
					// map the API status code to an error response
					when (e.statusCode) {
						7 -> ErrorResponses.RECAPTCHA_NETWORK_FAIL_ERROR
						15 -> ErrorResponses.RECAPTCHA_ACTION_REQUIRED
						12006 -> ErrorResponses.RECAPTCHA_DEVICE_NOT_SUPPORTED
						12007, 12008, 12013 -> ErrorResponses.RECAPTCHA_INTERNAL_ERROR
						else -> ErrorResponses.RECAPTCHA_UNKNOWN_ERROR
					}
				} else {
					ErrorResponses.RECAPTCHA_UNKNOWN_ERROR
				}
				Analytics.logError(context, error)
				cb.onFailure(context, error)
			})
	}

	/**
	 * Starts a fresh thread for each listener callback.
	 */
	override fun execute(command: Runnable?) {
		Thread(command).start()
	}
}
