/*
 * Lists the signed-in user's assignments from the local store and lets the user filter them by
 * state, open them, add them by barcode, delete them and send a selection of them in bulk.
 * onCreate reads the user and settings, starts the PDF template fetch, wires the list, the
 * swipe-to-delete and the buttons, and then loads the list through reInitialRecycleView.
 * reInitialRecycleView fills faAssignments, which onSwiped, the send callbacks and the click
 * handlers all read, so it must run before any of them. Confirm dialogs return to confirmOnClick,
 * keyed by a button id or an alert key. Download callbacks return to fetchAttachmentSuccess or
 * fetchAttachmentFailed, which tell a user file from a terms file by forUserFile.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.User
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.leftAnimation
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.rightAnimation
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.termsChecklistFile
import com.jalneto.firstaudit.extensions.toast
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.SelectedAssignment
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import com.jalneto.firstaudit.ui.adapters.AssignmentListAdapter
import com.jalneto.firstaudit.ui.adapters.DelegateDeleteItemOnClickListener
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.DelegatePermissionsGranted
import com.jalneto.firstaudit.utility.PermissionsHelper
import com.jalneto.firstaudit.utility.RecycleViewDashboardActivityHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import kotlinx.android.synthetic.main.activity_dashboard.*
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.json.JSONObject

class DashboardActivity : AppCompatActivity(), DelegatePermissionsGranted, DelegateDeleteItemOnClickListener,
    DelegateAlertDialog, RecycleViewDashboardActivityHelper.RecyclerItemTouchHelperListener {
    lateinit var alertDialogHelper: AlertDialogHelper
    /**
     * Result of the last reInitialRecycleView query. The adapter is given this same list, so
     * adapter positions index into it directly.
     */
    var faAssignments: List<FAAssignment>? = null
    var userName: String = ""
    /**
     * Current tab filter: "all", "unbearbeitet", "inbearbeitung" or "verschickt". The tab
     * listeners compare against it to choose the slide direction.
     */
    var status = "all"
    /**
     * Read from the default preferences, defaulting to true. Only the PDF template path depends on
     * it.
     */
    var newApi: Boolean = false
    /**
     * Assignment whose terms file is being downloaded. The download callbacks open its detail
     * screen when the download finishes.
     */
    private var selectedAssignment: FAAssignment? = null
    private lateinit var jsonFile: JSONMapper
    /**
     * Request code for the barcode scanner. onActivityResult matches on it.
     */
    private val barCodeReaderRequestCode = 1
    private var assignmentName = ""
    /**
     * Dialog key for the swipe-delete confirmation. confirmOnClick tells this dialog apart from
     * the delete-all dialog, which is keyed by buttonDeleteAll.id.
     */
    private val alertDeleteOnSwipedKey = 101
    /**
     * Adapter position of the swiped row waiting for confirmation. -1 means none is pending.
     */
    private var deleteAssignmentIndex = -1
    private var notificationState = false
    private var stationPosition = -1
    /**
     * Bulk-send bookkeeping. allSendAssignments holds the JSON bodies being sent, and the other
     * two lists hold the assignment ids of each outcome. The batch is done when both id lists
     * together reach allSendAssignments.size.
     */
    val allSendAssignments = ArrayList<JSONObject>()
    val successSendAssignments = ArrayList<String>()
    val failedSendAssignments = ArrayList<String>()
    private val waitDelayMillis = 1000.toLong()
    private val alertNoNetwork = 102
    /**
     * After the last send response, waitRunnable is posted here with waitDelayMillis (1000 ms)
     * delay. This lets the final progress value show before the view is rebuilt.
     */
    private val waitHandler = Handler()
    private val waitRunnable = Runnable { reConfigureViewSendAllAssignment() }
    private var assignmentListAdapter: AssignmentListAdapter? = null
    /**
     * Read once, when the activity is constructed. It decides whether buttonUserInfo is wired or
     * hidden.
     */
    private  var  enableFileForUser =  configurationModules.enabledModules.enableFileForUser
    private var contentView: ConstraintLayout? = null
    /**
     * Token read once at construction from sharedPrefs, with "" as the default. It is passed to
     * every web call made here.
     */
    var accessToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
    /**
     * Order matters here: jsonFile is set before configureView reads the user's name, userName
     * before the first query filters by holdByUser, and the adapter before reInitialRecycleView
     * dereferences it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        debugFile.appendText("*******************  ${Calendar.getInstance().convertCalendarToString()} onCreate DashboardActivity *******************\n")
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        newApi = defaultSharedPreferences.getBoolean(resources.getString(R.string.connectWithAPI2Key), true)

        contentView = window.decorView.findViewById(de.mcr.checklist.R.id.dashboardLayout);
        jsonFile = jsonData
        alertDialogHelper = AlertDialogHelper(this)
        // Fetch PDFTemplate from Server
        var PdfAPIUlr = if (newApi) configurationModules.pdfPath.replace("demo", "demo3") else  configurationModules.pdfPath

        // The response is asynchronous. Success caches the template, and failure warns only when
        // no template is cached yet.
        WebService.fetchPDF(this, PdfAPIUlr, accessToken, object:WebService.PDFCallBack{
            override fun fetchSuccess(dataString: String) {
                fetchPDFSuccess(dataString)
            }

            override fun fetchFailed(errorString: VolleyError?) {
                fetchPDFFailed(errorString.toString())
            }
        })

        userName = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        configureView()

        val manager = LinearLayoutManager(applicationContext)
        assignmentList.layoutManager = manager
        assignmentList.setHasFixedSize(false)
        // The activity is passed twice, as the context and as the listener for clicks, deletes and
        // checkbox changes.
        assignmentListAdapter  = AssignmentListAdapter(this, this)
        assignmentList.itemAnimator = DefaultItemAnimator()
        assignmentList.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))
        assignmentList.adapter = assignmentListAdapter
        // Drag is disabled (0) and only a left swipe is reported. The swipe goes to onSwiped,
        // which only asks for confirmation.
        val itemTouchHelperCallback = RecycleViewDashboardActivityHelper(0, ItemTouchHelper.LEFT, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(assignmentList)

        // Initial load with no state filter, which also highlights the All tab.
        reInitialRecycleView()
        isNotify()
        val currentUser = jsonFile.user
        // The user button is shown only when the module is enabled and the user has a non-empty
        // fileUrl.
        if (enableFileForUser && currentUser.fileUrl!="") {
            buttonUserInfo.setOnClickListener() {
                openAttachmentofUser(currentUser)
            }
        }else{
            buttonUserInfo.visibility = View.GONE
        }


        buttonCreateAssignment.setOnClickListener {
            startActivity<DataSetViewActivity>()
        }

        buttonBarcode.setOnClickListener {
            PermissionsHelper(this@DashboardActivity).permissionsPickImage(this@DashboardActivity)
        }

        buttonDeleteAll.setOnClickListener {
            configureRemoveAllAssignment()
        }


        // Slide direction depends on the tab being left. Leaving All does not animate; any other
        // tab slides left. status is updated only after that comparison.
        radioButtonAllAssignment.setOnClickListener {
            reInitialRecycleView()
            if (this.status != "all")
                assignmentList.leftAnimation(dashboardLayout.width.toFloat())
            status = "all"
        }

        radioButtonNewAssignment.setOnClickListener {
            // The numbers passed with the state string (1, 2, 3) select which tab
            // setDashboardButtonBackground highlights.
            reInitialRecycleView("unbearbeitet", 1)
            // From All the list slides right. From any other tab, including "inbearbeitung" or
            // "verschickt", it slides left.
            if(this.status == "all")
                assignmentList.rightAnimation(dashboardLayout.width.toFloat())
            else
                assignmentList.leftAnimation(dashboardLayout.width.toFloat())
            status = "unbearbeitet"
        }

        radioButtonEditAssignment.setOnClickListener {
            reInitialRecycleView("inbearbeitung", 2)
            if (this.status == "unbearbeitet")
                assignmentList.rightAnimation(dashboardLayout.width.toFloat())
            else
                assignmentList.leftAnimation(dashboardLayout.width.toFloat())
            status = "inbearbeitung"
        }

        // Either the resource flag or the configuration flag hides the Sent tab. In that case none
        // of the select and send buttons below get listeners.
        if (resources.getBoolean(R.bool.hideSendButton) || configurationModules.enabledModules.enableHideSendButton) {
            radioButtonSentAssignment.visibility = GONE
        } else {
            // Here status is set before reloading and is passed as the filter. The slide is always
            // to the right.
            radioButtonSentAssignment.setOnClickListener {
                status = "verschickt"
                reInitialRecycleView(this.status, 3)
                assignmentList.rightAnimation(dashboardLayout.width.toFloat())
            }

            // Only entries marked selectable (state other than -1) are set to 1. The adapter is
            // then told to check all of its rows.
            buttonSelectAllAssignment.setOnClickListener {
                for (selectAssignment in SelectedAssignmentsManager.selectedAssignments){
                    if(selectAssignment.state != -1){
                        selectAssignment.state = 1
                    }
                }
                assignmentListAdapter!!.selectAllAssignment(true)
            }

            // Mirrors select-all. Selectable entries go back to 0, and entries at -1 stay
            // excluded.
            buttonUnSelectAllAssignment.setOnClickListener {
                for (selectAssignment in SelectedAssignmentsManager.selectedAssignments){
                    if(selectAssignment.state != -1){
                        selectAssignment.state = 0
                    }
                }
                assignmentListAdapter!!.selectAllAssignment(false)
            }

            buttonSendAllSelectedAssignments.setOnClickListener(SendAllClickListener(this, defaultSharedPreferences))
        }
    }


    /**
     * The "assignmentId" of the body is passed as the request id and comes back as the tag in
     * fetchDataSuccess or fetchDataFailed. JSONObject.get throws JSONException when that key is
     * missing.
     */
    fun sendChecklistToBackend(jsonObject: JSONObject, serverLink: String, accessToken: String) {
        WebService.sendChecklist(this, serverLink, jsonObject, jsonObject.get("assignmentId").toString(), accessToken, object : WebService.SendChecklistCallBack {
            override fun fetchSuccess(dataString: String, id:String) {
                fetchDataSuccess(dataString, id)
            }
            override fun fetchFailed(volleyError: VolleyError, id:String) {
                fetchDataFailed(volleyError,id)
            }
        })
    }

    /**
     * fileUrl is first treated as a local path. An existing file opens directly, otherwise it is
     * downloaded. An empty fileUrl does nothing.
     */
    private fun openAttachmentofUser(currentUser: User) {
        val filePath = currentUser.fileUrl
        if (filePath.count() > 0) {
            val attachmentFile = File(filePath)
            if(attachmentFile.exists()){
                openFile(attachmentFile)
            }
            else{
                downloadAttachmentForUser(currentUser)
            }

        }

    }
    /**
     * The loading screen shown here is hidden by whichever download callback fires. Without a
     * connection only a notice is shown.
     */
    private fun  downloadAttachmentForUser(currentUser: User){
        if (isConnected()) {
            showLoadingScreen(string(R.string.login_label_loading), null, null, configurationModules.colors.c2)

            AttachmentDownloaderWebService.downloadAttachmentFileOfUser(this, currentUser.fileUrl,currentUser.username , accessToken, object : AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
                override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
                    fetchAttachmentSuccess(attachmentPath, forUserFile)
                }

                override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                    fetchAttachmentFailed(errorString, forUserFile)
                }
            })
        } else {
            alertDialogHelper.alertMessage(this,
                                           string(R.string.assignmentDetail_alertBody_noConnection),
                                           string(R.string.Dashboard_alertTitle_notice)
            )
        }
    }
    /**
     * The provider authority is the package name plus a fixed suffix. FileProvider throws
     * IllegalArgumentException if no provider with that authority is configured for the file's
     * directory. The MIME type comes from the file extension and is null for unknown ones. The
     * read-URI grant lets the viewer open the content URI. When no app can handle the intent, a
     * toast is shown instead.
     */
    @Throws(IOException::class)
    fun openFile(attachmentFile: File) {
        val contentUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".my.package.name.provider", attachmentFile)
        val mime = MimeTypeMap.getSingleton()
        val ext = attachmentFile.extension
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(contentUri, mime.getMimeTypeFromExtension(ext))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(
                string(R.string.noAppAlertAttachment),
                Toast.LENGTH_LONG
            )
        }
    }

    /**
     * Rebuilds the selection list in faAssignments order. Entry state 0 means selectable but
     * unchecked, and -1 means not selectable. An assignment is selectable only if isSigned is
     * true, its state is not "verschickt" and its type is 0. Example: signed, "inbearbeitung",
     * type 0 gives 0. A null isSigned or a "verschickt" state gives -1.
     */
    private fun initialSelectedAssignments(){
        SelectedAssignmentsManager.selectedAssignments.clear()
        faAssignments?.forEach {
            val selectedAssignment = SelectedAssignment()
            selectedAssignment.id = it.id
            if(it.isSigned == true && it.state != "verschickt" && it.type == 0){
                selectedAssignment.state = 0
            }else{
                selectedAssignment.state = -1
            }
            SelectedAssignmentsManager.selectedAssignments.add(selectedAssignment)
        }
    }

    /**
     * Showing the checkboxes resets every selection and re-enables the send button. Hiding them
     * leaves the selection list as it is.
     */
    override fun showCheckBoxView(showCheckBoxes: Boolean) {
        if(showCheckBoxes){
            initialSelectedAssignments()
            buttonSendAllSelectedAssignments.visibility = View.VISIBLE
            selectAllAssignmentLayout.visibility = View.VISIBLE
            buttonSendAllSelectedAssignments.isEnabled = true
        }else{
            buttonSendAllSelectedAssignments.visibility = View.GONE
            selectAllAssignmentLayout.visibility = View.GONE
        }
    }

    /**
     * Only the index and name are recorded here. Deletion happens in confirmOnClick, once the
     * dialog with key alertDeleteOnSwipedKey is answered. The name is taken from
     * faAssignments at the adapter position.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is AssignmentListAdapter.ViewHolder) {
            // The position is read from the view holder rather than from the position parameter.
            deleteAssignmentIndex = viewHolder.absoluteAdapterPosition

            val assignment = faAssignments!![viewHolder.absoluteAdapterPosition]
            assignmentName = assignment.name.orEmpty()

            val msg = "${getString(R.string.assignment_alertBody_remove)}: $assignmentName?"
            val title = getString(R.string.Dashboard_alertTitle_notice)
            alertDialogHelper.alertMessageConfirm(this, msg, title, alertDeleteOnSwipedKey)
        }
    }

    /**
     * The scanner is opened with barCodeReaderRequestCode, and its result comes back in
     * onActivityResult.
     */
    override fun permissionsGranted(granted: Boolean) {
        startActivityForResult<BarcodeScannerActivity>(barCodeReaderRequestCode)
    }

    override fun assignmentDeleteItemListener(assignmentId: String) {
        // The deletion runs off the main thread through anko's doAsync.
        doAsync(task = DeleteAssignmentTask(this, assignmentId))
    }

    /**
     * For a scanner result with RESULT_OK, a null intent or a null "BarcodeResult" extra returns
     * silently, and an empty code is ignored. Any other request code goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == barCodeReaderRequestCode) {
            if (resultCode == RESULT_OK) {
                data ?: run {
                    Log.d("barcode", "No Code detected")
                    return
                }

                val result = data.getStringExtra("BarcodeResult")
                result?:run {
                    return
                }
                if(result!="") {
                    // Matched assignments are added to the FAUser returned by CheckOutUserQuery
                    // and written back with createOrUpdate.
                    val fAUser = queryFirst<FAUser>(CheckOutUserQuery)
                    var found = false
                    Log.d("bar-code",result)

                    // The code is compared case-insensitively with the second value of every pair
                    // in every column of every row of every tour. Each match adds one assignment
                    // built from that tour and row index. A code that appears in two columns
                    // therefore adds two assignments.
                    for (tour in jsonFile.tours) {
                        for ((index, row) in tour.data.withIndex()) {
                            for (column in row) {

                                for (entry in column.toList()) {
                                    Log.d("barcode",entry.second)
                                    if(result.equals(entry.second,true)){
                                        Log.d("barcode",  "found code" +entry.second)
                                        var currentAssignment = AssignmentHelper.createAssignment(tour, index)
                                        currentAssignment?.let {
                                            fAUser!!.faAssignment.add(it)
                                            fAUser!!.createOrUpdate()
                                        }
                                        found = true
                                    }
                                  }
                             }
                        }
                    }
                    if(!found){
                        alertDialogHelper.alertMessage(this,
                                                                       getString(R.string.assignment_alertBody_codeNotFound),
                                                                       getString(R.string.responsibleSignature_alertTitle_notice)
                        )
                    }
                    // Reloads without a filter so the new assignments show on the All tab.
                    reInitialRecycleView()
                }
            }else {
                val error = String.format(getString(R.string.barcodeErrorFormat), resultCode);
                Log.e("barcode", error)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Locks the screen to portrait and applies the configured colours. The initial tab highlight
     * matches state 0 in setDashboardButtonBackground.
     */
    private fun configureView() {
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        editTextUserLogin.text = "${jsonFile.user.firstname} ${jsonFile.user.lastname}"
        changStatusBarColor(configurationModules.colors.c1)
        dashboardLayout.setBackgroundColor(configurationModules.colors.c1)
        labelLogin.textColor = configurationModules.colors.c4
        editTextUserLogin.textColor = configurationModules.colors.c2
        radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c2)
        radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
        radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
        radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
        buttonCreateAssignment.setBackgroundColor(configurationModules.colors.c2)
        buttonCreateAssignment.textColor = configurationModules.colors.c3
        buttonBarcode.setBackgroundColor(configurationModules.colors.c2)
        buttonDeleteAll.setBackgroundColor(configurationModules.colors.c2)
        assignmentList.setBackgroundColor(configurationModules.colors.c1)
        textViewLabelNoAssignment.textColor = configurationModules.colors.c4
        buttonSendAllSelectedAssignments.textColor= configurationModules.colors.c3
        buttonSelectAllAssignment.textColor= configurationModules.colors.c3
        buttonUnSelectAllAssignment.textColor= configurationModules.colors.c3
        buttonSendAllSelectedAssignments.backgroundColor= configurationModules.colors.c2
        buttonSelectAllAssignment.backgroundColor= configurationModules.colors.c2
        buttonUnSelectAllAssignment.backgroundColor= configurationModules.colors.c2
    }

    /**
     * Asks for confirmation only when the list is non-empty. The dialog key is buttonDeleteAll.id,
     * which confirmOnClick checks for.
     */
    private fun configureRemoveAllAssignment() {
        if (faAssignments != null) {
            if (faAssignments!!.count() > 0) {
                alertDialogHelper.alertMessageConfirm(this,
                                                                        getString(R.string.alertRemoveAllAssignment),
                                                                        getString(R.string.Dashboard_alertTitle_notice),
                                                                        buttonDeleteAll.id)
            }
        }
    }

    /**
     * An empty state means no state filter. A null selectedState is treated as 0. Results are
     * sorted by createdAt, newest first.
     */
    fun reInitialRecycleView(state: String = "", selectedState: Int? = 0) {
        setDashboardButtonBackground(selectedState ?: 0)
        // Only assignments held by userName and not flagged isDeleted are returned. A non-empty
        // state adds an exact match on "state".
        faAssignments = query<FAAssignment> {
            equalTo("holdByUser", userName)
            equalTo("isDeleted", false)
            if (state.isNotEmpty()) equalTo("state", state)
        }.sortedWith(CreatedAtDescending())
        faAssignments?.apply {
            assignmentListAdapter!!.setAssignmentListAdapter(faAssignments ?: listOf())
            // The "no assignment" label appears only on the All tab (selectedState 0). An empty
            // filtered tab shows just an empty list.
            if (this.isEmpty() && selectedState == 0)
                textViewLabelNoAssignment.visibility = VISIBLE
            else textViewLabelNoAssignment.visibility = GONE
        }
        // Every reload hides the checkboxes, so the selection list never describes an outdated
        // list.
        showCheckBoxView(false)
    }


    /**
     * 0 to 3 map to All, New, In Edit and Sent. Any other value leaves the colours unchanged.
     */
    private fun setDashboardButtonBackground(state: Int) {
        when (state) {
            0 -> {//"All"
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c2)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
            }
            1 -> {//"New"
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c2)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)

            }
            2 -> {//"In Edit"
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c2)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
            }

            3 -> {// "Sent"
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c2)
            }
        }
    }

    /**
     * When the launch intent carries notification=true, DataSetViewActivity is started at once
     * with the same POSITION, which defaults to -1.
     */
    private fun isNotify() {
        if (this.intent != null) {
            this.notificationState = intent.getBooleanExtra("notification", false)
            this.stationPosition = intent.getIntExtra("POSITION", -1)
        }

        if (notificationState) {
            startActivity<DataSetViewActivity>("POSITION" to stationPosition,
                                               "notification" to notificationState)
        }
    }

    /**
     * The response is expected as code and id joined by "#X#". Only exactly two parts with code
     * "200" and an id found in faAssignments count as success; that assignment is marked
     * "verschickt" and saved. Anything else records the request tag as failed. Example: "200#X#a1"
     * succeeds for a1, while "500#X#a1" or a bare "200" fails the tag.
     */
    fun fetchDataSuccess(dataString: String, tag: String)
    {
        var resString = dataString.split("#X#")
        if(resString.size ==2 && (resString[0]=="200")){
            var assignmentId = resString[1]
            val checklist = faAssignments?.firstOrNull { it.id == assignmentId }

            if(checklist != null ){
                checklist.state = "verschickt"
                checklist.createOrUpdate()
                successSendAssignments.add(assignmentId)
                // Example: with 4 bodies sent, the third response gives 3*100/4 = 75%. When the
                // count reaches 4, the delayed view rebuild is posted.
                val numberOfSendChecklists = successSendAssignments.size + failedSendAssignments.size

                loadingScreenChangProgress(getPercentageAssignmentCount(numberOfSendChecklists))
                if(numberOfSendChecklists ==  allSendAssignments.size){
                    waitHandler.postDelayed(waitRunnable, waitDelayMillis)
                }
            }
            else{
                postFailedAction(tag)
            }
        }
        else{
            postFailedAction(tag)
        }
            }

    fun fetchDataFailed(volleyError: VolleyError, tag: String)
    {
        Log.d("webService", volleyError.toString())

        postFailedAction(tag)
    }

    /**
     * Counts the failure toward the same total as successes, so the batch still finishes when some
     * sends fail.
     */
    private fun postFailedAction(assignmentID: String){
        failedSendAssignments.add(assignmentID)
        val numberOfSendChecklists = successSendAssignments.size + failedSendAssignments.size
        // calculate percentage
        loadingScreenChangProgress(getPercentageAssignmentCount(numberOfSendChecklists))

        if(numberOfSendChecklists ==  allSendAssignments.size){
            waitHandler.postDelayed(waitRunnable, waitDelayMillis)
        }

    }

    /**
     * Runs on the main thread through waitHandler, or directly from confirmOnClick. The list is
     * reloaded before alertSendAllAssignment looks up names in it, and the alert appears only when
     * fewer sends succeeded than were started.
     */
    private fun reConfigureViewSendAllAssignment(){
        hideLoadingScreen()
        buttonSendAllSelectedAssignments.isEnabled = true
        reInitialRecycleView()
        if((allSendAssignments.size - successSendAssignments.size) != 0){
            alertSendAllAssignment()
        }
    }

    /**
     * Integer division truncates. For example, 1 of 3 gives "33%". An empty batch gives "0%"
     * instead of dividing by zero.
     */
    private fun getPercentageAssignmentCount(numberOfSendChecklists: Int): String {
        return if(allSendAssignments.size !=0)   "${numberOfSendChecklists*100/allSendAssignments.size}%"
                    else "0%"
    }

    /**
     * Lists the names of sent bodies whose assignmentId is not among the successes. Ids no longer
     * in faAssignments add no name.
     */
    private fun alertSendAllAssignment(){
        var assignmentNamesNotSend = string(R.string.sendAllAssignmentAlertTitle) + "\n\n"
        for (sentAssignment in allSendAssignments){
            if(!successSendAssignments.contains(sentAssignment["assignmentId"].toString())){
                faAssignments?.firstOrNull { it.id == sentAssignment["assignmentId"]}?.let { checklist->
                    assignmentNamesNotSend += "${checklist.name}\n"
                }
            }
        }
        assignmentNamesNotSend += "\n"+ string(R.string.sendAllAssignmentAlertMessage)
        alertDialogHelper.alertMessage(this, assignmentNamesNotSend , getString(R.string.Dashboard_alertTitle_notice))
    }

    fun fetchPDFSuccess(dataString:String) {

        Log.d("PDFTemplate", dataString)
        // Cached in sharedPrefs under keyPdfTemplate, so a later failed fetch can fall back on it.
        sharedPrefs.putValue(sharedPrefs.keyPdfTemplate, dataString)
    }

    fun fetchPDFFailed(errorString: String) {
        Log.d("PDFTemplate",errorString)

        // The warning appears only when nothing is cached yet and the activity is not finishing.
        var PdfTemplate = sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String
        if(PdfTemplate==""){
            if(!isFinishing) {
                alertDialogHelper.alertMessage(
                        this,
                        getString(R.string.Pdf_alertBody_noInternet),
                        getString(R.string.Dashboard_alertTitle_notice)
                )
            }
        }
    }

    /**
     * With the terms module on and a termsUrl set, a local terms file named after the URL's last
     * segment is checked first (for example "a/b/terms.pdf" gives "terms.pdf"). The detail screen
     * opens now unless a download starts, in which case the download callbacks open it. An
     * assignment without faChecklist opens nothing.
     */
    override fun onClickAssignment(assignmentId: String) {
        var termDownloadIsStart = false

        val checklist = faAssignments?.firstOrNull{ it.id == assignmentId }
        checklist?.let {current->
            current.faChecklist?.let {
                if( configurationModules.enabledModules.enableTermsForChecklist &&  !it.termsUrl.isNullOrEmpty()) {
                    val attachmentFile = termsChecklistFile(it.termsUrl!!.substringAfterLast("/"))
                    // A stored termsPath means no download for now. Otherwise an existing local
                    // file is adopted and saved as termsPath. Otherwise a download is needed.
                    var downloadAttachment = if (!it.termsPath.isNullOrEmpty()) false
                    else if (attachmentFile.exists()  && it.termsPath.isNullOrEmpty()){
                         it.termsPath = attachmentFile.absolutePath
                         it.createOrUpdate()
                         false
                    }
                    else true

                    // termsPath is non-null here because either it was already set or the branch
                    // above just assigned it. A stored path whose file is gone triggers the
                    // download.
                    if (!downloadAttachment) downloadAttachment = !File(it.termsPath!!).exists()
                    if (downloadAttachment) {
                        // Offline, no download starts and the detail screen opens without the
                        // terms file.
                        if (isConnected()) {
                            showLoadingScreen("download terms file Bitte warten", null, null, configurationModules.colors.c2)

                            termDownloadIsStart = true
                            selectedAssignment = current

                            AttachmentDownloaderWebService.downloadTermsChecklistFile(this, it.termsUrl!!,it , accessToken, object : AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
                                override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
                                    fetchAttachmentSuccess(attachmentPath, forUserFile)
                                }

                                override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                                    fetchAttachmentFailed(errorString, forUserFile)
                                }
                            })
                        }
                    }
                }
                if (!termDownloadIsStart)
                    startActivity<AssignmentDetailViewActivity>("AssignmentID" to assignmentId)
            }
        }
    }

    /**
     * Three dialogs report here. Delete-all shows the loading screen and runs
     * ConfirmDeleteRunnable after 1000 ms. The swipe dialog removes the row or restores it.
     * alertNoNetwork rebuilds the view after a send.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        if (onClickButton == buttonDeleteAll.id && confirm) {

            //delete all Assignments
            // show Loading Page
            showLoadingScreen(string(R.string.login_label_loading), null, null, configurationModules.colors.c2)
            // delay with handler show loading page result
            Handler().postDelayed(ConfirmDeleteRunnable(this), 1000)

        } else if (onClickButton == alertDeleteOnSwipedKey) {
            // delete one assignment
            if (confirm) {
                assignmentListAdapter?.apply {

                    // The index is checked against faAssignments. An out-of-range index rebinds
                    // the whole list instead of removing a row.
                    deleteAssignmentIndex.let {
                        if (it >= 0 && faAssignments!!.size > it)
                            this.removeAssignment(it)
                        else this.setAssignmentListAdapter(faAssignments ?: listOf())
                    }

                }
            } else if (!confirm) {
                // Rebinding the list after a cancel brings the swiped-away row back.
                deleteAssignmentIndex = -1 // reset index of the swiped assignment
                // refresh recycleView adapter
                assignmentListAdapter?.apply {setAssignmentListAdapter(faAssignments ?: listOf())}

            }
        } else if (onClickButton == alertNoNetwork) {
            reConfigureViewSendAllAssignment()
                    }
    }

    /**
     * Uses the list already loaded rather than querying again. The label stays hidden while
     * faAssignments is still null.
     */
    override fun onResume() {
        super.onResume()
        App.activityResumed()

        if ( faAssignments !=null && faAssignments!!.size == 0)
            textViewLabelNoAssignment.visibility = VISIBLE
        else textViewLabelNoAssignment.visibility = GONE

        showCheckBoxView(false)
    }

    /**
     * onResume runs after this, so the reloaded list also gets its empty-label check there.
     */
    override fun onRestart() {
        super.onRestart()
        App.activityResumed()
        reInitialRecycleView()
    }

    /**
     * Builds date strings from 1 January of the current year at 08:00. Each step first adds 1 to 6
     * random minutes, records the time, stops once the time is past now, and otherwise moves on
     * one day. That gives at most 366 entries, the first between 08:01 and 08:06 on 1 January.
     */
    private fun getCalendarPickerArray(): Array<String> {
        val dateList = arrayListOf<String>()
        val calendarStart = Calendar.getInstance()
        calendarStart.set(Calendar.MONTH, Calendar.JANUARY)
        calendarStart.set(Calendar.DAY_OF_MONTH, 1)
        calendarStart.set(Calendar.HOUR_OF_DAY, 8)
        calendarStart.set(Calendar.MINUTE, 0)

        val calendarEnd = Calendar.getInstance()

        val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

        val rnd = Random()

        for (i in 0..365) {
            calendarStart.add(Calendar.MINUTE, rnd.nextInt(6) + 1)
            val date = dateFormat.format(calendarStart.time)
            dateList.add(date)
            Log.d("EventList", date)
            //test finish time
            if (calendarStart.after(calendarEnd)) {
                break
            }
            calendarStart.add(Calendar.DAY_OF_MONTH, 1)
        }

        return dateList.toTypedArray()
    }

    /**
     * A user file opens if it exists on disk. A finished terms download opens the detail screen of
     * selectedAssignment.
     */
    fun fetchAttachmentSuccess(attachmentPath: String, forUserFile: Boolean) {
        hideLoadingScreen()

        if(forUserFile){

            var attachmentFile = File(attachmentPath)
            if(attachmentFile.exists()){
                openFile(attachmentFile)
            }
            else{
                alertDialogHelper.alertMessage(this,
                                               string(R.string.alertAttachmentNotFound),
                                               string(R.string.EditChecklist_alertTitle_notice))
            }
        }
        else {
            selectedAssignment?.let { startActivity<AssignmentDetailViewActivity>("AssignmentID" to it.id) }
        }

    }

    /**
     * A failed terms download still opens the detail screen after the toast. A failed user file
     * only shows an alert.
     */
    fun fetchAttachmentFailed(errorString: String, forUserFile: Boolean) {
        hideLoadingScreen()
        Log.d("webservice", errorString)

        if(forUserFile){
            alertDialogHelper.alertMessage(this,
                                           string(R.string.alertDownloadAtachment),
                                           string(R.string.EditChecklist_alertTitle_notice))
        }
        else{
            toast("error download terms")
            selectedAssignment?.let { startActivity<AssignmentDetailViewActivity>("AssignmentID" to it.id) }
        }
    }

}
