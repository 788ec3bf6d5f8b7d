/*
 * Shows one checklist answer as yes, no and optional not-relevant image buttons in a list row, and
 * reports taps back to the edit screen. bind reads the stored answer code ("1" yes, "0" no, "2"
 * not relevant), highlights the matching button through setAnswer, and wires each button to send
 * that same code to the listener in a ChangeComponent. The holder never changes its own highlight
 * on a tap; the new state shows only when bind runs again with updated data.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource

class YesNoNotRelevantAnswerViewHolder(
    itemView: View,
    private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener
) : BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {
        // The cast throws if the adapter passes any other ViewType, so this holder must only be
        // created for YesNoNotRelevantAnswerViewType rows.
        val mvAnswer = (modelView as YesNoNotRelevantAnswerViewType).data()
        //set selected
        when {
            // An empty answer means nothing is chosen, so all three buttons get their default
            // colour and unselected image.
            mvAnswer.answer.isEmpty() -> setAnswer()
            // Each branch calls setAnswer once, resetting all three buttons and then overriding
            // only the chosen one. For example, "0" gives yes and not relevant pdfC8, and no gets
            // pdfC7. A code outside "", "1", "0" and "2" matches no branch, so the three buttons
            // are left unchanged.
            mvAnswer.answer.equals("1", ignoreCase = true) ->
                setAnswer(jaBackgroundColor = configurationModules.colors.pdfC6)
            mvAnswer.answer.equals("0", ignoreCase = true) ->
                setAnswer(noBackgroundColor = configurationModules.colors.pdfC7)
            mvAnswer.answer.equals("2", ignoreCase = true) ->
                setAnswer(
                    notRelevantBackgroundColor = configurationModules.colors.pdfC7,
                    notRelevantImageResource = R.drawable.ic_not_relevant_selected
                )
        }

        //yes click listener
        itemView.findViewById<ImageView>(R.id.jaCheckBox).setOnClickListener {
            // Sends the question ID, answer ID and code "1" without touching the views; the
            // listener is expected to update the data and rebind.
            editCheckListOnItemClickListener
                .questionChange(
                    ChangeComponent(
                        modelView.questionID(),
                        mvAnswer.id, change = "1"
                    )
                )
        }

        //no click listener
        itemView.findViewById<ImageView>(R.id.noCheckBox).setOnClickListener {
            editCheckListOnItemClickListener
                .questionChange(
                    ChangeComponent(
                        modelView.questionID(),
                        mvAnswer.id, change = "0"
                    )
                )
        }

        //set not relevant only on yes_no_not type
        if (mvAnswer.type == "yes_no_not") {
            // The not-relevant button appears only when the answer type is exactly "yes_no_not",
            // and only then does it get a click listener sending "2".
            itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).visibility = View.VISIBLE

            //not relevant click listener
            itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).setOnClickListener {
                editCheckListOnItemClickListener
                    .questionChange(
                        ChangeComponent(
                            modelView.questionID(),
                            mvAnswer.id, change = "2"
                        )
                    )

            }
        } else {
            // GONE, rather than INVISIBLE, frees the button's space in the row.
            itemView.findViewById<ImageView>(R.id.notRelevantCheckBox).visibility = View.GONE
        }

    }

    /**
     * Each default is the unselected look, so callers pass only the values for the one button they
     * highlight.
     */
    private fun setAnswer(
        jaBackgroundColor: Int = configurationModules.colors.pdfC8,
        jaImageResource: Int = R.drawable.bt_yes_ok,
        noBackgroundColor: Int = configurationModules.colors.pdfC8,
        noImageResource: Int = R.drawable.bt_no_ok,
        notRelevantBackgroundColor: Int = configurationModules.colors.pdfC8,
        notRelevantImageResource: Int = R.drawable.ic_not_relevant
    ) {
        //yes
        val jaCheckBox = itemView.findViewById<ImageView>(R.id.jaCheckBox)
        jaCheckBox.backgroundColor = jaBackgroundColor
        jaCheckBox.imageResource = jaImageResource
        //no
        val noCheckBox = itemView.findViewById<ImageView>(R.id.noCheckBox)
        noCheckBox.backgroundColor = noBackgroundColor
        noCheckBox.imageResource = noImageResource
        //not relevant
        val notRelevantCheckBox = itemView.findViewById<ImageView>(R.id.notRelevantCheckBox)
        notRelevantCheckBox.backgroundColor = notRelevantBackgroundColor
        notRelevantCheckBox.imageResource = notRelevantImageResource
    }

}
