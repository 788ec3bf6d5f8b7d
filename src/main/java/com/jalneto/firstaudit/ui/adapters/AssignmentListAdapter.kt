/*
 * Shows a list of assignments, one row each, with the assignment and checklist name, a summary of
 * up to four slug names and an icon chosen from the assignment state. Clicks and deletes go to the
 * DelegateDeleteItemOnClickListener passed in, which the adapter and every holder both delegate
 * to. A long press toggles a selection mode shared by all rows, calls showCheckBoxView and rebinds
 * every row. In selection mode, per-row state is read from and written to
 * SelectedAssignmentsManager.selectedAssignments by row position, so that list needs an entry for
 * each shown position before selection mode is turned on.
 */
package com.jalneto.firstaudit.ui.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import com.squareup.picasso.Picasso

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class AssignmentListAdapter(
    delegate: DelegateDeleteItemOnClickListener, val activity: Activity
) :
    RecyclerView.Adapter<AssignmentListAdapter.ViewHolder>(), DelegateDeleteItemOnClickListener by delegate {

    /**
     * The same delegate object is handed to each ViewHolder, so row clicks and adapter calls reach
     * one listener.
     */
    val instance: DelegateDeleteItemOnClickListener = delegate

    private var selectAll = false

    /**
     * Adapter-wide rather than per row, so any change to it needs every row rebound to show or
     * hide the select buttons.
     */
    private var showCheckBoxes = false
    private var assignmentList = emptyList<FAAssignment>()

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.row_assignment_list, parent, false), instance
    )

    /**
     * Inner so that click handlers can read assignmentList and showCheckBoxes and call
     * selectAssignment at click time.
     */
    inner class ViewHolder(val view: View, listener: DelegateDeleteItemOnClickListener) : RecyclerView.ViewHolder(view),
        DelegateDeleteItemOnClickListener by listener {

        var viewForeground: ConstraintLayout = view.findViewById(R.id.view_foreground)

        @SuppressLint("SetTextI18n")
        fun bind(assignment: FAAssignment) {
            // Colours are applied before content on every bind, because holders are reused between
            // rows.
            configureView(this)
            // onBindViewHolder only calls bind for assignments whose faChecklist is non-null, so
            // the checklist part of the name is filled.
            view.findViewById<TextView?>(R.id.editTxtName)?.text = assignment.name + ": " + assignment.faChecklist?.name
            val description = getDescription(assignment)
            view.findViewById<TextView>(R.id.editTxtDescription).text = description
            // State strings are matched ignoring case; any other value falls through to the
            // new-assignment icon.
            val stateImageId = when {
                assignment.state.equals("inbearbeitung", ignoreCase = true) -> R.drawable.bt_edited_ok
                assignment.state.equals("verschickt", ignoreCase = true) -> R.drawable.ic_bt_sent_noborder
                else -> R.drawable.bt_new_ok
            }
            view.findViewById<ImageView>(R.id.stateImageButton).setImageResource(stateImageId)

            view.setOnClickListener {
                // absoluteAdapterPosition is read when the click happens and can be -1 while the
                // holder has no position, so it is checked against the list before indexing.
                if (absoluteAdapterPosition >= 0 && assignmentList.size > absoluteAdapterPosition) {
                    if (!showCheckBoxes) {
                        onClickAssignment(assignmentList[absoluteAdapterPosition].id)
                    } else {
                        selectAssignment(this, absoluteAdapterPosition)
                    }
                }
            }
            // Long press and the select button exist only when neither the resource flag nor the
            // configuration module hides the send button.
            if (!view.context.resources.getBoolean(R.bool.hideSendButton) && !configurationModules.enabledModules.enableHideSendButton) {
                view.setOnLongClickListener {
                    // Each long press flips the mode: off becomes on and on becomes off, and the
                    // select-all flag is cleared both times.
                    showCheckBoxes = !showCheckBoxes
                    selectAll = false
                    showCheckBoxView(showCheckBoxes)
                    notifyDataSetChanged()
                    // Returning true consumes the long press, so the normal click listener does
                    // not also fire.
                    true
                }
                if (showCheckBoxes) {
                    view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).visibility = View.VISIBLE
                    view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).setOnClickListener {
                        if (absoluteAdapterPosition >= 0) selectAssignment(this, absoluteAdapterPosition)
                    }
                    // A state of -1 shows the clear icon on c9; 0 and 1 show the selected icon,
                    // coloured by the branch below.
                    if (SelectedAssignmentsManager.selectedAssignments[absoluteAdapterPosition].state == -1) {
                        Picasso.get()
                            .load(R.drawable.bt_clear)
                            .into(view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment))
                        view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).backgroundColor =
                            configurationModules.colors.c9
                    } else {
                        Picasso.get()
                            .load(R.drawable.ic_selected_assignment)
                            .into(view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment))
                        // Selected rows use c2 and the others c5, the same colours
                        // selectAssignment sets on toggle.
                        if (SelectedAssignmentsManager.selectedAssignments[absoluteAdapterPosition].state == 1) view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).backgroundColor =
                            configurationModules.colors.c2
                        else view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).backgroundColor =
                            configurationModules.colors.c5
                    }
                } else {
                    // Hidden here too, since a reused holder may still show the button from
                    // selection mode.
                    view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).visibility = View.GONE
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows with no checklist stay counted but are hidden and sized 0 by 0, so they take no
        // space; for a list of five with one such row, four rows appear.
        if (position >= 0 && assignmentList.size > position && assignmentList[position].faChecklist != null) {
            // A holder shrunk for an earlier row shows again.
            holder.itemView.visibility = View.VISIBLE
            // Holders are reused, so layout params are reset here in case this holder was
            // collapsed for an earlier row.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            holder.bind(assignmentList[position])
        } else {
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
        }
    }

    /**
     * Replaces the whole list by reference, leaves selection mode and rebinds every row.
     */
    fun setAssignmentListAdapter(assignmentList: List<FAAssignment>) {
        this.assignmentList = assignmentList
        showCheckBoxes = false
        selectAll = false
        notifyDataSetChanged()
    }

    /**
     * Nothing is removed here; only the id goes to the delegate, and out-of-range positions are
     * ignored, so the new list must come back through setAssignmentListAdapter.
     */
    fun removeAssignment(position: Int) {
        if (position >= 0 && assignmentList.size > position) {
            assignmentDeleteItemListener(assignmentList[position].id)
        }
    }

    override fun getItemCount(): Int {
        return assignmentList.size
    }

    /**
     * Toggles 1 to 0 and 0 to 1 and recolours the button at once without a rebind; other states
     * such as -1 are left unchanged.
     */
    private fun selectAssignment(holder: ViewHolder, position: Int) {
        when {
            SelectedAssignmentsManager.selectedAssignments[position].state == 1 -> {
                SelectedAssignmentsManager.selectedAssignments[position].state = 0
                holder.view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).backgroundColor =
                    configurationModules.colors.c5
            }
            SelectedAssignmentsManager.selectedAssignments[position].state == 0 -> {
                SelectedAssignmentsManager.selectedAssignments[position].state = 1
                holder.view.findViewById<ImageButton>(R.id.imageButtonSelectAssignment).backgroundColor =
                    configurationModules.colors.c2
            }
        }
    }

    /**
     * Stores the flag and rebinds every row.
     */
    fun selectAllAssignment(selectAll: Boolean) {
        this.selectAll = selectAll
        notifyDataSetChanged()
    }

    // Joins the names of the first four slugs, separated by " | "
    private fun getDescription(assignment: FAAssignment): String {
        var result = ""
        // Example: slug names A, B, C, D, E give "A | B | C | D", and A, B, "", D give "A | B | D".
        // A separator goes in before each non-empty name after the first, so the text never ends
        // with " | ". No slugs give "".
        assignment.faSlugs.forEachIndexed { index, slug ->
            if (index <= 3 && slug.name != "") {
                if (result != "") result += " | "
                result += slug.name
            }
        }
        return result
    }

    /**
     * Text and state-icon colours come from configurationModules, so rows follow the configured
     * colour scheme.
     */
    private fun configureView(holder: ViewHolder) {
        holder.view.findViewById<TextView>(R.id.textView).textColor = configurationModules.colors.c8
        holder.view.findViewById<TextView>(R.id.editTxtName).textColor = configurationModules.colors.c2
        holder.view.findViewById<TextView>(R.id.editTxtDescription).textColor = configurationModules.colors.c8
        holder.view.findViewById<ImageView>(R.id.stateImageButton).setBackgroundColor(configurationModules.colors.c2)
    }

}
