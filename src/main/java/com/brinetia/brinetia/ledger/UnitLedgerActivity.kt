/*
 * Runs the unit ledger screen: it inflates the layout, tints the status bar, sends the back button
 * through the slide-down exit, and redraws the units display for the local user each time the
 * screen resumes.
 */
package com.brinetia.brinetia.ledger

import android.os.Bundle
import android.view.View
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.UnitAwareActivity

class UnitLedgerActivity : BrinetiaActivity(), UnitAwareActivity {
    private val ledgerAdapter = UnitLedgerAdapter(this, false)

    override fun onResume() {
        super.onResume()
        ScreenUtils.updateUnitsView(this, UserManager.localUser())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_ledger)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        super.onDestroy()
        ledgerAdapter.clearItems()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This is called after super so the closing transition replaces the default one: the
        // screen underneath stays still while this one slides down.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
