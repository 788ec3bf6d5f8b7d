/*
 * Common base for the checklist editor's view holders; each subclass fills its itemView from any
 * ViewType passed to bind.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(modelView: ViewType<*>)
}
