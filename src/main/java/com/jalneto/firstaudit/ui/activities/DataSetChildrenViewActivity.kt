/*
 * Shows, in a RecyclerView, the tours from the shared jsonData that have a checklist and whose
 * parentId equals the PARENT_ID intent extra; locked checklists also carry a 100x100 thumbnail of
 * the configured logo. onCreate reads the API preference and the intent extras, styles the screen,
 * builds the list, then either binds the adapter or shows a notice. Tapping an item opens
 * StationViewActivity. When tour-data checkout is enabled and the device is online, the live
 * status is fetched and stored through StatusDatabaseHelper first. On a failed request or with no
 * connection, the user must confirm before the station screen opens anyway.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.media.ThumbnailUtils
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.StatusDatabaseHelper
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.adapters.DataSetChildrenViewAdapter
import com.jalneto.firstaudit.ui.adapters.DelegateDataSetOnClickListener
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.RecycleViewItemDecorationUtility
import com.jalneto.firstaudit.utility.WebService
import java.util.Calendar
import org.jetbrains.anko.startActivity

class DataSetChildrenViewActivity : AppCompatActivity(), DelegateDataSetOnClickListener,
    DelegateAlertDialog {

    /**
     * Points at the shared jsonData model; if it is null, fetchDataSet adds nothing and the
     * empty-list notice appears.
     */
    private var jsonFile: JSONMapper? = null
    private lateinit var alertDialogHelper: AlertDialogHelper
    private lateinit var localList: ArrayList<DataSetModelView>
    private var dataSetAdapter: DataSetChildrenViewAdapter? = null
    /**
     * Selects the v2 or the older status endpoint path in dataSetOnClickListener.
     */
    private var newApi = false
    /**
     * Stays -1 when the PARENT_ID extra is missing, so only tours whose parentId is -1 would then
     * match.
     */
    private var parentID: Int? = -1
    /**
     * Used as the screen title; it is null when the NAME_ASSIGNMENT extra is absent.
     */
    private var parentAssignmentName : String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dataset_view)
        debugFile.appendText("*******************  ${Calendar.getInstance().convertCalendarToString()} onCreate DataSetChildrenViewActivity *******************\n")

        alertDialogHelper = AlertDialogHelper(this)
        jsonFile = jsonData // access to all application data model definition
        // When the preference has never been saved, the default true selects the v2 endpoint.
        newApi = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(resources.getString(R.string.connectWithAPI2Key), true)

        parentID = intent.getIntExtra("PARENT_ID", -1)
        parentAssignmentName = intent.getStringExtra("NAME_ASSIGNMENT")

        configureView()
        // Must run before localList.size is read below, because localList is lateinit and is first
        // assigned inside fetchDataSet.
        fetchDataSet()
        // With no matching tours, the RecyclerView gets no adapter and only the notice dialog is
        // shown.
        if (this.localList.size > 0) {
            findViewById<RecyclerView>(R.id.DataSetList).layoutManager =
                LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.DataSetList).addItemDecoration(
                RecycleViewItemDecorationUtility(
                    0,
                    0
                )
            )
            dataSetAdapter = DataSetChildrenViewAdapter(this)
            findViewById<RecyclerView>(R.id.DataSetList).adapter = dataSetAdapter
            // The adapter gets the already filtered list and calls back into
            // dataSetOnClickListener on taps.
            dataSetAdapter?.updateDataSet(this.localList)
        } else {
            alertDialogHelper.alertMessage(
                this,
                getString(R.string.dataset_alertBody_no_assignment),
                getString(R.string.DataSet_alertTitle_notice)
            )
        }

        // Back button view
        findViewById<ImageView>(R.id.buttonBackDataSet).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                this@DataSetChildrenViewActivity.finish()
            }
        })
    }

    private fun configureView() {
        // Not landscape mode, Portrait only
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.changStatusBarColor(configurationModules.colors.c1)
        // Background
        findViewById<ConstraintLayout>(R.id.dataSetLayout).setBackgroundColor(configurationModules.colors.c1)

        // TextLabel
        findViewById<TextView>(R.id.labelDataSet).setTextColor(configurationModules.colors.c4)
        // configureView runs after the extras are read, so the title already holds the assignment
        // name.
        findViewById<TextView>(R.id.labelDataSet).text = parentAssignmentName

        //Button
        findViewById<ImageView>(R.id.buttonBackDataSet).setBackgroundColor(configurationModules.colors.c2)
    }

    private fun fetchDataSet() {
        // Starts from a fresh list, so calling this again replaces the items instead of appending
        // duplicates.
        localList = arrayListOf()
        // Computed once and shared by every locked item rather than made per row.
        val thumbImage =
            ThumbnailUtils.extractThumbnail(
                configurationModules.logo,
                100,
                100
            )
        // The index is the position in the full tours list, not in the filtered list. With tours
        // [a(parent 1), b(parent 2), c(parent 1)] and parentID 1, the items keep indexes 0 and 2,
        // and those values later go out as POSITION.
        jsonFile?.tours?.forEachIndexed { index, tour ->
            if (tour.checklist != null) {
                if (tour.parentId == parentID) {
                    // Only locked == 1 marks an item as locked and attaches the thumbnail; any
                    // other value gives an unlocked item with no image.
                    if (tour.checklist.locked == 1) {
                        localList.add(
                            DataSetModelView(
                                index,
                                tour,
                                true,
                                thumbImage
                            )
                        )
                    } else {
                        localList.add(
                            DataSetModelView(
                                index,
                                tour,
                                false
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles three cases: checkout enabled, checkout disabled, and no checklist. In the last case
     * the tap does nothing.
     */
    override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
        debugFile.appendText("*******************  dataSetOnClickListener *******************\n")
        if (configurationModules.enabledModules.enableTourDataCheckout && dataSetModelView.tour.checklist != null) {
            debugFile.appendText("enableTourDataCheckout: ${configurationModules.enabledModules.enableTourDataCheckout}\n")

            // The online path makes a network request; the offline path skips it and goes straight
            // to the confirmation dialog.
            if (isConnected()) {
                debugFile.appendText("isConnected: true\n")

                // show loading alterDialog
                showLoadingScreen(
                    "update Status",
                    color = configurationModules.colors.c2
                )

                val ctx = this@DataSetChildrenViewActivity
                val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)

                val token =
                    sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
                val userName =
                    sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
                val tourDataID = dataSetModelView.tour.tourDataId
                val checklistID = dataSetModelView.tour.checklist.checklistId

                // Joins the saved connection base with user name, tourDataId and checklistId. For
                // user u, tour 5 and checklist 9 the v2 path ends in
                // /web/v2/appconnect/stations/u/5/9; the older path only drops the v2 segment.
                val statusURL: String = if (newApi) {
                    preferences.getString(
                        ctx.resources.getString(R.string.connection),
                        ""
                    )!! + "/web/v2/appconnect/stations/$userName/$tourDataID/$checklistID"
                } else {
                    preferences.getString(
                        ctx.resources.getString(R.string.connection),
                        ""
                    )!! + "/web/appconnect/stations/$userName/$tourDataID/$checklistID"
                }
                debugFile.appendText("******************* fetchLiveStatus *******************\n")
                // check temp assignment status
                WebService.fetchLiveStatus(
                    ctx,
                    statusURL,
                    token,
                    object : WebService.FetchLiveStatusCallBack {
                        // Hides the loading screen, then stores the status, then navigates, so the
                        // station screen opens with the freshly saved data.
                        override fun fetchStatusSuccess(dataString: String) {
                            debugFile.appendText("******************* fetchStatusSuccess *******************\n")
                            this@DataSetChildrenViewActivity.hideLoadingScreen()

                            // update zone status
                            StatusDatabaseHelper.updateStatusForId(
                                tourDataId = tourDataID,
                                checklistId = checklistID,
                                data = dataString
                            )

                            ctx.startActivity<StationViewActivity>(
                                "POSITION" to dataSetModelView.index,
                                "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
                            )
                        }

                        // Hides the loading screen first so the dialog is not shown behind it,
                        // then offers to continue without fresh status.
                        override fun fetchStatusFailed(volleyError: VolleyError) {
                            debugFile.appendText("******************* fetchStatusFailed *******************\n")
                            this@DataSetChildrenViewActivity.hideLoadingScreen()

                            AlertDialogUtility(this@DataSetChildrenViewActivity).alertConfirmMessage(
                                R.string.noticeLabel,
                                R.string.dataset_alertBody_no_internet,
                                callBack = object : AlertDialogUtility.AlertCallBack {
                                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                        // Only a confirm opens the station screen; declining
                                        // leaves the user on this list.
                                        if (confirm) {
                                            ctx.startActivity<StationViewActivity>(
                                                "POSITION" to dataSetModelView.index,
                                                "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
                                            )
                                        }
                                    }
                                })
                        }
                    }
                )
            } else {
                // No request is attempted offline; the user is asked directly whether to continue.
                debugFile.appendText("isConnected: false\n")
                AlertDialogUtility(this@DataSetChildrenViewActivity).alertConfirmMessage(
                    R.string.noticeLabel,
                    R.string.dataset_alertBody_no_internet,
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) {
                                startActivity<StationViewActivity>(
                                    "POSITION" to dataSetModelView.index,
                                    "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
                                )
                            }
                        }
                    })
            }
        } else if (dataSetModelView.tour.checklist != null) {
            debugFile.appendText("enableTourDataCheckout: ${configurationModules.enabledModules.enableTourDataCheckout}\n")
            startActivity<StationViewActivity>(
                "POSITION" to dataSetModelView.index,
                "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
            )
        }
    }

    /**
     * Required by DelegateAlertDialog; this screen takes no action on that callback.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {

    }
}
