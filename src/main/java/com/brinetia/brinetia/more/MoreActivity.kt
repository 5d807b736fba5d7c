/*
 * Hosts the MoreView menu as a full-screen activity that slides down on exit. It can also pass
 * straight through to another screen named in its launch intent.
 */
package com.brinetia.brinetia.more

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.purchase.PurchasesActivity
import com.brinetia.brinetia.utils.ScreenUtils

class MoreActivity : BrinetiaActivity() {

    private var moreView : MoreView? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit slide is applied after super.onBackPressed. The close button below calls this
        // method, so it gets the same animation.
        this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setDarkStatusBar(this)
        setContentView(R.layout.activity_more)

        moreView = findViewById(R.id.more_container)
        moreView?.setTouchCaptureEnabled(false)
        moreView?.onCreate()

        moreView?.findViewById<View>(R.id.activity_top)?.visibility = View.VISIBLE
        moreView?.findViewById<View>(R.id.more_close_activity_button)?.setOnClickListener {
            onBackPressed()
        }

        // Only "my_rewards" and "settings" launch anything; a missing or unknown value leaves the
        // menu showing.
        val activityToStart = intent?.getStringExtra("open_activity_from_more_menu")
        if (activityToStart == null) {
            return
        } else {
            val intent2 = when (activityToStart) {
                "my_rewards" -> Intent(this, PurchasesActivity::class.java)
                "settings" -> Intent(this, SettingsActivity::class.java)
                else -> return
            }

            // REORDER_TO_FRONT brings an existing instance of the target forward instead of
            // stacking a new one.
            intent2.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent2)
            overridePendingTransition(R.anim.nothing, R.anim.nothing)
        }
    }

}
