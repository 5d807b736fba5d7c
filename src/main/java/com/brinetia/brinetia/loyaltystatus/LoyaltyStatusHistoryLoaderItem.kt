package com.brinetia.brinetia.loyaltystatus

import com.brinetia.brinetia.ledger.GemsLedgerItem

/**
 * Row shown while the next page of the loyalty history loads.
 */
class LoyaltyStatusHistoryLoaderItem : GemsLedgerItem(LoyaltyStatusHistoryAdapter.LOADER_TYPE) {
    override fun isLoader(): Boolean = true
}
