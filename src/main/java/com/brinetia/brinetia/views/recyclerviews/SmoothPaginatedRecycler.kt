/*
 * A paginated RecyclerView whose horizontal mode hands horizontal drags to its children and takes
 * vertical drags itself. The direction is locked for each gesture once one axis passes the touch
 * slop. Vertical mode leaves interception to the base class. When a finger lifts on the list
 * itself, any registered video view is paused and any registered shrinkable view is cancelled
 * before normal touch handling.
 */
package com.brinetia.brinetia.views.recyclerviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.video.BrinetiaVideoView
import com.brinetia.brinetia.views.Shrinkable

open class SmoothPaginatedRecycler(context: Context, attrs: AttributeSet) : PaginatedRecycler(context, attrs) {
    companion object {
        const val HORIZONTAL_TYPE = 0
        const val VERTICAL_TYPE = 1
    }

    private var mPrevX: Float = 0F
    private var mPrevY: Float = 0F
    private var stayHor: Boolean = false
    private var stayVert: Boolean = false
    private var mTouchSlop: Int

    var scrollType = HORIZONTAL_TYPE
        /**
         * Renamed for the JVM so it does not clash with the explicit setScrollType function below.
         */
        @JvmName("setScrollTypeValue") set

    /**
     * Only the most recent view passed to each setter is kept.
     */
    private var videoView: BrinetiaVideoView? = null
    private var shrinkView: Shrinkable? = null

    init {
        val configuration: ViewConfiguration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
        setScrollingTouchSlop(mTouchSlop * 2)
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        // Smooth scrolling is disabled
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        // Any value other than VERTICAL_TYPE gets the direction-locking logic, not just
        // HORIZONTAL_TYPE.
        if (scrollType != VERTICAL_TYPE) {
            return when (e?.action) {
                MotionEvent.ACTION_DOWN -> {
                    mPrevX = e!!.x
                    mPrevY = e.y
                    stayHor = false
                    stayVert = false
                    stopScroll()
                    super.onInterceptTouchEvent(e)
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(e!!.x - mPrevX)
                    val dy = Math.abs(e.y - mPrevY)

                    when {
                        // This is the reverse of ChildSmoothPaginatedRecycler. A horizontal lock
                        // returns false so children keep the gesture, and a vertical lock returns
                        // true so this list takes it.
                        stayHor -> false

                        stayVert -> true

                        dx > mTouchSlop && dx > dy -> {
                            stayHor = true
                            false
                        }

                        dy > mTouchSlop && dy > dx -> {
                            stayVert = true
                            true
                        }

                        else -> super.onInterceptTouchEvent(e)
                    }
                }

                else -> super.onInterceptTouchEvent(e)
            }
        } else {
            return super.onInterceptTouchEvent(e)
        }
    }

    fun setScrollType(scrollType: Int){
        this@SmoothPaginatedRecycler.scrollType = scrollType
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_UP events that reach this view's own onTouchEvent trigger the pause and
        // cancel. The event is still passed on to super.
        if (event.action == MotionEvent.ACTION_UP) {
            if(videoView != null)
                videoView?.let {
                    it.pause()
                }
            if(shrinkView != null)
                shrinkView?.let {
                    it.forceCancel()
                }
        }
        return super.onTouchEvent(event)
    }

    fun setVideoView(videoView: BrinetiaVideoView){
        this@SmoothPaginatedRecycler.videoView = videoView
    }

    fun setShrinkView(shrinkView: Shrinkable){
        this@SmoothPaginatedRecycler.shrinkView = shrinkView
    }
}
