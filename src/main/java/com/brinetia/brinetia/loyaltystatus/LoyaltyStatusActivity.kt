/*
 * Hosts the loyalty status screen. It sets the title and lets LoyaltyStatusViewPager build its
 * pages from the support fragment manager. The caller can pick the opening page through the
 * PAGE_EXTRA intent extra. The on-screen back button and the system back action both close the
 * screen with the same fade-out transition.
 */
package com.brinetia.brinetia.loyaltystatus

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R

class LoyaltyStatusActivity : BrinetiaActivity() {
    private var mViewPager: LoyaltyStatusViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_loyalty_status)

        // A missing extra falls back to DETAILS_PAGE (0).
        val toPage = this@LoyaltyStatusActivity.intent.getIntExtra(LoyaltyStatusActivity.Companion.PAGE_EXTRA, LoyaltyStatusActivity.Companion.DETAILS_PAGE)

        val title  = findViewById<TextView>(R.id.title)
        title.text = this@LoyaltyStatusActivity.getString(R.string.loyalty_status_title)

        mViewPager = findViewById(R.id.viewpager)
        mViewPager?.setupViewPager(this, supportFragmentManager)
        
        val back = findViewById<View>(R.id.back_button)
        back.setOnClickListener(View.OnClickListener({
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.fadeout)
        }))

        // Only indices above 0 are selected explicitly. For example, an extra of 2 (HISTORY_PAGE)
        // calls setCurrentItem(2), while 0 leaves the pager on its starting page.
        if (toPage > 0) {
            mViewPager?.setCurrentItem(toPage)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.fadeout)
    }

    companion object {
        const val PAGE_EXTRA = "loyalty_page_extra"
        const val TO_BENEFITS_PAGE = "to_benefits_page"
        const val DETAILS_PAGE = 0
        const val BENEFITS_PAGE = 1
        const val HISTORY_PAGE = 2
    }
}
