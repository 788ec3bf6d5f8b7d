/*
 * Lists the stations of one collaborative tour, lets the user filter them, and checks a chosen
 * station's assignment out onto the device. Each resume fetches the tour's stations from the
 * server, turns every station into a view model with a summary line and a coloured state badge,
 * and hands that list to the adapter. A tap first goes through a per-state decision. If that leads
 * to a check-out, the steps run in a fixed chain: the check-out request, saving the assignment
 * under the current user, converting signatures to files, downloading images one at a time, and
 * finally the completion call. Only that last call marks the assignment as checked out and opens
 * the dashboard.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.domain.model.CollaborativeStationModelView
import com.jalneto.firstaudit.dpModel.CollaborativeAssignmentMapper
import com.jalneto.firstaudit.dpModel.CollaborativeCheckInOutCompletedMapper
import com.jalneto.firstaudit.dpModel.CollaborativeStation
import com.jalneto.firstaudit.dpModel.CollaborativeStationsMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.getPercentage
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.imageFile
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.isUrlValid
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.removeDirectoryForAssignmentID
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.adapters.CollaborativeStationsAdapter
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save

import java.io.FileOutputStream
import java.util.Locale

import kotlinx.android.synthetic.main.activity_collaborative_stations.*

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.clearTop
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.singleTop
import org.jetbrains.anko.textColor

/**
 * The activity is its own adapter click listener, so every tapped row comes back through
 * collaborativeStationOnClick.
 */
class CollaborativeStationsActivity : AppCompatActivity(), CollaborativeStationsAdapter.CollaborativeStationsOnClickListener {
    /**
     * This is read from the intent in onCreate and is -1 when the extra is absent. It is part of
     * both the station list URL and the check-out URL.
     */
    private var tourId: Int? = null
    /**
     * This holds the stations that match the current search text and is what the adapter shows
     * after each query change. It is rebuilt from stationModelViewArray every time, never edited
     * in place.
     */
    private var stationModelViewFilterList = ArrayList<CollaborativeStationModelView>()
    /**
     * This is the full, unfiltered station list from the last fetch, and the search always filters
     * from it.
     */
    private var stationModelViewArray = ArrayList<CollaborativeStationModelView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collaborative_stations)
        // If the extra is missing, the -1 default makes onResume finish the activity.
        tourId = this.intent.getIntExtra("tourId", -1)

        buttonBackCollaborativeStation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        initView()
    }

    override fun onResume() {
        super.onResume()
        // The station list is refetched on every resume, not only on creation, so station states
        // are current again after the user returns from another screen.
        if (intent.hasExtra("tourId") && tourId != -1) {
            showLoadingScreen("fetch station", color = configurationModules.colors.c2)
            val userAuthToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
            val connectionUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("URL", "")
            val completedUrl = "$connectionUrl/web/v2/appconnect/getStations/$tourId"

            debugFile.appendText("******************* fetchCollaborativeStations *******************\n")
            WebService.fetchCollaborative(this, completedUrl, userAuthToken, object : WebService.CollaborativeCallback {
                override fun onSuccess(dataString: String) {
                    this@CollaborativeStationsActivity.hideLoadingScreen()
                    initialStationsFrom(dataString)
                }

                // On a network failure the loading screen is hidden and the list keeps whatever it
                // showed before.
                override fun onFailed(volleyError: VolleyError) {
                    this@CollaborativeStationsActivity.hideLoadingScreen()
                }
            })
        } else {
            finish()
        }
    }

    /**
     * This swaps the adapter's contents and then reattaches the adapter, so the RecyclerView
     * redraws with the new list.
     */
    private fun publishData(data: List<CollaborativeStationModelView>) {
        editChecklistAdapter.setList(data)
        RecyclerViewCollaborativeStation.adapter = editChecklistAdapter
    }

    /**
     * The adapter is created on first use with LazyThreadSafetyMode.NONE, which is only sound
     * because every access happens on the main thread: in UI setup, in network callbacks delivered
     * back to the activity, and in SearchView listeners.
     */
    private val editChecklistAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CollaborativeStationsAdapter(this)
    }

    /**
     * This is called once from onCreate, before any data exists. It locks the screen to portrait,
     * applies the configured colours, and prepares the search field.
     */
    private fun initView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val stationLayoutManager = LinearLayoutManager(this)
        stationLayoutManager.orientation = LinearLayoutManager.VERTICAL
        RecyclerViewCollaborativeStation.layoutManager = stationLayoutManager

        changStatusBarColor(configurationModules.colors.c1)
        collaborativeStationLayout.setBackgroundColor(configurationModules.colors.c1)

        labelCollaborativeAssignment.textColor = configurationModules.colors.c4
        searchViewChooseCollaborativeAssignment.setBackgroundColor(configurationModules.colors.c4)

        buttonBackCollaborativeStation.setBackgroundColor(configurationModules.colors.c2)
        // A white rounded rectangle with a 2px stroke in colour c4 replaces the SearchView's
        // default background.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(Color.WHITE)
        gradientDrawable.setStroke(2, configurationModules.colors.c4)
        gradientDrawable.cornerRadius = 15f
        (searchViewChooseCollaborativeAssignment as View).backgroundDrawable = gradientDrawable
        searchViewChooseCollaborativeAssignment.isActivated = true
        // These calls leave the search field expanded with its text box showing, and clearFocus
        // then removes the focus that expanding gives it.
        searchViewChooseCollaborativeAssignment.onActionViewExpanded()
        searchViewChooseCollaborativeAssignment.isIconified = false
        searchViewChooseCollaborativeAssignment.clearFocus()
        searchViewOnQueryTextListener()
    }

    /**
     * This parses the getStations response into both station lists. Both lists are cleared first,
     * so a failed parse or an unsuccessful response leaves them empty, and publishData at the end
     * then shows an empty list.
     */
    private fun initialStationsFrom(data: String) {
        try {
            stationModelViewArray.clear()
            stationModelViewFilterList.clear()
            val jsonData = Gson().fromJson(data, CollaborativeStationsMapper::class.java)
            // If success is false, no rows are built and the status code is mapped to a readable
            // message.
            if (jsonData.success) {
                for (station in jsonData.stations) {
                    var summery = ""
                    val array = ArrayList<String>()
                    // The values of every slug map are flattened into one list in iteration order.
                    // The keys are ignored.
                    for (slug in station.slugs) {

                        for ((key, value) in slug) {
                            array.add(value)
                        }
                    }
                    // Summary joins at most the first five slug values
                    for ((index, value) in array.withIndex()) {
                        // Tracing the loop: the values a, b, c, d, e, f give "a | b | c | d | e",
                        // because the fifth value stops the loop without a separator. The three
                        // values a, b, c give "a | b | c | " with the separator still attached.
                        if (index == 4) {
                            summery += value
                            break
                        } else {
                            summery += "$value | "
                        }
                    }

                    // This maps the state code to a badge colour and icon. States 2 and 5 share
                    // the pause icon but differ in colour, and any code outside 1 to 6 gets green
                    // with the down-arrow icon.
                    val badge = when (station.state) {
                        1 -> {
                            Pair(color(R.color.Green), R.drawable.ic_colabicon_circle)
                        }
                        2 -> {
                            Pair(color(R.color.Yellow), R.drawable.ic_colabicon_pause)
                        }
                        3 -> {
                            Pair(color(R.color.Blue), R.drawable.ic_colabicon_arrowright)
                        }
                        4 -> {
                            Pair(color(R.color.Orange), R.drawable.ic_colabicon_square)
                        }
                        5 -> {
                            Pair(color(R.color.HintRed), R.drawable.ic_colabicon_pause)
                        }
                        6 -> {
                            Pair(color(R.color.Indigo), R.drawable.ic_colabicon_triangle)
                        }
                        else -> {
                            Pair(color(R.color.Green), R.drawable.ic_colabicon_arrowdown)
                        }
                    }

                    val stationModelView = CollaborativeStationModelView(summery, station, badge)
                    stationModelViewArray.add(stationModelView)
                    stationModelViewFilterList.add(stationModelView)
                }
            } else {
                AlertDialogUtility(this)
                    .showMessage(
                        R.string.noticeLabel,
                        message = AssignmentHelper.getCollaborativeErrorMessageFor(this, jsonData.statusCode)
                    )
            }
        } catch (e: com.google.gson.JsonSyntaxException) {
            // Only Gson syntax errors are caught here. The raw response is written to the debug
            // log, and the user is offered to send that debug file.
            Log.d("collaborative", e.toString())
            DebugHelper.writeExceptionError("isUploadImageCompleted", data, e.toString())
            hideLoadingScreen()
            AlertDialogUtility(this).alertConfirmMessage(R.string.connectionError, message = getString(R.string.connectionErrorSendEmailMessage, e.toString()), callBack = object : AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if (confirm) {
                        DebugHelper.sendDebugFile(this@CollaborativeStationsActivity)
                    }
                }
            })
        }

        // This runs after both the success path and the error paths and always publishes the full
        // list, not the filtered one.
        publishData(stationModelViewArray)
    }


    /**
     * The search is case-insensitive and matches any station that has at least one slug value
     * containing the typed text. Stations are always taken from the full list.
     */
    private fun searchViewOnQueryTextListener() {
        searchViewChooseCollaborativeAssignment.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                val list = ArrayList<CollaborativeStationModelView>()
                // The labelled continue moves on to the next station after the first matching slug
                // value, so a station appears at most once even when several of its values match.
                stationLoop@ for (station in stationModelViewArray) {
                    for (slug in station.station.slugs) {
                        for ((_, value) in slug) {
                            // Both sides are lowercased with the default locale. An empty query
                            // matches every station that has at least one slug value, while a
                            // station with no slug values never matches anything.
                            if (value.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))) {
                                list.add(station)
                                continue@stationLoop
                            }
                        }
                    }
                }

                stationModelViewFilterList.clear()
                stationModelViewFilterList.addAll(list)
                editChecklistAdapter.setList(stationModelViewFilterList)

                // Returning false means the SearchView does not treat the change as fully handled
                // by this listener.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    /**
     * The station's state decides the outcome. State 5 offers a recreate confirmation only when
     * canRecreate is true and otherwise only shows finish information. State 2 shows who is
     * editing it. State 4 may first delete a local copy. State 6 only shows a message. Every other
     * state goes straight to check-out.
     */
    override fun collaborativeStationOnClick(collaborativeStationModelView: CollaborativeStationModelView) {

        val station = collaborativeStationModelView.station
        if (station.state == 5 && station.canRecreate) {
            AlertDialogUtility(this).alertConfirmMessage(
                R.string.noticeLabel,
                message = resources.getString(R.string.collaborative_alertBody_recreate_assignment, station.finishedDate, station.oldAuditor, station.oldAuditor),
                callBack = object : AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if (confirm) {
                            checkOutAssignmentFor(station)
                        }
                    }
                })
        } else if (station.state == 5 && !station.canRecreate) {
            AlertDialogUtility(this).showMessage(
                R.string.noticeLabel,
                message = resources.getString(R.string.collaborative_alertBody_assignment_is_finished, station.finishedDate, station.oldAuditor)
            )
        } else if (station.state == 2) {
            AlertDialogUtility(this).showMessage(
                R.string.noticeLabel,
                message = resources.getString(R.string.collaborative_alertBody_begin_edited, station.auditor?.firstname, station.auditor?.lastname)
            )
        } else {
            if (station.state == 4) {
                // For state 4 with a known assignment id, the local database is checked. A copy
                // already on the device must be cascade-deleted, after confirmation, before it is
                // checked out again; declining leaves both the copy and the station untouched.
                if (station.assignmentId != "") {
                    val assignment = FAAssignment().queryFirst { equalTo("id", station.assignmentId) }

                    if (assignment != null) {
                        AlertDialogUtility(this).alertConfirmMessage(R.string.noticeLabel, R.string.collaborative_alertBody_assignment_on_device, callBack = object : AlertDialogUtility.AlertCallBack {
                            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                if (confirm) {
                                    assignment.cascadeDelete()
                                    checkOutAssignmentFor(station)
                                }
                            }
                        })
                    } else {
                        checkOutAssignmentFor(station)
                    }
                } else {
                    checkOutAssignmentFor(station)
                }

            } else if (station.state == 6) {
                AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_assignment_hold_by_webapp)
            } else {
                checkOutAssignmentFor(station)
            }
        }
    }

    /**
     * This starts the check-out chain. Without a connection it only shows a no-internet message
     * and sends no request.
     */
    fun checkOutAssignmentFor(station: CollaborativeStation) {

        if (isConnected()) {
            showLoadingScreen(
                string(R.string.login_label_loading), string(R.string.downloadDateMessage),
                "", configurationModules.colors.c2
            )
            val assignmentId = station.assignmentId
            // Any files already stored locally for this assignment id are removed before the
            // request, so images and signatures from an earlier check-out cannot mix with the new
            // download.
            if (assignmentId != null && assignmentId != "") {
                removeDirectoryForAssignmentID(assignmentId)
            }
            val userAuthToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
            val appPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            // The base address is read from default preferences under the key held in
            // R.string.connection, and the !! operator requires a non-null value. The URL then
            // carries both the tour id and the station id.
            val connection = appPrefs.getString(resources.getString(R.string.connection), "")!!
            val completedUrl = "$connection/web/v2/appconnect/checkOutFor/$tourId/${station.id}"

            debugFile.appendText("******************* fetchLiveStatus *******************\n")
            WebService.fetchCollaborative(this, completedUrl, userAuthToken, object : WebService.CollaborativeCallback {
                override fun onSuccess(dataString: String) {
                    debugFile.appendText("******************* fetchStatusSuccess *******************\n")
                    try {
                        val jsonData = Gson().fromJson(dataString, CollaborativeAssignmentMapper::class.java)
                        if (jsonData.success && jsonData.assignment != null) {
                            // The assignment is attached to the user whose username is stored in
                            // sharedPrefs. If no such user is found, nothing further happens in
                            // this callback.
                            val user = FAUser().queryFirst { equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String) }

                            if (user != null) {
                                val newAssignment = AssignmentHelper.createCollaborativeAssignment(jsonData.assignment!!)
                                // createOrUpdate persists the user together with the new
                                // assignment before any images are fetched, so the assignment
                                // record exists while its files are still downloading.
                                user.faAssignment.add(newAssignment)
                                user.createOrUpdate()
                                downloadAllImageFor(newAssignment)
                            }
                        } else {
                            this@CollaborativeStationsActivity.hideLoadingScreen()
                            AlertDialogUtility(this@CollaborativeStationsActivity).showMessage(
                                R.string.noticeLabel,
                                message = AssignmentHelper.getCollaborativeErrorMessageFor(this@CollaborativeStationsActivity, jsonData.statusCode, jsonData.auditor)
                            )
                        }
                    } catch (e: com.google.gson.JsonSyntaxException) {
                        Log.d("collaborative", e.toString())
                        DebugHelper.writeExceptionError("checkOutAssignmentFor", dataString, e.toString())
                        this@CollaborativeStationsActivity.hideLoadingScreen()
                        AlertDialogUtility(this@CollaborativeStationsActivity).alertConfirmMessage(R.string.connectionError, message = getString(R.string.connectionErrorSendEmailMessage, e.toString()), callBack = object : AlertDialogUtility.AlertCallBack {
                            override fun confirmAlertOnBottomClick(confirm: Boolean) {

                                if (confirm) {
                                    DebugHelper.sendDebugFile(this@CollaborativeStationsActivity)
                                }
                            }
                        })
                    }
                }

                // A network failure only hides the loading screen. The local directory removed
                // above is not restored.
                override fun onFailed(volleyError: VolleyError) {
                    this@CollaborativeStationsActivity.hideLoadingScreen()
                }
            })
        } else {
            debugFile.appendText("isConnected: false\n")
            AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_no_internet)
        }
    }

    /**
     * This converts signatures to files and builds the download queue. Images are taken only from
     * the first answer of each question, and only those whose URL passes isUrlValid.
     */
    fun downloadAllImageFor(assignment: FAAssignment) {
        // This is the private FAAssignment extension below. It replaces the assignment's base64
        // signatures with file paths.
        assignment.saveSignature()
        val imagesToDownloadArray = ArrayList<FAImage>()
        val questions = assignment.faChecklist?.faQuestions
        if (questions != null) {
            for (question in questions) {
                // A non-empty global signature is decoded from base64, written as
                // globalSignature.png in the assignment's folder, and its field is overwritten
                // with the file path before the question is saved.
                if (question.globalSignature != "") {
                    val img = ImageHelper.base64ToBitmap(question.globalSignature)
                    val signatureFile = saveSignature(assignment.id, "globalSignature.png", img, isGlobalSignature = true)
                    question.globalSignature = signatureFile.absolutePath
                    question.save()
                }

                val answer = question.faAnswers.firstOrNull()
                val images = answer?.faImage
                if (images != null) {
                    for (image in images) {
                        val imageUrl = image.imageUrl
                        if (imageUrl != null) {
                            // Images with a null URL are skipped silently. Images with an invalid
                            // URL are only logged, and they keep no local path.
                            if (imageUrl.isUrlValid()) {
                                imagesToDownloadArray.add(image)
                            } else {
                                Log.d("Collaborative", "download image error url: $imageUrl")
                            }
                        }
                    }
                }
            }
        }

        val imagesToDownloadArrayCount = imagesToDownloadArray.count()
        loadingScreenChangInfo(message = "download images", statusMessage = null, progressText = "0%")
        // The total is captured once, before the queue shrinks, so that progress can be worked out
        // from what remains.
        downloadImage(assignment, imagesToDownloadArray, imagesToDownloadArrayCount)
    }

    /**
     * This downloads the queue one image at a time. Each success or failure callback calls it
     * again with the same list, which lost its first entry before the request, so the recursion
     * ends when the list is empty and then hands over to checkOutCompleted.
     */
    fun downloadImage(assignment: FAAssignment, imagesToDownloadArray: ArrayList<FAImage>, imageCount: Int) {
        val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

        if (imagesToDownloadArray.isNotEmpty()) {
            // Progress is counted before removing the next image. With 4 images and 3 still
            // queued, the done count passed to getPercentage is 4 - 3 = 1.
            loadingScreenChangProgress((imageCount - imagesToDownloadArray.count()).getPercentage(imageCount))
            val image = imagesToDownloadArray.removeFirstOrNull()

            if (image != null) {
                val imageUrl = image.imageUrl
                if (imageUrl != null) {
                    AttachmentDownloaderWebService.collaborativeDownloadImage(this, imageUrl, authToken,
                        object : AttachmentDownloaderWebService.CollaborativeDownloaderCallBack {
                            override fun fetchSuccess(data: ByteArray) {
                                // The file name is the last URL segment, so ".../images/abc.jpg"
                                // is saved as abc.jpg in the assignment's image folder.
                                val fileName = imageUrl.substringAfterLast("/")
                                val saveImageFile = imageFile(assignment.id, fileName)
                                try {
                                    Log.d("Collaborative", "download image success")
                                    // The stream is closed by use. Only after a successful write
                                    // is the image's path set and the record persisted, so a
                                    // failed write leaves the path unchanged and the chain still
                                    // continues.
                                    FileOutputStream(saveImageFile).use { it.write(data) }
                                    image.path = saveImageFile.absolutePath
                                    image.createOrUpdate()
                                } catch (exception: Exception) {
                                    DebugHelper.writeExceptionError("collaborativeDownloadImage", "", "UNABLE TO Save Attachment FILE: termsUrl, $imageUrl, $exception")
                                    Log.d("Collaborative", "UNABLE TO Save Attachment FILE: termsUrl, $imageUrl, $exception")
                                }

                                downloadImage(assignment, imagesToDownloadArray, imageCount)
                            }

                            // A failed download is skipped, not retried, and the chain moves on to
                            // the next image.
                            override fun fetchFailed(errorString: String) {
                                downloadImage(assignment, imagesToDownloadArray, imageCount)
                            }
                        })
                }
            }
        } else {
            loadingScreenChangProgress("100%")
            checkOutCompleted(assignment)
        }
    }

    /**
     * This replaces each non-empty base64 signature on the assignment with the path of a PNG
     * written into the assignment's folder, then persists the assignment.
     */
    private fun FAAssignment.saveSignature() {

        if (signature1 != "") {
            val img = ImageHelper.base64ToBitmap(signature1!!)
            signature1 = saveSignature(id, "userSignature.png", img).absolutePath
        }

        if (signature2 != "") {
            // Before the contact signature is stored, the first slug whose name matches
            // contact_header, ignoring case, takes contact_name as its value. This only happens
            // when the header is non-empty and the contact name is non-empty.
            if (contact_header != null && contact_header?.length != 0 && contact_name!!.isNotEmpty()) {
                for (slug in faSlugs) {
                    if (slug.slug.equals(contact_header, true)) {
                        slug.name = contact_name!!
                        break
                    }
                }
            }

            val img = ImageHelper.base64ToBitmap(signature2!!)
            signature2 = saveSignature(id, "contactSignature.png", img).absolutePath

        }

        // The assignment is saved whether or not either signature was present.
        save()
    }

    /**
     * This is the last step of the check-out chain. It tells the server that all files are on the
     * device, using a URL that carries only the assignment id.
     */
    private fun checkOutCompleted(assignment: FAAssignment) {
        loadingScreenChangStatus("complete CheckOut")
        val userAuthToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
        // The base address here comes from App.prefsDefault with the same R.string.connection key
        // used in checkOutAssignmentFor.
        val completedUrl = "${App.prefsDefault?.getString(string(R.string.connection), "")!!}/web/v2/appconnect/checkOutCompleted/${assignment.id}"

        WebService.fetchCollaborative(this, completedUrl, userAuthToken, object : WebService.CollaborativeCallback {
            override fun onSuccess(dataString: String) {
                try {
                    val jsonData = Gson().fromJson(dataString, CollaborativeCheckInOutCompletedMapper::class.java)
                    // isCheckedOut is set only after the server confirms; the dashboard is then
                    // brought to the front, clearing the activities above it.
                    if (jsonData.success) {
                        assignment.isCheckedOut = true
                        assignment.save()
                        this@CollaborativeStationsActivity.hideLoadingScreen()
                        startActivity(intentFor<DashboardActivity>().clearTop().singleTop())
                    } else {
                        this@CollaborativeStationsActivity.hideLoadingScreen()
                        // When the server rejects the completion, the assignment just saved on the
                        // device is cascade-deleted, so no unconfirmed copy is left behind.
                        assignment.cascadeDelete()

                        AlertDialogUtility(this@CollaborativeStationsActivity).showMessage(
                            R.string.noticeLabel,
                            message = AssignmentHelper.getCollaborativeErrorMessageFor(this@CollaborativeStationsActivity, jsonData.statusCode, jsonData.auditor)
                        )
                    }
                } catch (e: com.google.gson.JsonSyntaxException) {
                    Log.d("collaborative", e.toString())
                    DebugHelper.writeExceptionError("isUploadImageCompleted", dataString, e.toString())
                    this@CollaborativeStationsActivity.hideLoadingScreen()
                    AlertDialogUtility(this@CollaborativeStationsActivity).alertConfirmMessage(R.string.connectionError, message = getString(R.string.connectionErrorSendEmailMessage, e.toString()), callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) {
                                DebugHelper.sendDebugFile(this@CollaborativeStationsActivity)
                            }
                        }
                    })
                }
            }

            // A network failure only hides the loading screen. The local assignment stays saved
            // without isCheckedOut being set.
            override fun onFailed(volleyError: VolleyError) {
                this@CollaborativeStationsActivity.hideLoadingScreen()
            }
        })
    }

    companion object {
        /**
         * This is the entry point for opening the screen. The tourId extra it adds is required by
         * onResume, which finishes the activity without it.
         */
        fun launch(context: Context, tourId: Int) {
            context.startActivity(Intent(context, CollaborativeStationsActivity::class.java).putExtra("tourId", tourId))
        }
    }
}
