/*
 * Detects auto-clicker apps by hashing each installed app's name with Security.hashString and
 * matching it against a list of hashes from the server, then reports the match and may mark the
 * local user blocked. checkAutoClickers first refreshes that list through updateAutoClickerList,
 * at most once every two hours, and then scans on a new thread. onClickerFound posts the outcome
 * to the main looper. The hash list, the timestamps and the current, first and second clicker
 * hashes are held in fields and mirrored in PrefUtils so they survive restarts. These fields are
 * written from both the scan thread and the main thread.
 */
package com.brinetia.brinetia.fraud

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.brinetia.common.game.InstalledApp
import com.brinetia.common.game.TimeTracking
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.Security
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import org.json.JSONObject

class AutoClickerManager(private val context: Context, private val localUser: User) {

	/**
	 * Hashed app names to look for, replaced only by a successful fetch that returns a non-empty
	 * array.
	 */
	private var mAutoClickers: List<String> = listOf()
	/**
	 * Time the latest fetch was started, in epoch milliseconds.
	 */
	private var mLastFetch: Long = 0
	/**
	 * Time of the latest timed scan or of the latest sighting of the current clicker.
	 */
	private var mLastCheck: Long = 0
	/**
	 * Hash of the clicker last seen installed, or empty when there is none.
	 */
	private var mCurrentClicker: String = ""
	/**
	 * Hashes the server reports as this user's first and second clickers, read from "fac" and
	 * "sac".
	 */
	private var mFirstClicker: String = ""
	private var mSecondClicker: String = ""

	companion object {
		private const val AC_CLICKERS_KEY           = "ac_cs_key"
		private const val AC_LAST_FETCH_KEY         = "ac_last_fetch_key"
		private const val AC_LAST_CHECK_KEY         = "ac_last_check_key"
		private const val AC_CURRENT_CLICKER_KEY    = "ac_current_cs_key"
		private const val AC_FIRST_CLICKER_KEY      = "ac_first_cs_key"
		private const val AC_SECOND_CLICKER_KEY     = "ac_second_cs_key"

		private const val TWO_HOURS_MS: Long = 1000 * 60 * 60 * 2
		private const val THIRTY_MINS_MS: Long = 1000 * 60 * 30

	}

	/**
	 * Restores the cached state; missing preferences give an empty list, zero times and empty
	 * hashes.
	 */
	init {
		mAutoClickers = PrefUtils.getStringList(AC_CLICKERS_KEY).toList()
		mLastFetch = PrefUtils.getLong(AC_LAST_FETCH_KEY)
		mLastCheck = PrefUtils.getLong(AC_LAST_CHECK_KEY)
		mCurrentClicker = PrefUtils.getFromPrefs(AC_CURRENT_CLICKER_KEY, "")
		mFirstClicker = PrefUtils.getFromPrefs(AC_FIRST_CLICKER_KEY, "")
		mSecondClicker = PrefUtils.getFromPrefs(AC_SECOND_CLICKER_KEY, "")
	}

	/**
	 * The callback gets the clicker hash, or "" if none was found, and a code of 2 if the user is
	 * now blocked, otherwise 1.
	 */
	fun checkAutoClickers(onClickerFound : (String, Int) -> Unit) {
		this.updateAutoClickerList {
			this.checkAutoClickerList(onClickerFound)
		}
	}

	private fun checkAutoClickerList(cb : (String, Int) -> Unit) {
		// A blocked user gets no scan and no callback.
		if(localUser.blocked) return
		val runnable = Runnable {
			val currentTimeMs = System.currentTimeMillis()
			val currentStatus = if(mCurrentClicker.isNotEmpty()) {
				checkClickerStatus(mCurrentClicker, TimeTracking.getInstalledApps(context))
			} else {
				// With no current clicker, scans are throttled: if the last check was at 10:00, a
				// call at 10:20 reports "" without scanning and a call at 10:31 scans.
				if (currentTimeMs > (mLastCheck + THIRTY_MINS_MS)) {
					mLastCheck = currentTimeMs
					PrefUtils.saveToPrefs(AC_LAST_CHECK_KEY, mLastCheck.toString())
					lookForClickers(TimeTracking.getInstalledApps(context))
				} else {
					onClickerFound(context, "", cb)
					return@Runnable
				}
			}
			onClickerFound(context, currentStatus, cb)
		}
		Thread(runnable).start()
	}

	private fun checkClickerStatus(autoClicker: String, apps: List<InstalledApp>?): String {
		var foundClicker: InstalledApp? = null
		apps?.let {
			for(app in it) {
				// Only the remembered hash is compared here, so rechecking a known clicker stops
				// at the first match.
				if(Security.hashString(app.name) == autoClicker) {
					foundClicker = app
					break
				}
			}
		}
		if(foundClicker != null) {
			// save that the clicker is still running
			mLastCheck = System.currentTimeMillis()
			PrefUtils.saveToPrefs(AC_LAST_CHECK_KEY, mLastCheck.toString())
		}

		// If the known clicker is gone, this falls back to a full scan against the list.
		return if(foundClicker == null) lookForClickers(apps) else autoClicker
	}

	private fun lookForClickers(apps: List<InstalledApp>?): String {
		val currentTimeMs = System.currentTimeMillis()
		var foundClicker: InstalledApp? = null
		apps?.let {
			for (app in it) {
				if(mAutoClickers.contains(Security.hashString(app.name))) {
					foundClicker = app
					break
				}
			}
		}
		// A match replaces the current clicker; with no match it is cleared only when more than
		// two hours have passed since mLastCheck.
		if(foundClicker != null) {
			// save that the clicker found and is still running
			mCurrentClicker = Security.hashString(foundClicker!!.name)
			PrefUtils.saveToPrefs(AC_CURRENT_CLICKER_KEY, mCurrentClicker)
		} else if(currentTimeMs > (mLastCheck + TWO_HOURS_MS)) {
			// clicker was removed
			mCurrentClicker = ""
			PrefUtils.saveToPrefs(AC_CURRENT_CLICKER_KEY, mCurrentClicker)
		}

		return if (foundClicker == null) {
			""
		}
		else {
			Security.hashString(foundClicker!!.name)
		}
	}

	private fun onClickerFound(context: Context, clicker: String, cb: (String, Int) -> Unit) {
		Handler(Looper.getMainLooper()).post {

			// Only a clicker that differs from the recorded first one is logged and sent to the
			// server. The server's reply refreshes the first and second hashes later, so the block
			// check below still uses the earlier values.
			if(clicker.isNotEmpty() && mFirstClicker != clicker) {

				// log analytics that clicker found
				val eventParams = Bundle()
				eventParams.putString("PID", clicker)
				val eventType = if(mFirstClicker.isEmpty()) "FIRST_AUTOCLICKER_FOUND" else "SECOND_AUTOCLICKER_FOUND"
				Analytics.logEvent(eventType, eventParams, context)

				// log in db that the clicker was found
				CommunicationManager.getInstance(context).addAutoClicker(context, clicker,
					object : BrinetiaHttpResponseHandler() {
						override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
							super.onFailure(errorDomain, errorMessage, errCode)
							Analytics.logError(context, errorDomain, errorMessage, errCode)
						}
						override fun onSuccess(response: BrinetiaServerResponse?) {
							super.onSuccess(response)
							parsePastClickers(response?.data)
						}
					}
				)
			}

			// blocked if two clickers logged, or first clicker exists and new found clicker is different
			val alreadyClickedFirstTime = mFirstClicker.isNotEmpty() && clicker.isNotEmpty() && mFirstClicker != clicker
			val alreadyClickedSecondTime = mSecondClicker.isNotEmpty()
			// With first "A" and no second recorded, finding "B" blocks and gives code 2, while
			// finding "A" or "" gives code 1.
			val isBlocked = alreadyClickedFirstTime || alreadyClickedSecondTime

			if(isBlocked) {
				// make this user blocked
				val localUser = UserManager.localUser()
				localUser?.let {
					localUser.blocked = true
					UserManager.saveLocalUser(localUser)
				}
			}

			cb(clicker, if(isBlocked) 2 else 1)
		}
	}

	private fun parsePastClickers(response: JSONObject?) {
		// Both hashes are overwritten in memory and in preferences on every call.
		mFirstClicker = JSONParser.parseJSONString(response, "fac")
		PrefUtils.saveToPrefs(AC_FIRST_CLICKER_KEY, mFirstClicker)
		mSecondClicker = JSONParser.parseJSONString(response, "sac")
		PrefUtils.saveToPrefs(AC_SECOND_CLICKER_KEY, mSecondClicker)
	}

	private fun updateAutoClickerList(cb : () -> Unit) {
		val currentTimeMs = System.currentTimeMillis()
		// If the last fetch was at 08:00, any call before 10:00 skips the network and runs the
		// callback at once.
		if (localUser.blocked || currentTimeMs < (mLastFetch + TWO_HOURS_MS)) {
			cb()
			return
		}

		// Set before the request, so calls made while it is in flight also skip fetching.
		mLastFetch = currentTimeMs
		CommunicationManager.getInstance(context).getAutoClickerInfo(context,
			object : BrinetiaHttpResponseHandler() {
				override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
					super.onFailure(errorDomain, errorMessage, errCode)
					// Reset only in memory, so the next call retries while the saved time stays as
					// it was.
					mLastFetch = 0

					Analytics.logError(context, errorDomain, errorMessage, errCode)

					cb()
				}
				override fun onSuccess(response: BrinetiaServerResponse?) {
					super.onSuccess(response)

					PrefUtils.saveToPrefs(AC_LAST_FETCH_KEY, mLastFetch.toString())

					val clickers = JSONParser.parseJSONArray(response?.data, "cs")
					// An empty array leaves the cached list unchanged.
					if (clickers.length() > 0) {
						val acArray = ArrayList<String>()
						for(i in 0 until clickers.length()) {
							val newClicker = clickers.getString(i)
							acArray.add(newClicker)
						}
						mAutoClickers = acArray
						PrefUtils.saveList(AC_CLICKERS_KEY, mAutoClickers)
						Analytics.logEvent("AUTOCLICKER_LIST_UPDATE_SUCCESS", context)
					}

					parsePastClickers(response?.data)

					cb()
				}
			}
		)
	}
}
