/*
 * A full-screen ledger with a header showing the current unit or gem balance above a view pager,
 * where tab 0 is units and tab 1 is gems. The four balance fields are loaded from the local user
 * in onCreate and again in onResume. Each time renderHeader runs, it builds a new
 * UnitGemLedgerRenderer from those fields. currentTab records the last tab rendered; because it
 * starts at -1, the first render also sets the icons, and later renders of the same tab refresh
 * only the text. The info area opens UnitGemBalanceDialog for the current tab, and the close
 * button logs an analytics event before finishing.
 */
package com.brinetia.brinetia.ledger

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ScreenUtils

class UnitGemLedgerActivity : BrinetiaActivity() {

    private var currentUnits = 0
    private var currentGems = 0
    private var totalEarnedUnits = 0
    private var totalEarnedGems = 0
    private var mViewPager: UnitGemLedgerViewPager? = null
    /**
     * -1 matches no tab, so the first renderHeader call always loads the icons; useGems also reads
     * this value to decide the dialog's mode.
     */
    private var currentTab = -1

    override fun onBackPressed() {
        super.onBackPressed()
        // Uses the same exit transition as the close button.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_unit_gem_ledger)
        // Must run before renderHeader so the header shows the user's numbers rather than the zero
        // defaults.
        updateUnitsAndGems()

        // Tab 0 shows units, tab 1 shows gems
        val startingTabInt = if (intent.getBooleanExtra(GEMS_PAGE_EXTRA, false)) 1 else 0
        // Rendering here fills the header and icons without waiting for any callback from the
        // pager.
        renderHeader(startingTabInt)

        mViewPager = findViewById(R.id.unit_gem_ledger_viewpager)
        mViewPager?.setupViewPager(
            this,
            supportFragmentManager
        ) {
            // On each tab change, the header is re-rendered with the new index, which swaps both
            // text and icons.
            renderHeader(it)
        }
        findViewById<View>(R.id.x_button).setOnClickListener {
            // The balances logged are the values from the most recent updateUnitsAndGems call.
            val bundle = Bundle().apply {
                putBoolean(
                    "IS_GEMS_PAGE",
                    startingTabInt == 1
                )
                putInt(
                    "CURRENT_GEMS",
                    currentGems
                )
                putInt(
                    "CURRENT_UNITS",
                    currentUnits
                )
            }
            Analytics.logEvent(
                "UNIT_GEM_LEDGER_ACTIVITY_DISMISSED",
                bundle
            )
            finish()
            overridePendingTransition(
                R.anim.nothing,
                R.anim.fadeout
            )
        }
        findViewById<View>(R.id.unit_gem_ledger_info_mask).setOnClickListener(OneTimeClickListener{
            // The dialog gets the balances as last refreshed, and useGems() reads currentTab, so
            // the dialog follows the tab the header last rendered.
            UnitGemBalanceDialog(
                this,
                currentUnits,
                currentGems,
                totalEarnedUnits,
                totalEarnedGems,
                useGems()
            ).show()
        })
        mViewPager?.apply {
            // currentTab already equals startingTabInt at this point, so a render for this page
            // would refresh only the text.
            setCurrentItem(startingTabInt)
        }
    }

    override fun onResume() {
        super.onResume()
        // Balances are re-read on every resume, including right after onCreate. currentTab is
        // unchanged, so the following render rewrites only the title and amount.
        updateUnitsAndGems()
        renderHeader(currentTab)
    }

    private fun renderHeader(selectedTab: Int) {
        // Only 1 means gems; any other value, including -1, renders units.
        val useGems = selectedTab == 1
        val unitGemLedger = UnitGemLedgerRenderer(
            this, currentUnits, currentGems, totalEarnedUnits, totalEarnedGems, useGems
        )
        findViewById<TextView>(R.id.unit_gem_ledger_title).text = unitGemLedger.unitGemLedgerActivityTitle
        findViewById<TextView>(R.id.unit_gem_ledger_current_progress).text = unitGemLedger.unitGemLedgerActivityProgress

        // Icons only need updating when the tab changes
        if (currentTab == selectedTab)
            return
        currentTab = selectedTab

        findViewById<ImageView>(R.id.unit_gem_ledger_image).setImageDrawable(
            createDrawable(this, unitGemLedger.unitGemLedgerActivityTitleImage)
        )
        findViewById<ImageView>(R.id.unit_gem_ledger_current_progress_image).setImageDrawable(
            createDrawable(this, unitGemLedger.unitGemLedgerActivityProgressImage)
        )
    }

    private fun updateUnitsAndGems() {
        // With no local user, the fields keep their previous values, which are the zero defaults
        // until a user is first found; credits maps to units, and totalUnits maps to earned units.
        UserManager.localUser()?.apply {
            this@UnitGemLedgerActivity.currentGems = gems
            this@UnitGemLedgerActivity.currentUnits = credits
            this@UnitGemLedgerActivity.totalEarnedGems = totalEarnedGems
            this@UnitGemLedgerActivity.totalEarnedUnits = totalUnits
        }
    }

    private fun useGems(): Boolean {
        return currentTab == 1
    }

    companion object {
        const val GEMS_PAGE_EXTRA = "gems_page"
    }
}
