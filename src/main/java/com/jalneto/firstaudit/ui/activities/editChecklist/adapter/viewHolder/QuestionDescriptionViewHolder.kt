/*
 * Binds a question description or header row by filling the text, picking colours by the
 * description's type, and managing the collapse icon and its click. Header rows send collapse taps
 * to the listener's collapseHeader, and other rows have that click cleared. changeIcon shows or
 * hides the icon and, for headers, swaps the image according to the description's isVisible flag.
 * When multi-language is enabled, a long press asks the listener for a translation.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import org.jetbrains.anko.textColor

class QuestionDescriptionViewHolder(itemView: View,
                                    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener)
    : BaseViewHolder(itemView) {


    override fun bind(modelView: ViewType<*>) {
        // The cast throws if the adapter hands this holder any other ViewType.
        val questionDescription = (modelView as QuestionDescriptionViewType).data()
        val questionDescriptionTextView = itemView.findViewById<TextView>(R.id.questionDescriptionTextView)
        questionDescriptionTextView.text = questionDescription.description

        // Type matching ignores case, so "HEADER" counts as a header. Clearing the listener for
        // non-headers stops a recycled header view from still collapsing.
        if (questionDescription.type.equals("header", true))
            itemView.findViewById<ImageView>(R.id.collapseButton).setOnClickListener {
                editCheckListOnItemClickListener.collapseHeader(modelView)
            }
        else
            itemView.findViewById<ImageView>(R.id.collapseButton).setOnClickListener(null)

        itemView.findViewById<TextView>(R.id.questionDescriptionTextView).apply {
            // Headers and sub-headers use fixed palette pairs. Any other type is a plain question
            // whose text turns red when it is required.
            when {
                questionDescription.type.equals("header", true) -> {
                    this.textColor = configurationModules.colors.c12
                    this.setBackgroundColor(configurationModules.colors.c5)
                }

                questionDescription.type.equals("sub_header", true) -> {
                    this.textColor = configurationModules.colors.c21
                    this.setBackgroundColor(configurationModules.colors.c20)
                }
                else -> {
                    val textColor =
                            if (questionDescription.isRequired)
                                context.color(R.color.Red)
                            else
                                configurationModules.colors.c8

                    this.textColor = textColor
                    this.setBackgroundColor(configurationModules.colors.c7)
                }
            }



            // Only a header with a visible icon gets a state image. Every other case just shows or
            // hides the icon and keeps whatever image it had.
            if (questionDescription.type.equals("header", true) && questionDescription.isIconVisible) {
                changeIcon(questionDescription.isIconVisible, true, questionDescription.isVisible)
            } else
                changeIcon(modelView.data().isIconVisible)

            if (configurationModules.enabledModules.multiLanguage)
                itemView.setOnLongClickListener {
                    editCheckListOnItemClickListener.showTranslation(modelView)

                    true
                }
        }
    }

    private fun changeIcon(isVisible: Boolean, isHeader: Boolean = false, state: Boolean = true) {
        val collabseButoon = itemView.findViewById<ImageView>(R.id.collapseButton)

        // With isHeader true, state true shows the unhide image and false shows the hide image.
        // With isHeader false, the image is left untouched.
        if (isVisible) {
            collabseButoon.visibility = View.VISIBLE
            collabseButoon.setColorFilter(configurationModules.colors.c12)
            if (isHeader && state) {
                collabseButoon.setImageResource(R.drawable.ic_unhide_question)
                collabseButoon.setBackgroundColor(configurationModules.colors.c5)
            } else if (isHeader && !state) {
                collabseButoon.setImageResource(R.drawable.ic_hide_question)
                collabseButoon.setBackgroundColor(configurationModules.colors.c5)

            }
        } else
            collabseButoon.visibility = View.GONE
    }
}
