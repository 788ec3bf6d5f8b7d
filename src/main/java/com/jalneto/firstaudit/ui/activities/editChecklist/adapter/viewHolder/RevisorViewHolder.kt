/*
 * Binds the revisor row. The name and end-date fields show the revisor's data, send taps to the
 * listener, and switch their hint colour to red when a revisor is required. Text and background
 * colours come from the configured palette.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.widget.TextView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.extensions.convertToString
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import android.view.View
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

class RevisorViewHolder(itemView: View,
                        private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener) : BaseViewHolder(itemView) {
    // The layout's own hint colours, read before any bind turns them red.
    private val revisorHintColor = itemView.findViewById<TextView>(R.id.textViewRevisorName).hintTextColors.defaultColor
    private val endDateHintColor = itemView.findViewById<TextView>(R.id.textViewRevisorEndDatum).hintTextColors.defaultColor

    override fun bind(modelView: ViewType<*>) {
        // The cast throws if any other ViewType reaches this holder.
        val revisor = (modelView as RevisorViewType).data()

        val revisorTextView = itemView.findViewById<TextView>(R.id.textViewRevisorName)
        revisorTextView.apply {
            text = revisor.fullName

            // The whole view type is passed so the listener knows which row was tapped.
            setOnClickListener {
                editCheckListOnItemClickListener.changeRevisor(modelView)
            }

            // The else branch restores the captured default, because a recycled view may still
            // carry red from an earlier required row.
            hintTextColor =
                    if (revisor.isRevisorRequired) {
                        context.color(R.color.HintRed)
                    } else
                        revisorHintColor

            textColor = configurationModules.colors.c8
            backgroundColor = configurationModules.colors.c9
        }

        val revisorEndDatumTextView = itemView.findViewById<TextView>(R.id.textViewRevisorEndDatum)
        revisorEndDatumTextView.apply {

            val dateString =
                    revisor.revisorEndDate?.convertToString("dd.MM.yyyy") ?: ""
            text = dateString

            setOnClickListener {
                editCheckListOnItemClickListener.changeRevisorDate(modelView)
            }

            hintTextColor =
                    if (revisor.isRevisorRequired) {
                        context.color(R.color.HintRed)
                    } else
                        endDateHintColor

            textColor = configurationModules.colors.c8
            backgroundColor = configurationModules.colors.c9
        }
    }
}
