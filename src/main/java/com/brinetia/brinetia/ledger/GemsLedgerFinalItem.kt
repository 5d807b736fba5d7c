package com.brinetia.brinetia.ledger

/**
 * Closing sentence row, appended once a page comes back empty.
 */
class GemsLedgerFinalItem : GemsLedgerItem(GemsLedgerAdapter.FINAL_TYPE)
