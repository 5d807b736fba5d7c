/*
 * Steps through walkthrough pages with one activity instance per page, carrying the page index in
 * the WALKTHROUGH_PAGE extra. Moving forward starts a new instance for the next index, so going
 * back simply pops the stack. When no next page exists, AppManager.goToAppropriateScreen takes
 * over. Page content comes from WalkthroughManager; with no pages loaded, onCreate leaves at once.
 */
package com.brinetia.brinetia.profile.create.walkthrough

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.DotCount
import com.brinetia.brinetia.listeners.SwipeListener

class WalkthroughActivity: BrinetiaActivity(){

    companion object{
        const val WALKTHROUGH_PAGE = "page"
    }

    private var page = 0

    private fun goNext(){
        // Past the last page, e.g. page 2 of three, getData(3) is null and the walkthrough ends.
        if(WalkthroughManager.getData(page + 1) == null){
            AppManager.goToAppropriateScreen(this)
        }else{
            val intent = Intent(this, WalkthroughActivity::class.java)
            intent.putExtra(WALKTHROUGH_PAGE, page + 1)
            startActivity(intent)
        }
        overridePendingTransition(R.anim.fade_in_slowly, R.anim.fade_out_slowly)
    }

    private fun setUpClickListeners(){
        // Both touch zones share their first two callbacks and differ only in the third: the right
        // zone advances, the left goes back.
        val rightTouch = SwipeListener(this,
            ::onBackPressed,
            ::goNext,
            ::goNext)
        val leftTouch = SwipeListener(this,
            ::onBackPressed,
            ::goNext,
            ::onBackPressed)
        findViewById<View>(R.id.rightClick).setOnTouchListener(rightTouch)
        findViewById<View>(R.id.leftClick).setOnTouchListener(leftTouch)
    }

    override fun onBackPressed() {
        // On page 0, getData(-1) returns null, so back is ignored and the first page cannot be
        // left this way.
        if(WalkthroughManager.getData(page - 1) != null){
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in_slowly, R.anim.fade_out_slowly)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)
        page = intent.getIntExtra(WALKTHROUGH_PAGE, 0)
        val data = WalkthroughManager.getData(page)
        if(data == null){
            AppManager.goToAppropriateScreen(this)
        }else {
            // Marks the walkthrough seen as soon as any page is displayed.
            WalkthroughManager.setSeen()
            findViewById<LottieAnimationView>(R.id.walkthroughAnimation).setAnimation(data.animation)
            findViewById<LottieAnimationView>(R.id.walkthroughAnimation).playAnimation()
            findViewById<BrinetiaBoldTextView>(R.id.walkthroughText).text = data.text
            findViewById<DotCount>(R.id.dotCount).setUpDots(data.index)
            setUpClickListeners()
        }
    }
}
