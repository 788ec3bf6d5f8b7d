package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FASlug

/**
 * Orders FASlug items by their showOrder.
 */
internal class SlugsByShowOrder<T> : Comparator<T> {
    /**
     * Both items must be FASlug, or the cast throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues((a as FASlug).showOrder, (b as FASlug).showOrder)
    }
}
