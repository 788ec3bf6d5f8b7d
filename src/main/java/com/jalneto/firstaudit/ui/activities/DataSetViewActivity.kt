/*
 * Builds the list once in onCreate from jsonData and colours the screen from configurationModules.
 * Both row taps and notification launches go through dataSetOnClickListener. Each row model
 * carries the tour's index in the full jsonData.tours list, and the station screen receives it as
 * POSITION. The tap handler re-reads jsonData.tours to decide whether the tour has children.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.media.ThumbnailUtils
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.ui.adapters.DataSetViewAdapter
import com.jalneto.firstaudit.ui.adapters.DelegateDataSetOnClickListener
import org.jetbrains.anko.startActivity

/**
 * Lists the top-level tours (those whose parentId names no tour). A tap opens a collaborative
 * tour's stations, a parent tour's children, or else the tour's own stations. A "POSITION" from a
 * notification (index in jsonData.tours) opens that tour at once.
 */
class DataSetViewActivity : AppCompatActivity(), DelegateDataSetOnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_set_view)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        findViewById<View>(R.id.dataSetViewLayout).setBackgroundColor(configurationModules.colors.c1)
        findViewById<TextView>(R.id.labelDataSetView).setTextColor(configurationModules.colors.c4)
        findViewById<ImageView>(R.id.buttonBackDataSetView).apply {
            setBackgroundColor(configurationModules.colors.c2)
            setOnClickListener { finish() }
        }

        val tours = jsonData.tours
        val thumbImage = ThumbnailUtils.extractThumbnail(configurationModules.logo, 100, 100)
        val list = ArrayList<DataSetModelView>()
        tours.forEachIndexed { index, tour ->
            if (tours.none { it.id == tour.parentId }) {
                // index is the position in the full tours list, not in this filtered list, so
                // later lookups by POSITION hit the right tour.
                list.add(DataSetModelView(index, tour, tour.checklist?.locked == 1, thumbImage))
            }
        }
        val dataSetAdapter = DataSetViewAdapter(this)
        findViewById<RecyclerView>(R.id.DataSetViewList).apply {
            layoutManager = LinearLayoutManager(this@DataSetViewActivity)
            adapter = dataSetAdapter
        }
        dataSetAdapter.updateDataSet(list)

        val position = intent.getIntExtra("POSITION", -1)
        // The range check keeps a missing POSITION (default -1) or an out-of-range one from
        // indexing past the list.
        if (intent.getBooleanExtra("notification", false) && position in tours.indices) {
            // This model passes locked as false and no thumbnail; the tap handler reads only tour
            // and index.
            dataSetOnClickListener(DataSetModelView(position, tours[position], false))
        }
    }

    override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
        val tour = dataSetModelView.tour
        // Order matters: a tour of type 1 goes to its stations even if it has children, and a tour
        // with neither children nor a checklist does nothing.
        when {
            tour.type == 1 -> CollaborativeStationsActivity.launch(this, tour.id)
            jsonData.tours.any { it.parentId == tour.id } ->
                startActivity<DataSetChildrenViewActivity>("PARENT_ID" to tour.id, "NAME_ASSIGNMENT" to tour.name)
            tour.checklist != null ->
                startActivity<StationViewActivity>("POSITION" to dataSetModelView.index, "NAME_ASSIGNMENT" to tour.checklist.name)
        }
    }
}
