/*
 * Builds the app's "More" screen from a fixed set of row layouts and shows the installed version
 * name. `onCreate` binds every row: `setupRow` shows and labels a row and wires its click handler,
 * and `removeRow` hides it. Whether the promo, settings and chat rows appear depends on the local
 * user (guest or dev) and a feature flag. Each click logs an analytics event, then opens an
 * activity, a dialog or an external browser. The logout click shows the shared loader, and it is
 * dismissed either by the logout callback's `onFinal` or by `onResume`.
 */
package com.brinetia.brinetia.more

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.leaderboards.GlobalLeaderboardActivity
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog
import com.brinetia.brinetia.purchase.PurchasesActivity
import com.brinetia.brinetia.stringutils.Translator
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.TouchCaptureRelativeLayout

class MoreView : TouchCaptureRelativeLayout, MainView {

    /**
     * One loader instance, built with the view's context, is shared by the logout click and
     * `onResume`.
     */
    private var mProgressDialog: SweetLoader = SweetLoader(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @SuppressLint("SetTextI18n")
    override fun onCreate() {
        bindRowEvents()
        try {
            // If the package lookup throws `NameNotFoundException`, the version label keeps its
            // layout text. Flag 0 asks for no extra package data.
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionName
            // For a `versionName` of "2.3.1" the label reads "v2.3.1". A null `versionName` is
            // printed as "vnull" by the string template.
            findViewById<TextView>(R.id.app_version).text = "v$version"
        } catch (ignore: PackageManager.NameNotFoundException) { }
    }

    /**
     * Every row id is either set up or removed here. The user is read once, so later login-state
     * changes are not reflected until this runs again.
     */
    private fun bindRowEvents() {
        // Logout is the only emphasized row, so it gets centred text on the primary colour.
        setupRow(R.id.logout_row, R.string.more_logout, true, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_LOGOUT")
                mProgressDialog.show()
                // The loader is dismissed in `onFinal`, so it closes however the logout call
                // completes.
                AppManager.logout(context, true, object: BrinetiaCallback(context) {
                    override fun onFinal() {
                        mProgressDialog.dismiss()
                    }
                })
            }
        })

        setupRow(R.id.purchases_row, R.string.more_rewards, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_PURCHASES")
                val purchases_activity = Intent(context, PurchasesActivity::class.java)
                context.startActivity(purchases_activity)
            }
        })

        val user = UserManager.localUser()
        // A missing user is treated like a guest, and the promo row is hidden.
        if (user == null || user.isGuest) {
            removeRow(R.id.promo_row)
        } else {
            setupRow(R.id.promo_row, R.string.promo_invite_code, false, object : View.OnClickListener {
                override fun onClick(v: View) {
                    Analytics.logEvent("MORE_INVITE_DIALOG")
                    MistcodeDialog(context).show()
                }
            })
        }

        setupRow(R.id.feedback_row, R.string.more_feedback, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_FEEDBACK_DIALOG")
                FeedbackStarDialog(context, "more").show()
            }
        })

        setupRow(R.id.terms_row, R.string.more_terms, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_TERMS")
                val webActivity = Intent(context, WebActivity::class.java)
                // This extra key must match the one `WebActivity.onCreate` reads, otherwise that
                // activity returns without loading a page.
                webActivity.putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.terms_url))
                context.startActivity(webActivity)
            }
        })

        setupRow(R.id.privacy_row, R.string.more_privacy, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_PRIVACY")
                val webActivity = Intent(context, WebActivity::class.java)
                webActivity.putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.privacy_url))
                context.startActivity(webActivity)
            }
        })

        setupRow(R.id.support_row, R.string.more_support, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_SUPPORT")
                val webActivity = Intent(context, WebActivity::class.java)
                        .putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.support_url))
                        .putExtra("open_links_externally", true)
                context.startActivity(webActivity)
            }
        })

        setupRow(R.id.faq_row, R.string.more_faq, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_FAQ")
                var faqUrl = "https://support.app.example/hc"
                // Only "en" gets the category path. Every other language opens the base help URL.
                faqUrl += if (Translator.getLanguage() == "en") "/en-us/categories/115000216153-Android/" else ""
                val browser = Intent(Intent.ACTION_VIEW).setData(Uri.parse(faqUrl))
                // `FLAG_ACTIVITY_NEW_TASK` allows starting from a context that is not an Activity.
                browser.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                try {
                    context.startActivity(browser)
                } catch (anfe: ActivityNotFoundException) { }
            }
        })

        setupRow(R.id.tutorial_row, R.string.more_tutorial, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_TUTORIAL")
                // The tutorial state is reset before the restart, so the new main screen sees it
                // cleared.
                TutorialOverlay.resetTutorial()

                // Restart the main screen so the tutorial runs from the beginning
                val activity = context as? Activity
                // If the context is not an Activity, the tutorial is reset but the screen is not
                // restarted.
                if (activity != null) {
                    val mainActivity = Intent(context, MainActivity::class.java)
                    // `CLEAR_TOP` removes activities above an existing `MainActivity` in the task
                    // instead of stacking another copy.
                    mainActivity.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.finish()
                    activity.startActivity(mainActivity)
                }
            }
        })

        // The settings row exists only while the "time_service_notification" feature is enabled.
        if (FeatureManager.checkEnabled("time_service_notification")) {
            setupRow(R.id.settings_row, R.string.action_settings, false, object: View.OnClickListener {
                override fun onClick(v: View) {
                    Analytics.logEvent("MORE_SETTINGS")
                    val settings = Intent(context, SettingsActivity::class.java)
                    context.startActivity(settings)
                }
            })
        } else {
            removeRow(R.id.settings_row)
        }

        setupRow(R.id.leaderboard_row, R.string.leaderboard_title, false, object: View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.logEvent("MORE_GLOBAL_LEADERBOARD")
                val leaderboardActivity = Intent(context, GlobalLeaderboardActivity::class.java)
                context.startActivity(leaderboardActivity)
            }
        })

        // The chat row is shown only to dev users. A null user hides it.
        if (user == null || !user.isDev) {
            removeRow(R.id.chat_row)
        } else {
            setupRow(R.id.chat_row, R.string.chat_title, false, object: View.OnClickListener {
                override fun onClick(v: View) {
                    Analytics.logEvent("MORE_GOD_CHAT")
                    GodChatDialog(context).show()
                }
            })
        }
    }

    /**
     * `GONE` drops the row from layout, so its inner clickable child stops receiving touches too.
     */
    private fun removeRow(rowId: Int) {
        val layout = findViewById<ConstraintLayout>(rowId)
        layout.visibility = View.GONE
        layout.isClickable = false
        layout.setOnClickListener(null)
    }

    /**
     * Each row must contain children with ids `shrink` and `title`. The listener is attached to
     * the `shrink` child, not to the row itself.
     */
    private fun setupRow(rowId: Int, stringId: Int, emphasize: Boolean, onClick: View.OnClickListener) {
        val layout = findViewById<ConstraintLayout>(rowId)
        layout.visibility = View.VISIBLE
        layout.findViewById<ConstraintLayout>(R.id.shrink).isClickable = true
        layout.findViewById<ConstraintLayout>(R.id.shrink).setOnClickListener(onClick)
        val tv = layout.findViewById<TextView>(R.id.title)
        tv.text = context.getString(stringId)
        tv.textAlignment = if (emphasize) {
            TEXT_ALIGNMENT_CENTER
        } else {
            TEXT_ALIGNMENT_TEXT_START
        }
        // When `emphasize` is true the row uses `colorPrimary` with centred text. When false it
        // uses `colorBackground` with start-aligned text.
        val id = when (emphasize) {
            true -> R.attr.colorPrimary
            false -> R.attr.colorBackground
        }
        layout.setBackgroundColor(getAttrColor(context, id))
    }

    /**
     * Any loader still showing from a logout click is dismissed whenever the view resumes, whether
     * or not the callback has finished.
     */
    override fun onResume() {
        mProgressDialog.dismiss()
    }
}
