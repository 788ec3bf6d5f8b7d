/*
 * Shows a list of DataSetModelView items as rows in a RecyclerView, each labelled with the tour's
 * own name. A row shows the lock logo when the module flag and the item's lock flag are both set,
 * and a collaborative-assignment icon tinted with color c2 when the tour type is 1. updateDataSet
 * swaps in a new list and redraws all rows. Each inflated row holds the adapter's delegate, so a
 * tap passes from the row view through ViewHolder.dataSetOnClickListener to that delegate. Colors
 * and module flags come from the global configurationModules at each bind.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.dpModel.configurationModules

import kotlinx.android.synthetic.main.row_dataset.view.*

import org.jetbrains.anko.textColor

class DataSetViewAdapter(private val delegate: DelegateDataSetOnClickListener) : RecyclerView.Adapter<DataSetViewAdapter.ViewHolder>(), DelegateDataSetOnClickListener {

    /**
     * This is the same delegate, handed to every ViewHolder created in onCreateViewHolder.
     */
    val instance = delegate
    private val dataSetList = ArrayList<DataSetModelView>()

    class ViewHolder(val view: View, private val delegate: DelegateDataSetOnClickListener) : RecyclerView.ViewHolder(view),
        DelegateDataSetOnClickListener {
        fun bind(dataSetModelView: DataSetModelView){
            view.editTextDataSetView.textColor = configurationModules.colors.c4
            view.editTextDataSetView.text = dataSetModelView.tour.name

            // Both conditions must hold: a locked item with the module flag off shows no logo.
            if (configurationModules.enabledModules.showChecklistLockedLogo && dataSetModelView.isLocked){
                view.dataSetLogoImageView.visibility = View.VISIBLE
                view.dataSetLogoImageView.setImageBitmap(dataSetModelView.bitmap)
            } else {
                // Reused holders must hide the logo explicitly, or it would carry over from a
                // previously bound locked item.
                view.dataSetLogoImageView.visibility = View.GONE
            }

            // Tour type 1 marks a collaborative assignment
            if (dataSetModelView.tour.type == 1){
                view.collaborativeAssignmentImageView.visibility = View.VISIBLE
                // The tint is applied on every bind, so a change to c2 shows on rows as they are
                // rebound.
                view.collaborativeAssignmentImageView.setColorFilter(configurationModules.colors.c2)
            } else {
                // This reset keeps a reused row from showing the icon of an earlier type-1 tour.
                view.collaborativeAssignmentImageView.visibility = View.GONE
            }

            // The listener is rebound each time, so a tap reports the item currently in this row.
            view.setOnClickListener{ dataSetOnClickListener(dataSetModelView) }
        }

        override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
            delegate.dataSetOnClickListener(dataSetModelView)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_dataset, parent, false), instance)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position outside the list skips binding, leaving the holder as it was.
        if (position >= 0 && dataSetList.size > position){
            holder.bind(dataSetList[position])
        }
    }

    fun updateDataSet(dataSets: ArrayList<DataSetModelView>){
        dataSetList.clear()
        // The elements are copied into the private list, so the caller can change its own list
        // without affecting the display.
        dataSetList.addAll(dataSets)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSetList.size
    }

    /**
     * The adapter itself satisfies the listener interface by forwarding to the same delegate its
     * rows use.
     */
    override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
        delegate.dataSetOnClickListener(dataSetModelView)
    }

}
