/*
 * Binds the add-question button row. The model passed in is ignored, the button takes its
 * background and text colours from the configured palette, and taps go to the listener's
 * addNeuQuestion.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.Button
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ButtonViewHolder(itemView: View,
                       private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener)
    : BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {

        itemView.findViewById<Button>(R.id.buttonBegehungsFragen).apply {
            this.backgroundColor = configurationModules.colors.c2
            this.textColor = configurationModules.colors.c3
            // Setting the listener on every bind replaces any earlier one, so a recycled row fires
            // only once per tap.
            this.setOnClickListener() {
                editCheckListOnItemClickListener.addNeuQuestion()
            }
        }


    }
}
