/*
 * Shows one assignment, loaded from Realm by the "AssignmentID" intent extra, and drives its
 * workflow buttons: edit, sign or finalize, send, PDF preview, and check-out or check-in for type
 * 1 assignments. Sending runs in two phases: the first press posts the checklist data set, and a
 * later press uploads any images not yet marked as uploaded, one at a time. That upload loop
 * passes control back and forth between uploadImage, ImageUploadCallback and
 * isUploadImageCompleted, and it tracks progress in the shared counters imageUploadedCount,
 * imageUploadedSuccess and imageUploadedFailed. Check-out also runs a sequential loop: it fetches
 * the assignment, turns base64 signatures into files, then steps downloadImage through
 * DownloadImageCallback and ends in checkOutCompleted. Every resume re-queries the record so the
 * state markers match the database.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.volley.VolleyError
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.getPercentage
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.isUrlValid
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.EditChecklistHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.FileData
import com.jalneto.firstaudit.utility.WebService
import com.jalneto.firstaudit.sharedPrefs
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import kotlinx.android.synthetic.main.activity_assignment_detail_view.*
import org.jetbrains.anko.startActivity
import java.io.File
import java.util.Calendar
import kotlin.random.Random

/**
 * Also serves as the DelegateAlertDialog, so confirmOnClick receives the answer to confirm
 * dialogs; it acts only when the dialog belongs to the sign button.
 */
class AssignmentDetailViewActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * Null until initialize finds the record. onResume and reConfigureView replace it with a
     * freshly queried object, so a callback that captured an earlier instance may hold a different
     * object than this field.
     */
    private var faAssignment: FAAssignment? = null
    lateinit var alertDialogHelper: AlertDialogHelper
    /**
     * Holds the number of images queued in the current upload batch. onButtonSendClick resets it,
     * and the batch counts as finished once success plus failed reaches this value.
     */
    var imageUploadedCount = 0
    var imageUploadedFailed = 0
    var imageUploadedSuccess = 0
    /**
     * Chooses between the v2 endpoints and the older parse endpoint when the data set is sent. A
     * missing preference counts as true.
     */
    private var newApi = false
    /**
     * Passed to the editor or to the global-signature screen, then reset to false after each
     * launch.
     */
    var isRequiredQuestions = false
    /**
     * Filled lazily by createIdentifier and then reused as the prefix of every uploaded image
     * name, so repeated sends from the same screen share one prefix.
     */
    var identifier = ""

    override fun onCreate(savedInstanceState: Bundle?,
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment_detail_view)
        alertDialogHelper = AlertDialogHelper(this)

        newApi =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                resources
                    .getString(R.string.connectWithAPI2Key), true
            )

        // Runs before the listeners are attached because it loads faAssignment, and both
        // configureView and the click handlers dereference that field.
        this.initialize()

        // config the back button
        buttonBackImageEditor.setOnClickListener(
            View.OnClickListener {
                this.finish()
            }
        )

        // config the Edit button
        buttonEditAssignmentDetail.setOnClickListener(
            View.OnClickListener {
                onButtonEditClick()
            }
        )

        // config the Sign button
        buttonSign.setOnClickListener(
            View.OnClickListener {
                onButtonFinalizeClick()
            }
        )

        // config the Send button
        if (resources.getBoolean(R.bool.hideSendButton) || configurationModules.enabledModules.enableHideSendButton
        ) {
            // hide the send button
            buttonSend.visibility = View.GONE
        } else {
            buttonSend.setOnClickListener(
                View.OnClickListener {
                    onButtonSendClick()
                }
            )
        }

        // buttonSync is accessed with a safe call, so the layout may lack it. An assignment
        // already in state "verschickt" only shows a notice. A checked-out assignment is checked
        // in without finishing (isFinish false); any other assignment is checked out.
        buttonSync?.setOnClickListener(
            View.OnClickListener {
                if(faAssignment!!.state == "verschickt"){
                    AlertDialogUtility(this).showMessage(
                        R.string.noticeLabel,
                        R.string.checklist_is_already_signed)
                }else if(faAssignment!!.isCheckedOut){
                    onButtonCheckInClick(false)
                }else{
                    onButtonCheckOutClick()
                }
            }
        )
    }

    /**
     * Applies the configured colors and chooses which buttons are visible. It needs faAssignment
     * to be loaded and is called only from initialize, after the null check there.
     */
    private fun configureView(
    ) {
        // set the programmable theme
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.changStatusBarColor(configurationModules.colors.c1)

        // configure the background
        AssignmentDetailViewLayout
            .setBackgroundColor(
                configurationModules.colors.c1
            )

        // configure the back button
        buttonBackImageEditor
            .setBackgroundColor(
                configurationModules.colors.c2
            )

        // configure the title information
        editTxtImageEditor.setTextColor(
            configurationModules.colors.c4
        )
        editTxtAssignmentDetails.setTextColor(
            configurationModules.colors.c4
        )

        // configure the Edit button
        buttonEditAssignmentDetail
            .setBackgroundColor(
                configurationModules.colors.c2
            )
        editTxtEditAssignmentDetail.setBackgroundColor(
            configurationModules.colors.c2
        )
        editTxtEditAssignmentDetail.setTextColor(
            configurationModules.colors.c3
        )

        // Sync Button
        val syncLayout = buttonSync
        if (syncLayout != null) {
            // Only type 1 assignments show the sync (check-out/check-in) button; every other type
            // hides it.
            when (faAssignment!!.type) {
                1 -> {
                    syncLayout.visibility = (View.VISIBLE)
                    syncLayout
                        .setBackgroundColor(
                            configurationModules.colors.c2
                        )

                    buttonSyncChecklist.setBackgroundColor(
                        configurationModules.colors.c2
                    )
                    buttonSyncChecklist.setTextColor(
                        configurationModules.colors.c3
                    )
                }
                else -> {
                    syncLayout.visibility = (View.GONE)
                }
            }
        }

        // configure the sign button
        if (faAssignment!!.auditorCanFinish) {
            buttonSign.visibility = View.VISIBLE
            buttonSign.setBackgroundColor(
                configurationModules.colors.c2
            )

            buttonFinalizeChecklist.setBackgroundColor(
                configurationModules.colors.c2
            )
            buttonFinalizeChecklist.setTextColor(
                configurationModules.colors.c3
            )
        } else {
            buttonSign.visibility = View.GONE
        }


        // hide Send button
        if (buttonSend.resources.getBoolean(R.bool.hideSendButton) || configurationModules.enabledModules.enableHideSendButton
        ) {
            // hide the send button
            buttonSend.visibility = View.GONE

        } else {
            // configure the send button
            if (faAssignment!!.auditorCanFinish) {
                buttonSend.visibility = View.VISIBLE
                buttonSend.setBackgroundColor(
                    configurationModules.colors.c2
                )

                editTxtSendChecklist.setBackgroundColor(
                    configurationModules.colors.c2
                )
                editTxtSendChecklist.setTextColor(
                    configurationModules.colors.c3
                )
            } else {
                buttonSend.visibility = View.GONE
            }
        }

        // hide PDF button
        val hidePDF =
            App.prefsDefault?.getBoolean(
                resources
                    .getString(R.string.hidePdfButton), false
            )
                ?: false
        if (hidePDF) {
            buttonSendCreatePDF.visibility = View.GONE
        } else {
            buttonSendCreatePDF.visibility = View.VISIBLE
            buttonSendCreatePDF.setBackgroundColor(
                configurationModules.colors.c2
            )
            buttonSendCreatePDF.setOnClickListener {
                this.onButtonCreatePDFClick()
            }
        }

        // configure the create PDF button
        editTxtCreatePDF.setBackgroundColor(
            configurationModules.colors.c2
        )
        editTxtCreatePDF.setTextColor(
            configurationModules.colors.c3
        )
    }

    /**
     * @discussion initialize the Activity
     */
    private fun initialize(
    ) {


        // queryFirst returns null when no record matches the extra. The early return below then
        // leaves the title, details and colors unset.
        this.faAssignment = FAAssignment()
            .queryFirst {
                equalTo("id", intent.getStringExtra("AssignmentID"))
            }

        val faAssignment = this.faAssignment ?: return

        this.configureView()

        // configure the Quiz information
        editTxtImageEditor.text = faAssignment.faChecklist!!.name


        // configure the assignment Detail information
        var detail = ""
        // Sorts slugs by showOrder and skips any slug with an empty name or a showOrder of 0.
        // Example: slugs (2,"B"), (0,"A") and (1,"C") produce "C\nB\n".
        val sortedSlug = faAssignment.faSlugs.sortedBy { it.showOrder }

        for (faSlug in sortedSlug) {
            if (faSlug.name == "" || faSlug.showOrder == 0) continue
            detail = detail + faSlug.name + "\n"
        }
        editTxtAssignmentDetails.text = detail

    }

    /**
     * Despite its name, it updates the sync button: a checked-out assignment gets the locked icon
     * and the sync label, and any other gets the unlocked icon and the check-out label.
     */
    private fun changeSendButtonText(faAssignment: FAAssignment
    ) {


        if (faAssignment.isCheckedOut) {
            findViewById<ImageView?>(R.id.imageViewSyncChecked)?.setImageResource(R.drawable.ic_locked_icon)
            findViewById<TextView?>(R.id.buttonSyncChecklist)
                ?.text = this.string(R.string.assignmentDetail_button_Sync)
        } else {
            findViewById<ImageView?>(R.id.imageViewSyncChecked)?.setImageResource(R.drawable.ic_ununlocked_icon)
            findViewById<TextView?>(R.id.buttonSyncChecklist)
                ?.text = this.string(R.string.assignmentDetail_button_CheckOut)
        }
    }

    /**
     * Re-reads the assignment from the database, stores it in the field and sets bold text and
     * check marks from its state. All state comparisons ignore case.
     */
    fun reConfigureView(
    ) {
        val faAssignment = FAAssignment()
            .queryFirst {
                equalTo("id", intent.getStringExtra("AssignmentID"))
            }
        this.faAssignment = faAssignment

        if (faAssignment!!.state.equals("inBearbeitung", true)) {
            editTxtEditAssignmentDetail.setTypeface(null, Typeface.BOLD)
            imageViewEditAssignmentChecked.visibility = View.VISIBLE
        }

        // Sets the sign marker from isSigned first; the "verschickt" branch below can then force
        // it on again, so a sent assignment always shows as signed.
        if (faAssignment.isSigned!!) {
            // show signature
            buttonFinalizeChecklist.setTypeface(null, Typeface.BOLD)
            imageViewSignAssignmentChecked.visibility = View.VISIBLE
        } else {
            buttonFinalizeChecklist.setTypeface(null, Typeface.NORMAL)
            imageViewSignAssignmentChecked.visibility = View.GONE
        }

        if (faAssignment.state.equals("verschickt", true)) {
            editTxtEditAssignmentDetail.setTypeface(null, Typeface.BOLD)
            imageViewEditAssignmentChecked.visibility = View.VISIBLE
            editTxtSendChecklist.setTypeface(null, Typeface.BOLD)
            imageButtonSelectAssignment.visibility = View.VISIBLE
            buttonFinalizeChecklist.setTypeface(null, Typeface.BOLD)
            imageViewSignAssignmentChecked.visibility = View.VISIBLE

            buttonSyncChecklist.setTypeface(null, Typeface.BOLD)
            imageViewSyncChecked.setImageResource(R.drawable.ic_ununlocked_icon)
        } else {
            editTxtSendChecklist.setTypeface(null, Typeface.NORMAL)
            imageButtonSelectAssignment.visibility = View.GONE
        }


        // Runs last, so the lock icon it sets replaces the unlocked icon chosen in the
        // "verschickt" branch above.
        changeSendButtonText(faAssignment)

    }

    /**
     * Checks run in a fixed order: a type 1 assignment that is not checked out, an assignment
     * already sent, a signed checklist, and only then is the editor opened.
     */
    private fun onButtonEditClick(
    ) {
        val faAssignment = faAssignment as FAAssignment

        // check if the Assignment is signed
        if (faAssignment.type == 1 && !faAssignment.isCheckedOut) {
            AlertDialogUtility(this).showMessage(
                R.string.noticeLabel,
                R.string.collaborative_alertBody_muss_checkout
            )
        } else {
            if (faAssignment.state.equals("verschickt", true)) {
                val title = this.getString(R.string.responsibleSignature_alertTitle_notice)
                val message = this.getString(R.string.checklist_is_already_signed)
                alertDialogHelper.alertMessage(this, message, title)
            } else {
                if (faAssignment.isSigned == true) {
                    // checklist is signed
                    val title = this.getString(R.string.responsibleSignature_alertTitle_notice)
                    val message = this.getString(R.string.error_checklist_signed)
                    alertDialogHelper.alertMessage(this, message, title)
                } else {
                    // Set the time stamp if it has not been set yet
                    if (faAssignment.timeStamp == 0L) {
                        faAssignment.timeStamp = System.currentTimeMillis()
                    }

                    // update isDataUploaded
                    faAssignment.isDataUploaded = false
                    faAssignment.createOrUpdate()
                    val canFinish = this.faAssignment!!.auditorCanFinish
                    // With global signatures enabled, editing goes through GlobalSignatureActivity
                    // rather than opening EditChecklistActivity directly. Both receive the same
                    // required-questions and can-finish flags.
                    if (configurationModules.enabledModules.globalSignatures) {
                        startActivity<GlobalSignatureActivity>(
                            "AssignmentID" to faAssignment.id,
                            "userName" to faAssignment.holdByUser,
                            "isRequiredQuestions" to isRequiredQuestions, "canFinish" to canFinish
                        )
                    } else {
                        EditChecklistActivity.launch(
                            this,
                            faAssignment.id,
                            isRequiredQuestions,
                            canFinish
                        )
                    }
                    isRequiredQuestions = false
                }
            }
        }

    }

    /**
     * A type 1 assignment must be checked out first. Only the editing state ("inbearbeitung",
     * compared ignoring case) can be signed. If a signature exists, the user is asked whether to
     * delete it; if not, the required components are validated with isRequired and canFinish both
     * true before FinalizeValidationCallback continues.
     */
    private fun onButtonFinalizeClick(
    ) {
        val faAssignment = faAssignment as FAAssignment
        if (faAssignment.type == 1 && !faAssignment.isCheckedOut) {
            AlertDialogUtility(this).showMessage(
                R.string.noticeLabel,
                R.string.collaborative_alertBody_muss_checkout
            )
        } else {
            if (faAssignment.state.equals("inbearbeitung", true)) {
                // show signature

                if (faAssignment.isSigned == true) {
                    // you have sign this document already and you want to delete it
                    val confirmIMySelfSignatureDeleteLocalize =
                        R.string.confirmIMySelfSignatureDelete

                    AlertDialogUtility(this).alertConfirmMessage(
                        R.string.noticeLabel,
                        confirmIMySelfSignatureDeleteLocalize,
                        callBack = FinalizeConfirmCallback(faAssignment, this)
                    )
                } else {
                    this.finalizeChecklist(
                        faAssignment.id, true, true, FinalizeValidationCallback(faAssignment, this)
                    )
                }

            } else {
                if (faAssignment.state.equals("verschickt", true)) {
                    val title = this.getString(R.string.responsibleSignature_alertTitle_notice)
                    val message = this.getString(R.string.checklist_is_already_signed)
                    alertDialogHelper.alertMessage(this, message, title)
                } else {
                    // show message to change the state first
                    val title = this.getString(R.string.responsibleSignature_alertTitle_notice)
                    val message = this.getString(R.string.error_checklist_not_edit)
                    alertDialogHelper.alertMessage(this, message, title)
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: already sent, type 1 not checked out, signed, and otherwise a
     * message that depends on whether the checklist is still being edited. A signed type 1
     * assignment is sent through check-in with isFinish true. Every other signed assignment goes
     * through the two-phase upload.
     */
    private fun onButtonSendClick(
    ) {

        faAssignment?.let { faAssignment ->
            if (faAssignment.state.equals("verschickt", true)) {
                val title = this.getString(R.string.responsibleSignature_alertTitle_notice)
                val message = this.getString(R.string.checklist_is_already_signed)
                alertDialogHelper.alertMessage(this, message, title)
            } else if (faAssignment.type == 1 && !faAssignment.isCheckedOut) {
                AlertDialogUtility(this).showMessage(
                    R.string.noticeLabel,
                    R.string.collaborative_alertBody_muss_checkout
                )
            } else if (faAssignment.isSigned == true) {
                if (faAssignment.type == 1) {
                    // start the check in call
                    this.onButtonCheckInClick(true)
                } else {
                    // show loading screen
                    this.showLoadingScreen(
                        this.string(R.string.login_label_loading),
                        "Upload Data",
                        "",
                        configurationModules.colors.c2
                    )

                    val accessToken = sharedPrefs.getValue(
                        sharedPrefs.keyAuthToken,
                        ""
                    ) as String

                    // Created once and then kept, so image names from later attempts in the same
                    // screen share the same prefix.
                    if (identifier.isEmpty()) identifier = this.createIdentifier()

                    // upload data set
                    if (!faAssignment.isDataUploaded) {
                        val upload = sharedPrefs.getValue(
                            sharedPrefs.keyHaveUploadImage,
                            false
                        ) as Boolean

                        // True only when the image-upload preference and newApi are both set. Its
                        // inverse is passed to prepareAssignmentForBackend, and the same value
                        // goes to AssignmentSendCallback.
                        val isNewUpload = if (upload) newApi else false

                        val data =
                            AssignmentHelper.prepareAssignmentForBackend(
                                faAssignment,
                                !isNewUpload
                            )

                        if (data == null) return

                        val connection = PreferenceManager.getDefaultSharedPreferences(this)
                            .getString(string(R.string.connection), "")!!

                        // Endpoint choice: newApi with image upload uses parseToAuditor, newApi
                        // without it uses the v2 parse, and newApi false uses the older parse
                        // path, whatever the upload flag is.
                        val link = when {
                            newApi -> {
                                if (upload) {
                                    "$connection/web/v2/appconnect/parseToAuditor" // New API (image allowed)
                                } else {
                                    "$connection/web/v2/appconnect/parse" // New API (no image allowed)
                                }
                            }

                            else -> "$connection/web/appconnect/parse"// Old API
                        }

                        WebService.sendChecklist(
                            this, link, data,
                            faAssignment.id,
                            accessToken, AssignmentSendCallback(
                                faAssignment,
                                isNewUpload,
                                accessToken,
                                this
                            )
                        )
                    } else {
                        // upload Images
                        val uploadImage = ArrayList<ImageInformation>()
                        imageUploadedCount = 0
                        imageUploadedSuccess = 0
                        imageUploadedFailed = 0
                        faAssignment.faChecklist
                            ?.faQuestions?.forEach { question ->
                                val indexOfQuestion = question.sortNumber
                                val questionId = question.questionID
                                val answer = question.faAnswers.getOrNull(0)
                                answer?.faImage?.forEachIndexed { index, fImage ->
                                    // check if image need to upload or not
                                    if (!fImage.isUploaded) {
                                        // this image has not upload yet
                                        val name =
                                            "${identifier}_e${faAssignment.checkListId}_q${indexOfQuestion}_i${index}"
                                        uploadImage.add(
                                            ImageInformation(
                                                fImage,
                                                name, questionId
                                            )
                                        )
                                    }
                                }
                            }

                        // Set before the loop starts. With nothing queued, isUploadImageCompleted
                        // sees 0 + 0 == 0 and goes straight to the completion call.
                        imageUploadedCount = uploadImage.size
                        this.isUploadImageCompleted(
                            faAssignment,
                            uploadImage,
                            accessToken,
                            true
                        )
                    }
                }
            } else {
                val msg = if (faAssignment.state.equals("inbearbeitung", true)) {
                    getString(R.string.assignmentDetail_alertBody_notSigned)
                } else {
                    getString(R.string.error_checklist_not_edit)
                }
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(this, msg, title)
            }
        }


    }

    /**
     * @param faAssignment the assignment that will use to get fImage for upload
     * @param accessToken access token
     * @param imagesToUpload image that will upload to server
     * @param isFinish check if this process is for finish or checkIn call
     */
    private fun uploadImage(
        faAssignment: FAAssignment,
        imagesToUpload: ArrayList<ImageInformation>,
        accessToken: String,
        isFinish: Boolean
    ) {
        // get the first image
        val imageInformation = imagesToUpload.removeFirstOrNull()
        // removeFirstOrNull shrinks the shared list, so each pass handles the next queued image.
        // An empty list sends control straight back to the completion check.
        if (imageInformation != null) {
            val imgFile = File(imageInformation.faImage.path!!)
            if (imgFile.exists()) {

                // get the size and quality of pdf
                val byteArray = if (faAssignment.type == 1) {
                    imgFile.readBytes()
                } else {
                    val size =
                        ImageHelper.getPDFPreference(
                            "pdfUploadSize",
                            "pdfUploadQuality"
                        )
                    val width = size[0]
                    val quality = size[1]

                    // convert the image into byte array
                    val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                    ImageHelper.convertBitmapToByteArray(
                        myBitmap, width, quality.toInt()
                    )
                }

                // upload the file
                val ext = imgFile.extension
                val mimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)

                // create fileName
                val fileName = "${imageInformation.fileName}.${ext}"

                // create file to upload
                val data = FileData(
                    fileName,
                    byteArray, mimeType
                )


                // The target URL carries the question id and then the image id, so the server can
                // attach the file to its question.
                val link = App.prefsDefault?.getString(
                    string(R.string.connection),
                    ""
                )!! + "/web/v2/appconnect/imagetoquestion" +
                    "/${imageInformation.faQuestionId}" +
                    "/${imageInformation.faImage.imageId}"


                // The callback receives the same shrinking list, the token and isFinish, so the
                // loop can resume from the remaining images.
                WebService.uploadImage(
                    link,
                    data,
                    imageInformation.faImage.imageId, accessToken, ImageUploadCallback(
                        imageInformation, this, faAssignment, accessToken,
                        imagesToUpload, isFinish
                    )
                )
            } else {
                // A missing file counts as a failed upload, so the batch still comes to its end.
                imageUploadedFailed += 1
                this.isUploadImageCompleted(faAssignment, imagesToUpload, accessToken, isFinish)
            }
        } else {
            this.isUploadImageCompleted(faAssignment, imagesToUpload, accessToken, isFinish)
        }


    }

    /**
     * @discussion do the logic when image upload completed
     * @param faAssignment Assignment that selecet
     */
    internal fun isUploadImageCompleted(
        faAssignment: FAAssignment,
        imagesToUpload: ArrayList<ImageInformation>,
        accessToken: String,
        isFinish: Boolean
    ) {

        // if all images has been uploaded Or if there are no more images in the list, then proceed with the logic
        if (imageUploadedSuccess + imageUploadedFailed == imageUploadedCount || imagesToUpload.size == 0) {

            // Four outcomes once the batch is done. With no failures, a non-type-1 assignment
            // calls uploadCompleted. A type 1 assignment calls checkInAssignmentCompleted when
            // isFinish is false and setIsFinish when it is true. Any failure shows the failure
            // count instead. Example: 3 queued, 2 succeeded, 1 failed gives the failure message.
            if (imageUploadedFailed == 0 && faAssignment.type != 1) {
                // all the dataSet is send to the backend
                // prepare all information to send the complete call
                this.loadingScreenChangStatus("complete upload")
                val link = App.prefsDefault?.getString(
                    string(R.string.connection),
                    ""
                )!! + "/web/v2/appconnect/uploadCompleted" +
                    "/${faAssignment.id}"

                WebService.setEvaluationIsCompleted(
                    this, link, accessToken,
                    object : WebService.UploadingIsCompleted {
                        override fun uploadCompleteSuccess(dataString: String) {

                            // Success requires exactly "200#X#" followed by the assignment id. Any
                            // other body is appended to the no-connection message so the user sees
                            // it.
                            if (dataString == "200#X#${faAssignment.id}") {
                                // show succeed message

                                loadingScreenChangStatus("upload success")
                                // Marks the assignment as sent locally. reConfigureView then
                                // re-queries it, so the sent markers appear.
                                faAssignment.state = "verschickt"
                                faAssignment.createOrUpdate()
                                reConfigureView()
                                hideLoadingScreen()
                            } else {
                                // fail message
                                hideLoadingScreen()
                                alertDialogHelper.alertMessage(
                                    this@AssignmentDetailViewActivity,
                                    string(R.string.assignmentDetail_alertBody_noConnection) + "\n " + dataString,
                                     string( R.string.assignmentDetail_alertTitle_notice))
                            }
                        }

                        override fun uploadCompleteFailed(volleyError: VolleyError) {
                            hideLoadingScreen()
                            alertDialogHelper.alertMessage(
                                this@AssignmentDetailViewActivity,
                                string(R.string.login_alertBody_connectionFailed),
                            string(
                                R.string.DataSet_alertTitle_notice
                                )
                            )
                        }
                    })
            } else if (imageUploadedFailed == 0 && faAssignment.type == 1 && !isFinish) {
                this.loadingScreenChangStatus("complete CheckIn")
                val link = App.prefsDefault?.getString(
                    string(R.string.connection),
                    ""
                )!! + "/web/v2/appconnect/checkInAssignmentCompleted/" + faAssignment.id

                WebService.fetchCollaborative(
                    this, link, accessToken,
                    UploadImageCompletedCallback(this, faAssignment)
                )
            } else if (imageUploadedFailed == 0 && faAssignment.type == 1 && isFinish) {
                this.loadingScreenChangStatus("finish Assignment")

                val link = App.prefsDefault?.getString(
                    string(R.string.connection),
                    ""
                )!! + "/web/v2/appconnect/setIsFinish/" + faAssignment.id

                WebService.fetchCollaborative(
                    this, link, accessToken,
                    UploadImageSentCallback(this, faAssignment)
                )
            } else {
                this.hideLoadingScreen()
                AlertDialogUtility(this).showMessage(
                    R.string.noticeLabel,
                    -1,
                    "$imageUploadedFailed Bilder konnten nicht hochgeladen werden. Bitte versuchen Sie es erneut."
                )
            }

            // if there are still images in the list, upload the next image
        } else {
            // The counters have not yet reached the queued count and images remain, so the next
            // one is uploaded.
            this.uploadImage(faAssignment, imagesToUpload, accessToken, isFinish)
        }
    }

    /**
     * Returns the current time in milliseconds, an underscore and two random uppercase letters,
     * e.g. "<millis>_QK". The letters set apart identifiers created in the same millisecond.
     */
    internal fun createIdentifier(): String {
        // Identifier for the image name
        // FORM: {TIMESTAMP}_{RANDOM}

        // Random Name from 2 characters
        val charPool: List<Char> = ('A'..'Z').toList()
        val randomString = (1..2)
            .map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("")

        // get the TIMESTAMP now
        val mCal = Calendar.getInstance()
        val timeStampUnix = mCal.timeInMillis


        // return the value
        return "${timeStampUnix}_${randomString}"
    }

    /**
     * @discussion open the PDF preview when the checklist is signed
     */
    private fun onButtonCreatePDFClick(
    ) {
        // Signing is the only condition for the preview; the state matters only for choosing the
        // message when it is unsigned.
        val faAssignment = this.faAssignment as FAAssignment

        // create PDF button
        if (faAssignment.isSigned == true) {
            // go to the preview Activity
            startActivity<PDFPreviewViewActivity>("AssignmentID" to faAssignment.id)
        } else {
            // show message to change the state first
            val msg = if (faAssignment.state.equals("inbearbeitung", true)) {
                getString(R.string.assignmentDetail_alertBody_notSigned)
            } else {
                getString(R.string.error_checklist_not_edit)
            }
            val title = getString(R.string.responsibleSignature_alertTitle_notice)
            alertDialogHelper.alertMessage(this, msg, title)
        }
    }

    /**
     * Only the sign button's confirm dialog is handled, and only on a yes. Both signature files
     * are deleted, their paths are cleared and isSigned is reset before saving, so the sign step
     * can be repeated. A null path becomes an empty file name.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String
    ) {
        // delete the signature when click yes in the confirm delete signature alert
        if (onClickButton == buttonSign.id) {
            if (confirm) {

                // remove signature

                // user signature
                val userSignatureFile = File(this.faAssignment!!.signature1 ?: "")
                deleteFileFromDB(userSignatureFile)

                // contact signature
                val contactSignatureFile = File(this.faAssignment!!.signature2 ?: "")
                deleteFileFromDB(contactSignatureFile)

                // configure DataSet
                this.faAssignment!!.signature1 = ""
                this.faAssignment!!.signature2 = ""
                faAssignment!!.isSigned = false
                faAssignment!!.createOrUpdate()

                // change the send button text
                reConfigureView()
            }
        }
    }

    /**
     * Re-queries on every return to the screen, so changes saved by the editor or signature
     * screens appear here.
     */
    override fun onResume() {
        super.onResume()
        this.reConfigureView()
    }


    /**
     * Check-in first validates the required components with isRequired false and canFinish equal
     * to isFinish. CheckInValidationCallback then receives the same isFinish, which later chooses
     * between checkInAssignmentCompleted and setIsFinish.
     */
    private fun onButtonCheckInClick(
        isFinish: Boolean
    ) {
        faAssignment?.let {
            this.finalizeChecklist(it.id, false, isFinish, CheckInValidationCallback(it, this, isFinish))
        }
    }

    /**
     * Proceeds only when the assignment is loaded, a user matches CheckOutUserQuery and the device
     * is online. Without a user nothing happens and no message is shown; offline, a notice is
     * shown and the debug log is written.
     */
    private fun onButtonCheckOutClick() {
        val faAssignment = faAssignment

        if (faAssignment != null) {
            val faUser = FAUser().queryFirst(CheckOutUserQuery)
            if (faUser != null) {

                if (this.isConnected()) {
                    // show loading screen
                    this.showLoadingScreen(
                        this.string(R.string.login_label_loading),
                        this.string(R.string.downloadDateMessage), "",
                        configurationModules.colors.c2
                    )

                    val accessToken = sharedPrefs.getValue(
                        sharedPrefs.keyAuthToken,
                        ""
                    ) as String

                    val connection =
                        PreferenceManager.getDefaultSharedPreferences(this)
                            .getString(resources.getString(R.string.connection), "")!!

                    val link =
                        "$connection/web/v2/appconnect/checkOutAssignmentFor/" + faAssignment.id

                    // Collaborative log
                    debugFile.appendText("******************* CheckOut *******************\n")

                    WebService.fetchCollaborative(
                        this, link,
                        accessToken, CheckOutCallback(faUser, faAssignment, this)
                    )
                } else {
                    debugFile.appendText("isConnected: false\n")
                    AlertDialogUtility(this).showMessage(
                        R.string.noticeLabel,
                        R.string.collaborative_alertBody_no_internet
                    )
                }
            }
        }
    }

    /**
     * Stores the signature images as files, turns each non-empty global signature into a file path
     * on its question, and queues every image that has a valid URL. Invalid URLs are logged and
     * skipped. The download loop then starts with the progress at 0%.
     */
    fun downloadAllImageFor(
        assignment: FAAssignment,
    ) {

        // Download the signature image
        saveSignature(assignment)

        var imageCount = 0
        val imagesToDownloadArray = ArrayList<FAImage>()
        assignment.faChecklist?.faQuestions?.forEach { faQuestion ->

            // Download the global image
            if (faQuestion.globalSignature != ""){
                val bitmap = ImageHelper.base64ToBitmap(faQuestion.globalSignature)
                val path = saveSignature(assignment.id, "globalSignature.png",
                    bitmap, isGlobalSignature = true)
                faQuestion.globalSignature = path.absolutePath
                faQuestion.save()
            }

            // A question with no answers has no images to download.
            faQuestion.faAnswers.firstOrNull()?.faImage?.forEach { faImage ->
                if (faImage.imageUrl != null) {
                    if (faImage.imageUrl!!.isUrlValid()) {
                        imagesToDownloadArray.add(faImage)
                    } else {
                        Log.d("Collaborative", "download image error url: ${faImage.imageUrl}")
                    }
                }
            }
        }

        this.loadingScreenChangInfo(null, "download images", "0%")

        // The total stays fixed for the whole loop, while downloadImage shrinks the list; their
        // difference gives the progress.
        imageCount = imagesToDownloadArray.size
        downloadImage(assignment, imagesToDownloadArray, imageCount)

    }

    /**
     * Downloads one image per call and passes the shrunken list to DownloadImageCallback for the
     * next round. Progress is measured as images done against the total; with 4 images and 3 left
     * it passes 1 and 4 to getPercentage. An empty list sets 100% and finishes the check-out.
     */
    fun downloadImage(
        assignment: FAAssignment,
        imagesToDownloadArray: ArrayList<FAImage>,
        imageCount: Int
    ) {

        val accessToken = sharedPrefs.getValue(
            sharedPrefs.keyAuthToken,
            ""
        ) as String
        if (imagesToDownloadArray.size > 0) {

            this.loadingScreenChangProgress((imageCount - imagesToDownloadArray.size).getPercentage(
                imageCount))

            // remove the first image and download the fImage
            val fImage = imagesToDownloadArray.removeFirstOrNull()
            if (fImage != null) {
                fImage.imageUrl?.let { url ->
                    AttachmentDownloaderWebService.collaborativeDownloadImage(
                        this, url, accessToken,
                        DownloadImageCallback(
                            url, fImage, this,
                            accessToken, assignment, imagesToDownloadArray,
                            imageCount
                        )
                    )
                }
            }
        } else {
            this.loadingScreenChangProgress("100%")
            checkOutCompleted(assignment)
        }
    }

    /**
     * The three- and four-argument saveSignature calls inside resolve to the imported extension,
     * not to this overload. Before the contact signature is stored, the contact name is copied
     * into the slug whose slug matches contact_header (ignoring case). The assignment is saved
     * once at the end.
     */
    private fun saveSignature(assignment: FAAssignment){
        // Download the signature image
        if (assignment.signature1 != ""){
            val bitmap = ImageHelper.base64ToBitmap(assignment.signature1!!)
            val path = saveSignature(assignment.id, "userSignature.png", bitmap).absolutePath
            assignment.signature1 = path
        }

        if (assignment.signature2 != ""){

            if (!assignment.contact_header.isNullOrEmpty()){
                if (assignment.contact_name!!.isNotEmpty()){
                    val slug = assignment.faSlugs
                        .firstOrNull { it.slug.equals(assignment.contact_header,true) }
                    if (slug != null){
                        slug.name = assignment.contact_name!!
                    }
                }
            }

            val bitmap = ImageHelper.base64ToBitmap(assignment.signature2!!)
            val path = saveSignature(assignment.id, "contactSignature.png", bitmap).absolutePath
            assignment.signature2 = path
        }
        assignment.save()
    }

    /**
     * Last step of check-out, reached only after the image queue is empty;
     * CheckOutCompletedCallback handles the server's reply.
     */
    private fun checkOutCompleted(
        assignment: FAAssignment,
    ) {
        this.loadingScreenChangStatus("complete CheckOut")

        val accessToken = sharedPrefs.getValue(
            sharedPrefs.keyAuthToken,
            ""
        ) as String

        val link = App.prefsDefault?.getString(
            this.string(R.string.connection),
            ""
        )!! + "/web/v2/appconnect/checkOutCompleted/" + assignment.id

        WebService.fetchCollaborative(
            this, link, accessToken,
            CheckOutCompletedCallback(this, assignment)
        )

    }

    /**
     * Integer division rounds down: index 2 of 3 queued images gives "66%". With no queued images
     * it returns an empty string instead of dividing by zero.
     */
    internal fun getPercentageImageCount(index: Int): String{
        return if (imageUploadedCount != 0) {
            "${(index * 100) / (imageUploadedCount)}%"
        } else ""
    }

    /**
     * ChecklistFinalizer adapts the three-list callback of checkRequiredComponent to the
     * two-argument one.
     */
    private fun finalizeChecklist(assignmentId: String, isRequired: Boolean, canFinish: Boolean,
                                  changeQuestionComponents: (description: String,
                                                             needDisheduledSaveButton: Boolean) -> Unit) {
        // check the required components of the assignment
        EditChecklistHelper.checkRequiredComponent(assignmentId, isRequired, false, false,
            canFinish, ChecklistFinalizer(changeQuestionComponents))
    }

}
