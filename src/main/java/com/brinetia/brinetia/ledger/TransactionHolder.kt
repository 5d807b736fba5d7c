package com.brinetia.brinetia.ledger

/**
 * A units-ledger row holder; UnitLedgerAdapter hands each one its transaction.
 */
interface TransactionHolder {
    fun onBind(transaction: UnitTransaction?)
}
