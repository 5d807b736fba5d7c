/*
 * Hosts the bonus units screen: onCreate shows and titles the action bar, then calls onCreate on
 * the embedded BonusUnitsView, and onResume and onDestroy are passed on to it. Both the system
 * back press and the action bar back button close the screen with the same slide-to-bottom exit
 * animation.
 */
package com.brinetia.brinetia.bonus

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils

class BonusUnitsActivity : BrinetiaActivity() {

    private var bonusUnitsView: BonusUnitsView? = null

    /**
     * overridePendingTransition runs after super has finished the activity, so it replaces the
     * default exit animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_bonus_units)
        val actionBar: ViewGroup = findViewById(R.id.actionBarHolder)
        actionBar.visibility = View.VISIBLE
        val actionBarTitle: TextView = findViewById(R.id.actionBarTitle)
        actionBarTitle.text = getString(R.string.bonus_units_title)
        val backButton: ImageView = findViewById(R.id.actionBarBackButton)
        backButton.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
        }
        // If the layout has no bonus_units_view, this stays null and the lifecycle forwarding
        // below does nothing.
        bonusUnitsView = findViewById<BonusUnitsView>(R.id.bonus_units_view)?.apply {
            onCreate()
            setUpActionBar {
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        bonusUnitsView?.onResume()
    }

    override fun onDestroy() {
        // The view saves its scroll state before super tears the activity down.
        bonusUnitsView?.onDestroy()
        super.onDestroy()
    }

    /**
     * The back button keeps only one click listener, so calling this replaces any handler set
     * earlier.
     */
    fun setUpActionBar(backAction: (View) -> Unit) {
        val actionBar: View = findViewById(R.id.actionBarHolder)
        actionBar.visibility = View.VISIBLE
        val backButton: View = findViewById(R.id.actionBarBackButton)
        backButton.setOnClickListener {
            backAction.invoke(it)
        }
        val actionBarTitle: TextView = findViewById(R.id.actionBarTitle)
        actionBarTitle.setText(R.string.bonus_units_title)
    }
}
