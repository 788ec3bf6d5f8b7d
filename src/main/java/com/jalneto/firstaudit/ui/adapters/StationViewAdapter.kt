/*
 * Lists stations as tappable rows, each showing its details text and a coloured status marker
 * chosen from the checkout status. updateStation replaces the shown entries and redraws all rows.
 * onBindViewHolder passes each entry, together with the listener given at construction, into
 * ViewHolder.bind. Tapping a row hands that row's StationModelView to the listener.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.StationModelView
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.color
import org.jetbrains.anko.textColor

class StationViewAdapter (private val stationOnClickListener: StationOnClickListener) : RecyclerView.Adapter<StationViewAdapter.ViewHolder>() {
    /**
     * Private list, filled only through updateStation.
     */
    private val stationModelViewArray = ArrayList<StationModelView>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_station, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions outside the list are ignored, leaving the row unbound.
        if (position >= 0 && stationModelViewArray.size > position) {
            holder.bind(stationModelViewArray[position], stationOnClickListener)
        }
    }

    /**
     * Copies the passed entries into the owned list. The parameter shadows the field, which is why
     * the field is reached through this.
     */
    fun updateStation(stationModelViewArray: ArrayList<StationModelView>) {
        this.stationModelViewArray.clear()
        this.stationModelViewArray.addAll(stationModelViewArray)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return stationModelViewArray.size
    }

    /**
     * Nested rather than inner, so it holds no reference to the adapter and gets the listener
     * through bind.
     */
    class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(stationModelView: StationModelView, stationOnClickListener: StationOnClickListener) {
            view.findViewById<TextView>(R.id.editTextStationView).text = stationModelView.stationDetails
            view.findViewById<TextView>(R.id.editTextStationView).textColor = configurationModules.colors.c4

            // Every branch sets the marker's visibility, because a reused row may still show the
            // previous station's marker. A null statusDataValue makes the subject null and falls
            // to the else branch. "1" tints the marker with c15, "2" with c16, and "0" or any
            // other value hides it.
            when (stationModelView.statusDataValue?.checkoutStatus){
                "0" -> {
                    view.findViewById<View>(R.id.statusView).visibility = View.GONE
                }
                "1" -> {
                    with(view.findViewById<View>(R.id.statusView)){
                        visibility = View.VISIBLE
                        // SRC_ATOP paints the colour only over the drawable's own pixels, so the
                        // marker keeps its shape.
                        background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(view.context.color(R.color.c15), BlendModeCompat.SRC_ATOP)
                    }
                }
                "2" -> {
                    with(view.findViewById<View>(R.id.statusView)){
                        visibility = View.VISIBLE
                        background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(view.context.color(R.color.c16), BlendModeCompat.SRC_ATOP)
                    }
                }
                else->{
                    view.findViewById<View>(R.id.statusView).visibility = View.GONE
                }
            }

            // The listener is set again on every bind so that it captures the station shown now,
            // not one from an earlier bind of this row.
            view.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        stationOnClickListener.stationOnClick(stationModelView)
                    }
                })
        }
    }
}
