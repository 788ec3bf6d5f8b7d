/*
 * Shows a list of DataSetModelView items as rows in a RecyclerView, each labelled with its tour's
 * checklist name. The optional bitmap logo appears only when both the configured module flag and
 * the item's lock flag are set. updateDataSet replaces the backing list and redraws every row.
 * Each row inflated from row_dataset gets the adapter's delegate, so a row tap goes from the
 * view's click listener through ViewHolder.dataSetOnClickListener straight to that delegate. Row
 * appearance is read from the global configurationModules settings at every bind.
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

class DataSetChildrenViewAdapter(private val delegate: DelegateDataSetOnClickListener) : RecyclerView.Adapter<DataSetChildrenViewAdapter.ViewHolder>(), DelegateDataSetOnClickListener {

    val instance = delegate
    /**
     * The adapter owns this list: updateDataSet fills it, and getItemCount and onBindViewHolder
     * read from it.
     */
    private val dataSetList = ArrayList<DataSetModelView>()

    class ViewHolder(val view: View, private val delegate: DelegateDataSetOnClickListener) : RecyclerView.ViewHolder(view),
        DelegateDataSetOnClickListener {
        fun bind(dataSetModelView: DataSetModelView){
            view.editTextDataSetView.textColor = configurationModules.colors.c4
            // A tour with no checklist shows an empty label instead of failing on null.
            view.editTextDataSetView.text = dataSetModelView.tour.checklist?.name ?: ""

            if (configurationModules.enabledModules.showChecklistLockedLogo && dataSetModelView.isLocked){
                view.dataSetLogoImageView.visibility = View.VISIBLE
                view.dataSetLogoImageView.setImageBitmap(dataSetModelView.bitmap)
            } else {
                // Holders are reused, so the logo must be hidden here or a row that last showed a
                // locked item would keep its logo.
                view.dataSetLogoImageView.visibility = View.GONE
            }

            // The listener is set again on every bind so that a reused row reports the item it
            // shows now.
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
        // A position outside the list leaves the holder unbound, still showing its previous
        // content.
        if (position >= 0 && dataSetList.size > position){
            holder.bind(dataSetList[position])
        }
    }

    fun updateDataSet(dataSets: ArrayList<DataSetModelView>){
        dataSetList.clear()
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // don't show until the next call.
        dataSetList.addAll(dataSets)
        // The whole list is replaced, so every row is refreshed rather than only the changed
        // items.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSetList.size
    }

    override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
        delegate.dataSetOnClickListener(dataSetModelView)
    }

}
