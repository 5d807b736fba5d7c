/*
 * The view reference lives only between onCreateView and onDestroyView. In that time the view gets
 * onCreate once it is attached, onResume on each resume and onDestroy before the reference is
 * dropped.
 */
package com.brinetia.brinetia.bonus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinetia.brinetia.R

/**
 * Hosts a BonusUnitsView as a pager page and forwards the fragment lifecycle to it.
 */
class BonusUnitsFragment : Fragment() {
    private var bonusUnitsView: BonusUnitsView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast requires fragment_bonus to have a BonusUnitsView as its root; any other root
        // throws ClassCastException.
        return (inflater.inflate(R.layout.fragment_bonus, container, false) as BonusUnitsView)
            .also { bonusUnitsView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bonusUnitsView?.onCreate()
    }

    override fun onResume() {
        super.onResume()
        bonusUnitsView?.onResume()
    }

    override fun onDestroyView() {
        bonusUnitsView?.onDestroy()
        // Cleared because a pager fragment can outlive its view; until the next onCreateView the
        // null-safe calls do nothing.
        bonusUnitsView = null
        super.onDestroyView()
    }
}
