/*
 * Feeds a RecyclerView from an owned list of ViewType rows, where each row's layoutId() doubles as
 * the view type that picks its view holder. onCreateViewHolder maps that id to a holder built with
 * the shared click listener, and onBindViewHolder applies the row's start margin before binding.
 * setList replaces the whole list. The insert, update and remove methods edit the list in place
 * and then send the matching fine-grained notify call. Most of them log and leave the list
 * untouched when an index is out of range.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.BaseViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.ButtonViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.EmptyViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.QuestionDescriptionViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.RevisorViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.SingleMultipleAnswerViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.TextAnswerViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.UtilitiesViewHolder
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.viewHolder.YesNoNotRelevantAnswerViewHolder

/**
 * E is any ViewType. The listener is never called here; it is only handed to each holder that
 * needs it.
 */
class EditChecklistAdapter<E : ViewType<*>>(private val onItemClickListener: EditCheckListOnItemClickListener) :
    RecyclerView.Adapter<BaseViewHolder>() {

    // region List
    private val questionComponentsList = ArrayList<E>()

    // endregion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Inflating from the parent's context gives the rows the RecyclerView's theme.
        val layoutInflater = LayoutInflater.from(parent.context)

        // viewType is whatever getItemViewType returned, that is, a layout resource id. Any id not
        // listed here falls through to an EmptyViewHolder inflated from question_header_row.
        // The holders cast the row they bind, so this is correct only while each layout id is
        // produced by the ViewType its holder expects.
        return when (viewType) {
            // Each branch inflates with attachToRoot false, because RecyclerView attaches item
            // views itself. The layout id passed to inflate matches the case being handled.
            R.layout.question_description_row -> QuestionDescriptionViewHolder(
                layoutInflater.inflate(
                    R.layout.question_description_row, parent, false
                )!!, onItemClickListener
            )

            R.layout.question_utilities_row -> UtilitiesViewHolder(
                layoutInflater.inflate(
                    R.layout.question_utilities_row, parent, false
                )!!, onItemClickListener
            )


            R.layout.question_revisor_raw -> RevisorViewHolder(
                layoutInflater.inflate(
                    R.layout.question_revisor_raw, parent, false
                )!!, onItemClickListener
            )


            R.layout.yes_no_not_relevant_row -> YesNoNotRelevantAnswerViewHolder(
                layoutInflater.inflate(
                    R.layout.yes_no_not_relevant_row, parent, false
                )!!, onItemClickListener
            )

            R.layout.question_multiple_singel_answer_row -> SingleMultipleAnswerViewHolder(
                layoutInflater.inflate(
                    R.layout.question_multiple_singel_answer_row, parent, false
                )!!, onItemClickListener
            )

            R.layout.text_answer_row -> TextAnswerViewHolder(
                layoutInflater.inflate(R.layout.text_answer_row, parent, false)!!, onItemClickListener
            )

            R.layout.begehungs_fragen_button_layout -> ButtonViewHolder(
                layoutInflater.inflate(
                    R.layout.begehungs_fragen_button_layout, parent, false
                )!!, onItemClickListener
            )

            else -> EmptyViewHolder(
                layoutInflater.inflate(
                    R.layout.question_header_row, parent, false
                )!!
            )
        }
    }


    /**
     * getOrNull means a position outside the list binds nothing, and the recycled view keeps
     * whatever it last showed.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val dataTypeForAdapter = questionComponentsList.getOrNull(position)
        dataTypeForAdapter?.let {
            // A fresh LayoutParams on every bind replaces the one from inflation, so any margins
            // set on the layout root are dropped. Width is always forced to the parent's width and
            // height to wrap content.
            val layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // LayoutParams margins are in pixels, so margin gives each row its indentation in
            // pixels.
            layoutParams.marginStart = dataTypeForAdapter.margin
            holder.itemView.layoutParams = layoutParams
            holder.bind(dataTypeForAdapter)
        }


    }

    /**
     * Unlike onBindViewHolder, this indexes directly and throws for a position outside the list.
     * Row classes returning the same layout id share holders.
     */
    override fun getItemViewType(position: Int): Int {
        return questionComponentsList[position].layoutId()
    }

    override fun getItemCount(): Int {
        return questionComponentsList.size
    }

    /**
     * The rows are copied into the adapter's own list, so later changes to the caller's list are
     * not seen. notifyDataSetChanged then rebinds every row.
     */
    fun setList(list: List<E>) {
        questionComponentsList.clear()
        questionComponentsList.addAll(list)
        notifyDataSetChanged()

    }

    /**
     * Only indices 0 through size-1 are replaced. Anything else is logged and changes nothing.
     */
    fun updateElement(data: E, position: Int) {
        if (position >= 0 && position < questionComponentsList.size) {
            Log.d("questionChange", "updateElement position${position}")
            questionComponentsList[position] = data
            notifyItemChanged(position)
        } else {
            Log.d("questionChange", "falsch updateElement position${position}")
        }
    }

    /**
     * A null position is logged and ignored. Any position up to size is accepted, where size
     * appends; with 5 rows, positions 0 to 5 pass and 6 is rejected.
     */
    fun insertElement(data: E, position: Int? = null) {
        position?.let { position ->

            if (position >= questionComponentsList.size + 1) {
                Log.d("questionChange", "falsch insertElement position${position}")
                return
            }
            Log.d("questionChange", "insertElement position:${position} questionId${data.questionID()} ")

            questionComponentsList.add(position, data)
            notifyItemInserted(position)
        } ?: run {
            Log.d("questionChange", "falsch insertElement position${position}")

        }
    }

    /**
     * There is no bounds check here, so ArrayList.addAll throws for a position outside 0..size. An
     * empty list notifies a range of zero items.
     */
    fun insertElements(data: List<E>, position: Int? = null) {
        position?.let { position ->
            Log.d("questionChange", "insertElements position:${position} questionId${data.size} ")
            questionComponentsList.addAll(position, data)
            notifyItemRangeInserted(position, data.size)

        } ?: run {
            Log.d("questionChange", "falsch insertElements position${position}")
        }
    }

    /**
     * Each element lands at startIndex plus its own index. For example, startIndex 3 with two
     * elements writes rows 3 and 4. Indices outside the list are logged and skipped.
     */
    fun updateElements(updateDataList: List<E>, startIndex: Int) {
        updateDataList.forEachIndexed { index, element ->
            val updateIndex = index + startIndex
            if (updateIndex >= 0 && updateIndex < questionComponentsList.size) {
                Log.d("questionChange", "updateElements updateIndex${updateIndex}")
                questionComponentsList[updateIndex] = element
            } else {
                Log.d("questionChange", "falsch updateElements updateIndex${updateIndex}")

            }

        }
        // One range notification follows the loop and spans the whole input size, starting at
        // startIndex.
        notifyItemRangeChanged(startIndex, updateDataList.size)
    }

    /**
     * endIndex is inclusive and defaults to the last row at call time. The range reported to
     * RecyclerView is itemCount exactly as passed; it is not derived from the indices.
     */
    fun removeElements(startIndex: Int, endIndex: Int = questionComponentsList.size - 1, itemCount: Int) {
        // A single-row range goes through removeElement, which also rejects negative indices.
        if (startIndex == endIndex) {
            removeElement(startIndex)
        } else {
            // The size is captured before any removal, so both bound checks compare against the
            // original list.
            val initialAdapterSize = questionComponentsList.size

            if (startIndex >= questionComponentsList.size) {
                Log.d("questionChange", "removeElements falsch delete startIndex${startIndex}")

                return
            }
            if (endIndex >= initialAdapterSize) {
                Log.d("questionChange", "removeElements falsch delete endIndex${endIndex}")
                return
            }
            if (startIndex > endIndex) {
                Log.d("questionChange", "removeElements falsch delete startIndex${startIndex}, endIndex${endIndex}")

                return
            }

            // remove from the end so the lower indices stay valid
            (endIndex downTo startIndex).forEach { index ->
                Log.d(
                    "questionChange",
                    "removeElements  delete index${index} startIndex${startIndex}, endIndex${endIndex}, itemCount${itemCount}"
                )
                // For startIndex 2 and endIndex 4, this removes rows 4, 3 and 2 in that order.
                questionComponentsList.removeAt(index)
            }
            // A single notification covers the block, starting at startIndex.
            notifyItemRangeRemoved(startIndex, itemCount)

        }

    }


    /**
     * Out-of-range indices, including negative ones, are logged and change nothing.
     */
    fun removeElement(index: Int) {
        if (index < 0 || index >= questionComponentsList.size) {
            Log.d(
                "questionChange",
                "removeElement falsch delete index${index} size${questionComponentsList.size}"
            )

        } else {
            questionComponentsList.removeAt(index)
            notifyItemRemoved(index)
        }
    }


    /**
     * The host implements these callbacks. View holders call them with the row, or the row's
     * change data, that the user acted on.
     */
    interface EditCheckListOnItemClickListener {
        fun questionChange(item: ChangeComponent)
        fun clearAnswer(item: ChangeComponent)
        fun collapseHeader(item: QuestionDescriptionViewType)
        fun getGeoCoordinates(item: TextAnswerViewType)
        fun tackImageOnClick(item: ViewType<*>)
        fun openAttachment(item: UtilitiesViewType)
        fun deleteQuestion(item: UtilitiesViewType)
        fun addNeuQuestion()
        fun editDropdownQuestion(item: TextAnswerViewType)
        fun editBasicDropdownQuestion(item: TextAnswerViewType)
        fun datetimeAnswer(item: TextAnswerViewType)
        fun showTranslation(item: QuestionDescriptionViewType)
        fun scanQRCode(item: ViewType<*>)
        fun expandEditText(item: ViewType<*>)
        fun changeRevisor(item: RevisorViewType)
        fun changeRevisorDate(item: RevisorViewType)


    }


}
