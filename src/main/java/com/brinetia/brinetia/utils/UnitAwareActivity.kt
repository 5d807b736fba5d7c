package com.brinetia.brinetia.utils

/**
 * Callbacks for credit and gem counts; both do nothing by default.
 */
interface UnitAwareActivity {

    fun onUpdateUnits(credits: Int) {

    }

    fun onUpdateGems(gems: Int) {

    }
}
