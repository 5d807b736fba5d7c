package com.brinetia.brinetia.ledger

/**
 * Date header row of the gems ledger; ts is the day's first shown entry.
 */
class GemsLedgerDateItem(val ts: Long) : GemsLedgerItem(GemsLedgerAdapter.DATE_TYPE)
