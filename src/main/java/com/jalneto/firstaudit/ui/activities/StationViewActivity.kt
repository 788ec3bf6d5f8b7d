/*
 * onCreate turns each data row of the selected tour into a StationModelView, looks up its
 * FACheckoutData status in Realm, and hands the list to StationViewAdapter. Taps arrive at
 * stationOnClick, which either creates the assignment at once or first asks the server; a refused
 * checkout can be overridden through forceCheckout. Every allowed path ends in createAssignment,
 * which stores the assignment on the saved user and returns to the dashboard.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.StationModelView
import com.jalneto.firstaudit.dpModel.CheckOutStatus
import com.jalneto.firstaudit.dpModel.FACheckoutData
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.Tour
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.adapters.StationOnClickListener
import com.jalneto.firstaudit.ui.adapters.StationViewAdapter
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.jetbrains.anko.clearTop
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.singleTop

/**
 * Lists the data rows (stations) of the tour at "POSITION" in jsonData.tours with their stored
 * live status. A tap creates an assignment for the row and returns to the dashboard; with
 * tour-data checkout on and a connection, the server must allow the checkout first, and a station
 * held by someone else may be taken over after confirming.
 */
class StationViewActivity : AppCompatActivity(), StationOnClickListener {
    private lateinit var tour: Tour

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_view)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        findViewById<View>(R.id.stationViewLayout).setBackgroundColor(configurationModules.colors.c1)
        findViewById<TextView>(R.id.labelStationView).apply {
            setTextColor(configurationModules.colors.c4)
            text = intent.getStringExtra("NAME_ASSIGNMENT")
        }
        findViewById<ImageView>(R.id.buttonBackStationView).apply {
            setBackgroundColor(configurationModules.colors.c2)
            setOnClickListener { finish() }
        }

        // getOrNull turns a missing POSITION (default -1) or an out-of-range one into null. The
        // activity then finishes and onCreate returns without building the list.
        tour = jsonData.tours.getOrNull(intent.getIntExtra("POSITION", -1)) ?: return finish()
        // A tour without a checklist uses -1, and that value goes into both the status query and
        // the checkout URL.
        val checklistId = tour.checklist?.checklistId ?: -1
        val showColumns = tour.showColumns
        val stations = ArrayList<StationModelView>()
        // Each row is a list of single-entry maps. With showColumns ["1","0","1"] and row
        // [{a:x},{b:y},{c:z}], slugs become [x, z] and the title becomes "x | z". Columns past the
        // end of showColumns count as hidden, and if none is shown, every entry whose key does not
        // start with "__" is listed.
        tour.data.forEachIndexed { index, row ->
            // Columns with showcolumns "0" are hidden; rows showing none list their own values.
            val slugs = ArrayList(row.filterIndexed { i, _ -> showColumns.getOrElse(i) { "0" } != "0" }
                .ifEmpty { row.filter { !it.keys.first().startsWith("__") } }
                .map { it.values.first() })
            // The row's "__entry_order" value, parsed as an Int, identifies the station for
            // checkout; for example, "3" gives 3. If the value is absent or not a number, the row
            // index is used.
            val entryOrder = row.firstOrNull { it.keys.first() == "__entry_order" }?.values?.first()?.toIntOrNull() ?: index
            // This is null when no FACheckoutData row matches all three fields.
            val status = FACheckoutData().queryFirst {
                equalTo("tourDataId", tour.tourDataId)
                equalTo("checklistId", checklistId)
                equalTo("entryOrder", entryOrder)
            }
            // The row index is kept so that a tap can create the assignment from the same row of
            // tour.data.
            stations.add(StationModelView(slugs.joinToString(" | "), slugs, index, status, tour.tourDataId, checklistId))
        }
        val stationAdapter = StationViewAdapter(this)
        findViewById<RecyclerView>(R.id.StationViewList).apply {
            layoutManager = LinearLayoutManager(this@StationViewActivity)
            adapter = stationAdapter
        }
        stationAdapter.updateStation(stations)
    }

    override fun stationOnClick(stationModelView: StationModelView) {
        // With the checkout module off or no connection, the assignment is created without asking
        // the server.
        if (!configurationModules.enabledModules.enableTourDataCheckout || !isConnected()) {
            createAssignment(stationModelView.index)
            return
        }
        val token = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
        val newApi = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.connectWithAPI2Key), true)
        // e.g. "<connection>/web/v2/appconnect/checkout/12/7/0" (tourDataId/checklistId/entry order);
        // the forced checkout adds "/force".
        val url = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.connection), "") +
                (if (newApi) "/web/v2/appconnect/checkout/" else "/web/appconnect/checkout/") +
                "${stationModelView.tourDataId}/${stationModelView.checklistId}/" +
                "${stationModelView.statusDataValue?.entryOrder ?: stationModelView.index}"

        showLoadingScreen("checkout", color = configurationModules.colors.c2)
        WebService.checkAllowedToCheckoutStation(this, url, token, object : WebService.CheckAllowedToCheckoutStationCallBack {
            override fun fetchSuccess(checkOutStatus: CheckOutStatus) {
                hideLoadingScreen()
                // Only success == 1 allows the checkout; any other value opens a dialog naming the
                // user and date from the response.
                if (checkOutStatus.success == 1) {
                    createAssignment(stationModelView.index)
                    return
                }
                AlertDialogUtility(this@StationViewActivity).alertConfirmMessage(
                    R.string.noticeLabel,
                    message = getString(R.string.collaborative_alertBody_begin_edited, checkOutStatus.checkoutUsername, checkOutStatus.checkoutDate),
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            // The forced request reuses the same URL with "/force" appended, and
                            // declining leaves the station untouched.
                            if (confirm) forceCheckout("$url/force", token, stationModelView.index)
                        }
                    })
            }

            // A failed request only hides the loading screen; no assignment is created and nothing
            // is shown.
            override fun fetchFailed(volleyError: String) {
                hideLoadingScreen()
            }
        })
    }

    private fun forceCheckout(url: String, token: String, index: Int) {
        showLoadingScreen("checkout", color = configurationModules.colors.c2)
        WebService.forceCheckoutStation(this, url, token, object : WebService.ForceCheckoutStationCallBack {
            // The forced response is not inspected, so any successful forced request creates the
            // assignment.
            override fun fetchSuccessForced(checkOutStatus: CheckOutStatus) {
                hideLoadingScreen()
                createAssignment(index)
            }

            override fun fetchFailedForced(volleyError: String) {
                hideLoadingScreen()
            }
        })
    }

    private fun createAssignment(index: Int) {
        // This returns silently if the helper yields no assignment or no FAUser matches the saved
        // username. It needs tour to have been set by onCreate.
        val assignment = AssignmentHelper.createAssignment(tour, index) ?: return
        val user = FAUser().queryFirst { equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String) } ?: return
        user.faAssignment.add(assignment)
        user.createOrUpdate()
        // clearTop with singleTop brings back an existing DashboardActivity and closes the
        // activities above it, this one included.
        startActivity(intentFor<DashboardActivity>().clearTop().singleTop())
    }
}
