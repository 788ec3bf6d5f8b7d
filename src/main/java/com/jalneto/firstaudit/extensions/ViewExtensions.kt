package com.jalneto.firstaudit.extensions

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * A null receiver returns null. A CoordinatorLayout or the android.R.id.content frame wins at
 * once. Otherwise the last FrameLayout seen, the highest one in the hierarchy, is returned.
 */
fun View?.findSuitableParent(): ViewGroup? {
    var fallback: ViewGroup? = null
    var v = this
    do {
        if (v is CoordinatorLayout) {
            // We've found a CoordinatorLayout, use it
            return v
        } else if (v is FrameLayout) {
            if (v.getId() == android.R.id.content) {
                // If we've hit the decor content view, then we didn't find a CoL in the
                // hierarchy, so use it.
                return v
            } else {
                // It's not the content view but we'll use it as our fallback
                fallback = v
            }
        }
        if (v != null) {
            // Else, we will loop and crawl up the view hierarchy and try to find a parent
            val parent = v.getParent()
            v = if (parent is View) parent else null
        }
    } while (v != null)
    // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
    return fallback
}
