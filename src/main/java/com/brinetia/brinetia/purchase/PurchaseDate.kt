/*
 * Date header entry in the purchase list, carrying only a timestamp.
 */
package com.brinetia.brinetia.purchase

class PurchaseDate(ts: Long) : Purchase(ts = ts)
