/*
 * Swipe callback for the dashboard RecyclerView, attached through ItemTouchHelper with the drag
 * and swipe directions passed in. Drawing and clearing both go through foreground, so the same
 * view is moved while swiping and reset afterwards, while the row's other children stay put. The
 * finished swipe is handed on, and removing or restoring the row is left to the listener.
 */
package com.jalneto.firstaudit.utility

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R

/**
 * Swipe handling for the dashboard list: only the row's view_foreground moves, uncovering what
 * lies behind it; a finished swipe goes to the listener with the row's position.
 */
class RecycleViewDashboardActivityHelper(
    dragDirs: Int,
    swipeDirs: Int,
    private val listener: RecyclerItemTouchHelperListener
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * Accepts every move without touching the adapter.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = true

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // absoluteAdapterPosition is the position in the whole adapter; RecyclerView gives
        // NO_POSITION (-1) if the holder is no longer bound.
        listener.onSwiped(viewHolder, direction, viewHolder.absoluteAdapterPosition)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Translating only the foreground by dX keeps the row's other children in place, so they
        // show through as it slides.
        getDefaultUIUtil().onDraw(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Must reset the same view that onChildDraw moved; otherwise a recycled row would keep its
        // swipe offset.
        getDefaultUIUtil().clearView(foreground(viewHolder))
    }

    /**
     * Rows whose layout has no view_foreground fall back to the whole itemView and slide as one
     * piece.
     */
    private fun foreground(viewHolder: RecyclerView.ViewHolder): View =
        viewHolder.itemView.findViewById<View>(R.id.view_foreground) ?: viewHolder.itemView

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }
}
