package com.brinetia.common.pagination

/**
 * Marks a model that a list shows as one item.
 */
interface Item
