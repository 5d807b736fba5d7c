/*
 * Header ledger item holding the context and LoyaltyStatus that LoyaltyHistoryHeaderHolder
 * renders.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import com.brinetia.brinetia.ledger.GemsLedgerItem

class LoyaltyHistoryHeaderItem(val context: Context, val status: LoyaltyStatus) : GemsLedgerItem(1)
