/*
 * Renders a row as nothing, whatever model it is given.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

class EmptyViewHolder( itemView: View) : BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        itemView.visibility = View.GONE
        // Zero-sized params stop the hidden row from leaving a gap in the list.
        itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
    }
}
