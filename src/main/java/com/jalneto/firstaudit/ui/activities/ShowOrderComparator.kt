/*
 * Sorts elements by ascending showOrder, casting each to FASlug; an element of another type throws
 * ClassCastException.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FASlug

class ShowOrderComparator<T> : Comparator<T> {
  override fun compare(o: T, o1: T): Int = compareValues((o as FASlug).showOrder, (o1 as FASlug).showOrder)
}
