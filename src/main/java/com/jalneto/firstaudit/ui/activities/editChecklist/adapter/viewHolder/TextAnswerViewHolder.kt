/*
 * Binds a row that shows one text answer. It indents the row and shows either the answer or, for
 * empty qrcode and geocoordinates answers, a hint-coloured placeholder. A tap on the text is
 * routed by data.type to a matching EditCheckListOnItemClickListener method. For qrcode and
 * geocoordinates rows, a trailing button either clears a filled answer or starts scanning or
 * locating for an empty one. The holder only reports events to the listener and never changes the
 * data itself.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class TextAnswerViewHolder(itemView: View, private val editCheckListOnItemClickListener: EditChecklistAdapter.EditCheckListOnItemClickListener):BaseViewHolder(itemView) {

    override fun bind(modelView: ViewType<*>) {

        // The cast throws ClassCastException if the adapter hands this holder another ViewType;
        // item is only needed for its margin.
        val item = modelView as TextAnswerViewType
        val data = modelView.data()

        itemView.run {
            // Fresh params are set on every bind because holders are recycled. The start margin is
            // taken from item.margin, so each row gets its own indent.
            val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginStart = item.margin
            // The top margin is the same fixed dimension for every row; only the start margin
            // varies.
            lp.topMargin = itemView.context.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
            layoutParams = lp
            // The background is set on each bind, so a recycled view cannot keep a colour from
            // another row type.
            backgroundColor = configurationModules.colors.c9
        }

        itemView.findViewById<TextView>(R.id.answerTextView).apply {
            when {
                // A placeholder appears only when the answer is empty and the type matches. An
                // empty answer of any other type falls through to the else branch and shows empty
                // text in c8. The placeholders take the TextView's own hint colour list, so they
                // look like hints rather than answers.
                data.answer.isEmpty() && data.type == "qrcode" -> {
                    text = context.string(R.string.QRQuestionPlaceholder)
                    setTextColor(this.hintTextColors)
                }
                data.answer.isEmpty() && data.type == "geocoordinates" -> {
                    text =  context.string(R.string.geo_coordinates_placeholder)
                    setTextColor(this.hintTextColors)
                }else -> {
                text =  data.answer
                textColor = configurationModules.colors.c8
                }
            }

        }.setOnClickListener {


            // The action is chosen by type; for example, "datetime" calls datetimeAnswer, and any
            // unlisted type falls to the else branch.
            when (data.type) {
                "basicdropdown" -> {
                    editCheckListOnItemClickListener.editBasicDropdownQuestion(modelView)
                }
                "dropdown" -> {
                    editCheckListOnItemClickListener.editDropdownQuestion(modelView)
                }
                "datetime" -> {
                    editCheckListOnItemClickListener.datetimeAnswer(modelView)
                }
                "qrcode" -> {
                    editCheckListOnItemClickListener.scanQRCode(modelView)
                }
                "geocoordinates" -> {
                    editCheckListOnItemClickListener.getGeoCoordinates(modelView)
                }
                else -> {
                    // A row whose name is exactly "Unique-ID" and whose type is unlisted ignores
                    // taps, so its value cannot be opened for editing from this row.
                    if (data.name != "Unique-ID")
                        editCheckListOnItemClickListener.expandEditText(modelView)
                }
            }


        }

        // Visibility is set in both branches because holders are recycled. A button left visible
        // by a qrcode row would otherwise appear on a plain text row.
        itemView.findViewById<AppCompatImageView>(R.id.expandButton).run {
            if(data.type == "qrcode" || data.type == "geocoordinates") {
                visibility = View.VISIBLE
                when {
                    // A non-empty answer takes priority. For example, a qrcode row with answer
                    // "ABC" shows the clear icon, while an empty one shows the QR icon.
                    data.answer != "" -> {
                        setImageResource(R.drawable.ic_clear)
                    }
                    data.type == "geocoordinates" -> {
                        setImageResource(R.drawable.ic_gps_locatoin)
                    }
                    else -> {
                        setImageResource(R.drawable.ic_qr_code)
                    }
                }
                setOnClickListener {
                    when {
                        // The outer type check means exactly one branch always matches. A filled
                        // answer is cleared through clearAnswer with an empty change, and an empty
                        // one starts the type's capture action.
                        data.answer != "" -> {
                            editCheckListOnItemClickListener.clearAnswer(ChangeComponent(modelView.questionID(),data.id,change = ""))
                        }
                        data.answer == "" && data.type == "qrcode" -> {
                            editCheckListOnItemClickListener.scanQRCode(modelView)
                        }
                        data.answer == "" && data.type == "geocoordinates" -> {
                            editCheckListOnItemClickListener.getGeoCoordinates(modelView)
                        }
                    }
                }
            } else {
                visibility = View.GONE
            }
        }


    }

}
