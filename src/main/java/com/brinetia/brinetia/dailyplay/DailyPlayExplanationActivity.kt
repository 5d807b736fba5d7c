/*
 * Fills the shared explanation layout with the daily play title and body texts.
 */
package com.brinetia.brinetia.dailyplay

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * Full-screen explanation of how daily play works. The X and back both close it with a
 * slide-down exit.
 */
class DailyPlayExplanationActivity : BrinetiaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explanation)
        ScreenUtils.setDarkStatusBar(this)
        findViewById<TextView>(R.id.exp_title).setText(R.string.daily_play_explanation_title)
        findViewById<TextView>(R.id.exp_body).setText(R.string.daily_play_explanation_body)
        // The X goes through onBackPressed, so it gets the same slide-to-bottom exit as the back
        // key.
        findViewById<View>(R.id.exp_x).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super.onBackPressed has finished the activity and replaces the exit
        // animation. The screen underneath does not animate.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
