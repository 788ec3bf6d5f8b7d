/*
 * Shows collaborative station models as rows with their details text and an optional tinted status
 * icon. setList copies the given models into the adapter's own list and rebinds every row. A tap
 * on a row hands the model bound to it to the CollaborativeStationsOnClickListener passed in.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.CollaborativeStationModelView
import com.jalneto.firstaudit.dpModel.configurationModules

import org.jetbrains.anko.textColor

class CollaborativeStationsAdapter(private val onItemClickListener: CollaborativeStationsOnClickListener) :
    RecyclerView.Adapter<CollaborativeStationsAdapter.ViewHolder>() {

    interface CollaborativeStationsOnClickListener {
        fun collaborativeStationOnClick(collaborativeStationModelView: CollaborativeStationModelView)
    }

    /**
     * The adapter's own copy, so changes to the caller's list show only after another setList
     * call.
     */
    private val stationModelViewArray = ArrayList<CollaborativeStationModelView>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.row_station, parent, false), onItemClickListener
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions outside the list leave the holder unchanged.
        if (position >= 0 && stationModelViewArray.size > position) holder.bind(stationModelViewArray[position])
    }

    /**
     * Nested rather than inner, because binding needs only the model and the listener.
     */
    class ViewHolder(itemView: View, private val onItemClickListener: CollaborativeStationsOnClickListener) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(collaborativeStationModelView: CollaborativeStationModelView) {
            itemView.findViewById<View>(R.id.statusView).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.editTextStationView).text = collaborativeStationModelView.details
            itemView.findViewById<TextView>(R.id.editTextStationView).textColor = configurationModules.colors.c4

            // The first value of the pair is the tint colour used with SRC_ATOP and the second is
            // the drawable resource; null hides the icon. Visibility is set in both branches
            // because holders are reused.
            collaborativeStationModelView.statusLightsColor?.let {
                itemView.findViewById<ImageView>(R.id.statusIcon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.statusIcon).colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(it.first, BlendModeCompat.SRC_ATOP)
                itemView.findViewById<ImageView>(R.id.statusIcon).setImageResource(it.second)
            } ?: run { itemView.findViewById<ImageView>(R.id.statusIcon).visibility = View.GONE }

            // The listener captures the model of this bind, so a reused holder reports the row it
            // shows now.
            itemView.setOnClickListener {
                onItemClickListener.collaborativeStationOnClick(collaborativeStationModelView)
            }
        }
    }

    fun setList(stationModelViewArray: List<CollaborativeStationModelView>) {
        // Cleared before adding so the rows match the new list exactly, with no old entries left
        // behind.
        this.stationModelViewArray.clear()
        this.stationModelViewArray.addAll(stationModelViewArray)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return stationModelViewArray.size
    }
}
