/*
 * Binds one selectable answer row. It shows the answer's name in configured colours and draws the
 * check image as selected only when the stored answer is "1". A tap hides the keyboard and reports
 * a ChangeComponent for this question and answer to the adapter's listener.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.hideKeyboard
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

class SingleMultipleAnswerViewHolder(itemView: View, private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener):
        BaseViewHolder(itemView){

    /**
     * Both colours are read once when the holder is created, not on each bind.
     */
    private var clearColor = configurationModules.colors.pdfC8
    private var jaPressedColor = configurationModules.colors.pdfC6

    override fun bind(modelView: ViewType<*>) {
        val data = modelView.data() as MVAnswer

        itemView.findViewById<TextView>(R.id.editTxtAntwort).run {
            text = data.name
            backgroundColor = configurationModules.colors.c7
            textColor = configurationModules.colors.c8
        }

        itemView.findViewById<ImageView>(R.id.checkBoxAntwort).run {

            // The comparison ignores case, and "1" is the only selected value; any other string,
            // including an empty one, shows the clear state.
            if (data.answer.equals("1", true)) {
                backgroundColor = jaPressedColor
                imageResource = R.drawable.bt_check_ok
            }else{
                backgroundColor = clearColor
                imageResource = R.drawable.bt_clear
            }
        }

        // The listener is set again on every bind, so a recycled holder reports the ids of the row
        // it now shows. The change sent is always "1", whatever the current state.
        itemView.findViewById<ImageView>(R.id.checkBoxAntwort).setOnClickListener {
            it.context.hideKeyboard(it)
            editCheckListOnItemClickListener.questionChange(ChangeComponent(modelView.questionID(),data.id,change = "1"))
        }
    }
}
