/*
 * Drives the login screen: it styles the screen from a stored app configuration or from default
 * resources, restores saved credentials and settings, and sends login and configuration requests
 * through WebService. Server replies come back through callbacks, such as fetchSuccess and
 * fetchFailed, that lead either to error dialogs, to MapperExtensions parsing, or to an offline
 * fallback when the typed credentials match the stored ones and a cached JSON string exists.
 * Background work is handed to task objects run with doAsync, and several of these call back into
 * public members such as updateDB, saveUserInDatabase and fetchConfigurationSuccess. A launch from
 * a notification is read from the intent extras and can trigger a later user notification. The
 * backend URL lives in the default SharedPreferences, and other user state lives in sharedPrefs.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.getVersionCode
import com.jalneto.firstaudit.extensions.isValidWebUrl
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.color
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.toSpanned
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.saveImage
import com.jalneto.firstaudit.extensions.savePDFToDirectory
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.notification.NotificationUtils
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.Constants
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.save

import io.realm.Realm

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.linkTextColor
import org.jetbrains.anko.textColor
import org.json.JSONObject

/**
 * Also acts as the DelegateAlertDialog for the backend URL dialog, so dialog results come back
 * through confirmOnClick.
 */
class LoginActivity : AppCompatActivity(), DelegateAlertDialog {

    //MARK:- Variables
    companion object {
        /**
         * Held in the companion object, so it is shared by every instance and survives recreation
         * of the activity; getAppConfiguration sets it to true once a stored configuration is
         * applied.
         */
        var hasConfiguration = false
    }
    /**
     * Request ID passed to configureBackendURLAlert; confirmOnClick only reacts to a dialog result
     * carrying this same value.
     */
    private val configureBackendSettingID = 100

    /**
     * Notification data copied from the launching intent by isNotifyAppInForeground; notifyUser
     * reads it back when a login attempt ends.
     */
    var notifyUserName: String? = null
    private var notificationId: Int? = null
    var notificationState = false
    /**
     * -1 means the intent carried no POSITION extra, and that blocks the notification path in
     * isNotifyAppInForeground.
     */
    var stationPosition = -1
    private var notificationDescription: String? = ""
    /**
     * Compared against 23 in updateDB to choose the legacy data migration; nothing in this class
     * assigns it, so it stays 0 unless set from outside.
     */
    var versionCode = 0
    /**
     * Refreshed from preferences in each onResume, with true as the default; fetchDataFailed only
     * inspects a ServerError body when it is true.
     */
    var newApi = false

    lateinit var alertDialogHelper: AlertDialogHelper
    lateinit var prefsDefault: SharedPreferences
    /**
     * Must be assigned before saveUserInDatabase runs, because that method reads jsonFile.user and
     * a lateinit property throws when read before it is set.
     */
    lateinit var jsonFile: JSONMapper

    //MARK:- Lifecycle Events
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        alertDialogHelper = AlertDialogHelper(this)
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this)

        // Falls back to "v.0 b.<code>" if the package info lookup fails; otherwise it reads, for
        // example, "v.2.1 b.30" for versionName 2.1 and version code 30.
        var appVersion = "v.0 b." + getVersionCode()
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            appVersion = "v." + pInfo.versionName + " b." + getVersionCode()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        textViewAppVersion.text = appVersion

        // Styling and alias checks run before getFirstAuditSetting, which fills the text fields
        // and the terms checkbox that these steps have already coloured.
        changeAppIcon()
        getAppConfiguration()
        configureView()

        //first audit
        getFirstAuditSetting()
        //delete existing notifications after user login different user
        val notificationUserNameID = sharedPrefs.getValue(sharedPrefs.keyNotificationUser, "") as String
        // Clears every notification of this app when the user stored for notifications differs
        // from the last logged-in user, so a new user does not see them.
        val userNameID = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        if (notificationUserNameID != userNameID) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }

        // Must run after the views are set up, because it can start the notification task straight
        // away.
        isNotifyAppInForeground()

        buttonConnectionSetting.setOnClickListener { startActivity(intentFor<SettingsActivity>()) }
        buttonConnectionSetting.setOnLongClickListener(ConsumeLongClickListener)
        buttonLogin.setOnClickListener(LoginButtonClickListener(this))

        // Opens "<connection>/web/login" in an external app, and only if the saved backend URL
        // passes isValidWebUrl and some installed activity can handle the intent; an invalid URL
        // shows a notice instead.
        deficiencyManagementTextView.setOnClickListener {
            val connection = prefsDefault?.getString(resources.getString(R.string.connection), "")
            if (connection.isValidWebUrl()){
                val webURL = "$connection/web/login"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(webURL)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }else{
                AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.backendUrlNotValid)
            }
        }

        //helping file that allows us to debug login and connection problems
        DebugHelper.readDebugFiles(this)

    }

    fun getAppConfiguration() {
        val appConfiguration = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "")
        if (appConfiguration != "") {
            val module = configurationModules
            hasConfiguration = true
            changStatusBarColor(module.colors.c13)

            imageViewLogoLogin.setImageBitmap(module.logo)

            loginLayout.setBackgroundColor(module.colors.c13)
            editTxtUserName.setBackgroundColor(module.colors.c10)
            editTxtPassword.setBackgroundColor(module.colors.c10)

            // Both the checked and unchecked states get the same colour, so the checkbox tint does
            // not change when it is toggled.
            var color = ColorStateList(
                    arrayOf(
                            intArrayOf(-android.R.attr.state_checked),  // unchecked
                            intArrayOf(android.R.attr.state_checked)    // checked
                    ),
                    intArrayOf(
                            module.colors.c14,
                            module.colors.c14
                    )
            )
            checkBoxTerms.buttonTintList = color

            txtLinkTerms.linkTextColor = module.colors.c14

            // The login button background is built in code: a fill plus a 2-pixel stroke, with the
            // text set to the stroke colour.
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(module.colors.c2)
            gradientDrawable.setStroke(2, module.colors.c3)
            buttonLogin.background = gradientDrawable
            buttonLogin.textColor = module.colors.c3

            textCopyright.textColor = module.colors.c14
            textCopyright.text = convertUTF8ToString(module.copyright)
            textViewAppVersion.textColor = module.colors.c14


            deficiencyManagementTextView?.let {
                it.setTextColor(module.colors.c14)
                it.paint.isUnderlineText = true
            }

        } else {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(color(R.color.c2))
            gradientDrawable.setStroke(2, color(R.color.c3))
            buttonLogin.background = gradientDrawable

            val colorStateList = ColorStateList(
                    arrayOf(
                            intArrayOf(-android.R.attr.state_checked),  // unchecked
                            intArrayOf(android.R.attr.state_checked)    // checked
                    ),
                    intArrayOf(
                            color(R.color.c14),
                            color(R.color.c14)
                    )
            )
            checkBoxTerms.buttonTintList = colorStateList

            txtLinkTerms.linkTextColor = color(R.color.c14)
            textCopyright.textColor = color(R.color.c14)

            textViewAppVersion.textColor = color(R.color.c14)

            deficiencyManagementTextView?.let {
                it.setTextColor(color(R.color.c14))
                it.paint.isUnderlineText = true
            }
        }

    }

    /**
     * Encodes the text as ISO-8859-1 bytes and decodes those bytes with the platform default
     * charset, which repairs UTF-8 text that was read as Latin-1; for example "Ã©" becomes bytes
     * C3 A9, which decode to "é".
     */
    private fun convertUTF8ToString(s: String): String {
        var out = ""
        try {
            val latin1 = Charset.forName("ISO-8859-1")
            // Characters outside Latin-1 cannot be encoded, and the encoder replaces them with a
            // substitute byte rather than throwing.
            val bytes = s.toByteArray(latin1)
            out = String(bytes) // use default UTF-8
        } catch (e: UnsupportedEncodingException) {

        }

        return out
    }


    private fun configureView() {

        //Force the orientation to portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The {%termsWebPage%} placeholder in the HTML string resource is replaced with the
        // termsWebPage resource; LinkMovementMethod then makes the resulting link clickable.
        val termsHTML = resources.getString(R.string.txtLinkTermsCondition)
        txtLinkTerms.text = termsHTML.replace("{%termsWebPage%}", resources.getString(R.string.termsWebPage)).toSpanned()
        txtLinkTerms.movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * Runs StartNotificationIntentAsync on a background thread through doAsync, so this call
     * returns at once.
     */
    fun startNotificationIntent() {
        doAsync(task = StartNotificationIntentAsync(this))
    }

    /**
     * Does nothing unless the activity was started from a notification and has not been paused
     * since; in that case notifyUserName and notificationDescription must be non-null, or the !!
     * operators throw.
     */
    fun notifyUser() {
        if (notificationState) {
            NotificationUtils().showNotification(App.instance!!, stationPosition, notifyUserName!!, 1000, notificationDescription!!)
        }
    }

    /**
     * Prefills the user name and password only when the matching autofill preference is true, then
     * restores the terms checkbox from sharedPrefs.
     */
    private fun getFirstAuditSetting() {
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        if (preference != null && preference.getBoolean(resources.getString(R.string.autoFillUserNameKey), false))
            editTxtUserName.setText(sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)
        if (preference != null && preference.getBoolean(resources.getString(R.string.autoFillPasswordKey), false))
            editTxtPassword.setText(sharedPrefs.getValue(sharedPrefs.keyUserPassword, "") as String)
        // When a built-in BackendName resource exists and no connection has been saved yet,
        // BackendUrl + BackendName is stored as the connection, so the URL dialog in onResume does
        // not appear.
        if (resources.getString(R.string.BackendName) != "") {
            val connection = preference?.getString(resources.getString(R.string.connection), "")
            if (connection == "") {
                val url = resources.getString(R.string.BackendUrl) + resources.getString(R.string.BackendName)
                preference.edit().putString(resources.getString(R.string.connection), url).apply()
            }
        }
        checkBoxTerms.isChecked = sharedPrefs.getValue(sharedPrefs.keyTerms, false) as Boolean
    }

    /**
     * matches() needs the whole string to match, so "john_doe" and "" both fail and "john42"
     * passes.
     */
    private fun isAlphanumeric(editText: String): Boolean {
        val regex = "[A-Za-z0-9]+".toRegex()
        return regex.matches(editText)
    }

    /**
     * Copies the notification extras from the launching intent into fields; missing extras fall
     * back to false, -1 or 0, and missing string extras give null.
     */
    private fun isNotifyAppInForeground() {
        var isActivityVisible = false

        if (intent != null) {
            notificationState = intent.getBooleanExtra("notification", false)
            stationPosition = intent.getIntExtra("POSITION", -1)
            notifyUserName = intent.getStringExtra("UserName")
            notificationId = intent.getIntExtra("notificationID", 0)
            notificationDescription = intent.getStringExtra("NotificationDescription")

            isActivityVisible = intent.getBooleanExtra("isActivityVisible", false)

        }

        // The notification task starts only if the sender marked the app as visible, gave a
        // station position, and named the user who is currently stored.
        if (isActivityVisible && stationPosition != -1) {
            if (notifyUserName == sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String) {
                startNotificationIntent()
            }
        }
    }

    /**
     * With confirm false, the URL dialog opens only while no connection is saved; with confirm
     * true it always opens, which lets confirmOnClick ask again after bad input.
     */
    private fun configureBackendSetting(alertBody: Int, alertTitle: Int, confirm: Boolean) {
        val connection = prefsDefault.getString(resources.getString(R.string.connection), "")
        if (connection == "" || confirm) {
            alertDialogHelper.configureBackendURLAlert(this, alertBody, alertTitle, "Account Name",
                    configureBackendSettingID)
        }
    }

    /**
     * Shows the loading screen, then requests the user data; each outcome reaches exactly one of
     * retrieveUserProfileSuccess, fetchDataFailed or fetchFailedURL, and each of these hides the
     * loading screen itself or through a method it calls.
     */
    fun fetchData(serverLink: String, accessToken: String) {

        loadingScreenChangStatus(string(R.string.downloadDateMessage))

        debugFile.appendText("******************* fetchData *******************\n")

        // The callbacks write start markers to debugFile, so the file shows which path a failed
        // login took and DebugHelper.sendDebugFile can send it.
        WebService.fetchData(this, serverLink, accessToken, object : WebService.DataCallBack {
            override fun fetchSuccess(dataString: String) {

                debugFile.appendText("******************* fetchData fetchSuccess *******************\n")

                retrieveUserProfileSuccess(dataString, accessToken)

            }

            override fun fetchFailed(volleyError: VolleyError) {

                fetchDataFailed(volleyError)

            }

            override fun fetchFailedURLProblem() {
                fetchFailedURL()

            }

        })

    }

    /**
     * A successful HTTP reply can still carry an error, so the body is checked for an HTML page
     * and for known plain-text messages before it is parsed as JSON.
     */
    private fun retrieveUserProfileSuccess(dataString: String, accessToken: String) {

        debugFile.appendText("******************* retrieveUserProfileSuccess *******************\n")

        // The check is case-sensitive, so a body containing "<!doctype html>" does not match here
        // and falls through to the JSON parsing below.
        if (dataString.contains("DOCTYPE HTML")){

            debugFile.appendText("******************* DOCTYPE HTML *******************\n")
            debugFile.appendText("dataString: $dataString\n")

            hideLoadingScreen()
            notifyUser()
            AlertDialogUtility(this).apply {
                alertConfirmMessage(
                    R.string.login_alertTitle_connectionFailed,
                    message = this@LoginActivity.string(R.string.login_alertBody_connectionFailed) + "\n\n${this@LoginActivity.string(R.string.connectionSendReportEmailMessage)}",
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) DebugHelper.sendDebugFile(this@LoginActivity)
                        }
                    }
                )
            }

        }else if (dataString == "licence invalid") {

            // Reached only when the body equals "licence invalid" exactly; these text checks do
            // not ignore case or surrounding whitespace.
            debugFile.appendText("******************* licence invalid*******************\n")
            debugFile.appendText("dataString: $dataString\n")

            hideLoadingScreen()
            notifyUser()
            AlertDialogUtility(this).apply {
                alertConfirmMessage(
                    R.string.login_alertTitle_connectionFailed,
                    message = this@LoginActivity.string(R.string.login_alertBody_LicenceError) + "\n\n${this@LoginActivity.string(R.string.connectionSendReportEmailMessage)}",
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) DebugHelper.sendDebugFile(this@LoginActivity)
                        }
                    }
                )
            }

        }else if (dataString == "Username not exist" || dataString == "Password wrong") {

            // Both server texts lead to the same validation message; confirming the dialog offers
            // to send the debug file, as in the other error branches.
            debugFile.appendText("******************* Username not exist or Password wrong *******************\n")
            debugFile.appendText("dataString: $dataString\n")

            hideLoadingScreen()
            notifyUser()
            AlertDialogUtility(this).apply {
                alertConfirmMessage(
                    R.string.login_alertTitle_notice,
                    message = this@LoginActivity.string(R.string.login_alertBody_validateResponse) + "\n\n${this@LoginActivity.string(R.string.connectionSendReportEmailMessage)}",
                    callBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) DebugHelper.sendDebugFile(this@LoginActivity)
                        }
                    }
                )
            }

        } else {

            // Every other body is handed to the JSON mapper; the listener receives the token and
            // the raw string so it can continue the login after parsing.
            MapperExtensions.setJsonData(dataString, RetrieveUserProfileSuccessListener(this, accessToken, dataString))

        }
    }

    /**
     * Starts UpdateDbAsync in the background, then on the calling thread either moves image data
     * into files (legacy data) or removes assignments that are flagged as deleted or have no
     * checklist.
     */
    fun updateDB() {


        // doAsync returns at once, so the code below runs while UpdateDbAsync is still working on
        // its own thread.
        doAsync(task = UpdateDbAsync(this))

        // data stored by older app versions keeps base64 images, these are moved to files
        if (versionCode <= 23) {
            // These lists collect the ID of every record that an assignment still references;
            // after the loop, records whose IDs are absent are deleted as orphans.
            val faChecklistIds = ArrayList<Any>()
            val faQuestionIds = ArrayList<Any>()
            val faAnswerIds = ArrayList<Any>()
            val faImageIds = ArrayList<Any>()
            val faSlugIds = ArrayList<Any>()

            // Each nested record is saved with createOrUpdate after its paths are rewritten, so
            // the converted paths are stored before the orphan sweep below.
            FAAssignment().queryAll().forEach { assignment ->

                /**
                 * check if the signature1 or user signature is a path or base 64 image,
                 * if it is base 64, the image is saved as a file and the path is stored
                 * in the database instead of the base64 image
                 */
                assignment.signature1?.apply {
                    // A value that already contains the assignment ID is taken as a file path
                    // saved under that assignment and is left alone; any other value is decoded as
                    // an image, and if decoding yields null the old value stays.
                    if (!contains(assignment.id)) {
                        ImageHelper.getBitmap(assignment.signature1)?.apply {
                            assignment.signature1 = saveSignature(assignment.id, "userSignature.png", this).absolutePath
                        }
                    }
                }

                /**
                 * same steps are taken as above for the assignment contact signature.
                 */
                assignment.signature2?.apply {
                    if (!contains(assignment.id)) {
                        ImageHelper.getBitmap(assignment.signature2)?.apply {
                            assignment.signature2 = saveSignature(assignment.id, "contactSignature.png", this).absolutePath
                        }
                    }
                }

                // If the checklist is null, its questions, answers and images are neither
                // collected nor saved here, so the sweep below deletes them unless another
                // assignment references them.
                assignment.faChecklist?.apply {
                    faChecklistIds.add(checklistID)
                    faQuestions.forEach { question ->
                        faQuestionIds.add(question.questionID)
                        question.faAnswers.forEach { answer ->
                            faAnswerIds.add(answer.answerId)
                            answer.faImage.forEach {
                                faImageIds.add(it.imageId)

                                /**
                                 * same steps as saving assignment signature.
                                 * saving answer images as path if it is not
                                 */
                                if (!it.path.isNullOrEmpty()) {
                                    // Same path test as the signatures:
                                    // "<dir>/<assignmentId>/<imageId>.jpg" is skipped, while a
                                    // base64 value is written out as <imageId>.jpg.
                                    if (!it.path!!.contains(assignment.id)) {
                                        ImageHelper.getBitmap(it.path)?.apply {
                                            it.path = saveImage(assignment.id, "${it.imageId}.jpg", this).absolutePath
                                        }
                                    }
                                }
                                it.createOrUpdate()
                            }
                            answer.createOrUpdate()
                        }

                        /**
                         * saving question global signature if it is base64 images
                         */
                        if (question.globalSignature.isNotEmpty()) {
                            // Global signatures are saved under the question ID with
                            // isGlobalSignature set, so each question keeps its own file within
                            // the assignment.
                            if (!question.globalSignature.contains(assignment.id)) {
                                ImageHelper.getBitmap(question.globalSignature)?.apply {
                                    question.globalSignature = saveSignature(assignment.id, question.questionID, this, isGlobalSignature = true).absolutePath
                                }
                            }
                        }

                        /**
                         * saving question infobox if it is base64
                         */
                        if (question.infoBox.isNotEmpty()) {
                            // The info box holds PDF content rather than a bitmap;
                            // savePDFToDirectory writes it as <questionID>.pdf and its return
                            // value replaces the stored content.
                            if (!question.infoBox.contains(assignment.id)) {
                                question.infoBox = savePDFToDirectory(assignment.id, "${question.questionID}.pdf", question.infoBox)

                            }
                        }
                        question.createOrUpdate()
                    }
                    createOrUpdate()
                }

                assignment.faSlugs.forEach {
                    faSlugIds.add(it.slugId)
                    it.createOrUpdate()
                }

                assignment.createOrUpdate()
            }

            // Orphan sweep: ArrayList.contains uses equals, so IDs must match by value and type;
            // one delete query runs per orphan found.
            FAChecklist().queryAll().forEach { checkList ->
                if (!faChecklistIds.contains(checkList.checklistID)) {
                    FAChecklist().delete(UpdateDbChecklistQuery(checkList))
                }
            }

            FAQuestion().queryAll().forEach { question ->
                if (!faQuestionIds.contains(question.questionID)) {
                    FAQuestion().delete(UpdateDbQuestionQuery(question))
                }
            }

            FAImage().queryAll().forEach { faImage ->
                if (!faImageIds.contains(faImage.imageId)) {
                    FAImage().delete(UpdateDbImageQuery(faImage))
                }
            }

            FAAnswer().queryAll().forEach { faAnswer ->
                if (!faAnswerIds.contains(faAnswer.answerId)) {
                    FAAnswer().delete(UpdateDbAnswerQuery(faAnswer))
                }
            }

            FASlug().queryAll().forEach { faSlug ->
                if (!faSlugIds.contains(faSlug.slugId)) {
                    FASlug().delete(UpdateDbSlugQuery(faSlug))
                }
            }

        } else {

            // remove deleted assignments and assignments without checklist
            Log.d("deleteAssignment", "Start " + System.currentTimeMillis())

            // Deletion goes through cascadeDelete for each match rather than a bulk delete, so the
            // records hanging off each assignment are removed through the same routine.
            val deletedAssignments = FAAssignment().query(UpdateDbDeletedAssignmentsQuery)
            deletedAssignments.forEach { it.cascadeDelete() }

            // Assignments whose checklist link is null are removed with all their dependent
            // records through the same cascade.
            FAAssignment().queryAll().forEach {
                if (it.faChecklist == null) it.cascadeDelete()
            }

            Log.d("deleteAssignment", "End " + System.currentTimeMillis())
        }

        // Runs after either branch and stores the running build's version code under
        // keyVersionCode.
        sharedPrefs.putValue(sharedPrefs.keyVersionCode, getVersionCode())

    }

    /**
     * Picks the message from the Volley error type; every branch except the unmatched ServerError
     * case ends by hiding the loading screen and notifying the user, directly or through
     * handelConnectionError.
     */
    fun fetchDataFailed(volleyError: VolleyError) {
        when (volleyError) {
            is NoConnectionError, is NetworkError -> {

                // A connection error whose message lacks "Failed to connect to" and "Connection
                // refused" (including a null message) is treated as being offline, which can allow
                // the offline login; with either phrase the backend URL is reported as invalid.
                if (volleyError.message?.contains("Failed to connect to") != true && volleyError.message?.contains("Connection refused") != true) {
                    handelConnectionError()
                } else {
                    hideLoadingScreen()
                    notifyUser()
                    alertDialogHelper.alertMessage(this, resources.getString(R.string.backendUrlNotValid), resources.getString(R.string.login_alertTitle_notice))
                }
            }
            is ServerError -> {
                hideLoadingScreen()
                notifyUser()
                // The response body is only inspected when a response exists and newApi is true;
                // it is decoded as UTF-8 and parsed as a JSON object.
                if (volleyError.networkResponse != null && newApi) {
                    val responseData = String(volleyError.networkResponse.data, Charsets.UTF_8)
                    try {
                        val data = JSONObject(responseData)
                        // Only the INVALID_USER_PASS error gets a dialog; a missing key or bad
                        // JSON throws a JSONException, which the general Exception handler below
                        // logs, and any other error value shows nothing.
                        if ("INVALID_USER_PASS" == data.get("error_description")) {
                            alertDialogHelper.alertMessage(this, resources.getString(R.string.invalidLoginCredentialsMessage), resources.getString(R.string.login_alertTitle_notice))
                        }
                    } catch (e: JsonSyntaxException) {
                        Log.d("webservice", "responseData: $responseData, error: $e")
                    } catch (e: Exception) {
                        Log.d("webservice", "responseData: $responseData, error: $e")
                    }
                }
            }
            else -> handelConnectionError()
        }
    }

    /**
     * Called when WebService reports a URL problem: it hides the loading screen, fires any pending
     * notification and reports the backend URL as invalid.
     */
    fun fetchFailedURL() {
        hideLoadingScreen()
        notifyUser()
        alertDialogHelper.alertMessage(this, resources.getString(R.string.backendUrlNotValid), resources.getString(R.string.login_alertTitle_notice))

    }

    /**
     * Stores the configuration through the mapper; only a valid result starts
     * FetchConfigurationSuccessAsync in the background.
     */
    fun fetchConfigurationSuccess(dataString: String) {

        debugFile.appendText("******************* fetchConfigurationSuccess *******************\n")

        val validConfig = MapperExtensions.setConfigurationData(dataString)

        if (validConfig) {

            debugFile.appendText("validConfig:$validConfig\n")

            doAsync(task = FetchConfigurationSuccessAsync(this))

        } else {
            // An invalid configuration sets keyConfigurationNumber to -1.
            App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyConfigurationNumber, -1)
        }

    }

    /**
     * Mirrors fetchDataFailed for the configuration request, but a ServerError here means the
     * backend name is reported as invalid, and notifyUser is not called on these paths.
     */
    fun fetchConfigurationFailed(volleyError: VolleyError) {

        debugFile.appendText("******************* fetchConfigurationFailed *******************\n")
        debugFile.appendText("******************* error:  $volleyError*******************\n")

        when (volleyError) {
            is NoConnectionError, is NetworkError -> {

                // Returning the Unit result of handelConnectionError ends the method, so the URL
                // message below only shows when either connection phrase is present.
                if (volleyError.message?.contains("Failed to connect to") != true && volleyError.message?.contains("Connection refused") != true)
                    return handelConnectionError()

                hideLoadingScreen()
                alertDialogHelper.alertMessage(this, resources.getString(R.string.backendUrlNotValid), resources.getString(R.string.login_alertTitle_notice))
            }
            is ServerError -> {
                hideLoadingScreen()
                alertDialogHelper.alertMessage(this, resources.getString(R.string.backendNameNotValid), resources.getString(R.string.login_alertTitle_notice))
            }
        }

    }

    /**
     * Decides whether a failed request can continue offline; connection true picks the
     * no-connection text over the generic failure text.
     */
    fun handelConnectionError(connection: Boolean = false) {

        debugFile.appendText("******************* handelConnectionError *******************\n")
        debugFile.appendText("******************* connection:$connection *******************\n")

        val userName = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        val pass = sharedPrefs.getValue(sharedPrefs.keyUserPassword, "") as String

        // Without stored credentials an offline login is impossible, so only a failure message is
        // shown.
        if (userName.isEmpty() || pass.isEmpty()) {
            hideLoadingScreen()
            notifyUser()
            if (connection) {
                alertDialogHelper.alertMessage(this, resources.getString(R.string.assignmentDetail_alertBody_noConnection), resources.getString(R.string.login_alertTitle_connectionFailed))
            } else {
                alertDialogHelper.alertMessage(this, resources.getString(R.string.login_alertBody_connectionFailed), resources.getString(R.string.login_alertTitle_connectionFailed))
            }
            return
        }

        // The user name is compared ignoring case but the password exactly; for example stored
        // "Anna"/"pw1" matches typed "anna"/"pw1", but not "anna"/"PW1".
        if (userName.equals(editTxtUserName.text.toString(), true) && pass == editTxtPassword.text.toString()) {
            val json = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyJsonString, "") as String
            if (json != "") {
                // The cached JSON string from an earlier login lets HandelConnectionErrorAsync
                // continue offline; the loading screen is left for that task to handle.
                doAsync(task = HandelConnectionErrorAsync(this))
                return
            }
            if (connection) {
                hideLoadingScreen()
                notifyUser()
                alertDialogHelper.alertMessage(this, resources.getString(R.string.assignmentDetail_alertBody_noConnection), resources.getString(R.string.login_alertTitle_connectionFailed))
                return
            }
            hideLoadingScreen()
            notifyUser()
            alertDialogHelper.alertMessage(this, resources.getString(R.string.login_alertBody_connectionFailed), resources.getString(R.string.login_alertTitle_connectionFailed))
            return
        }

        // Typed credentials differ from the stored ones: without the connection flag, the message
        // covers both being offline and a wrong password.
        if (connection) {
            hideLoadingScreen()
            notifyUser()
            alertDialogHelper.alertMessage(this, resources.getString(R.string.assignmentDetail_alertBody_noConnection), resources.getString(R.string.login_alertTitle_connectionFailed))
        } else {
            hideLoadingScreen()
            notifyUser()
            alertDialogHelper.alertMessage(this, resources.getString(R.string.login_alertBody_noInternet_wrongPassword), resources.getString(R.string.login_alertTitle_notice))
        }

    }

    //MARK:- Helper Methods
    fun checkValidation(userName: String, userPassword: String): Boolean {
        // Checks run in a fixed order and stop at the first failure: empty fields, then
        // non-alphanumeric user name, then unchecked terms.
        if ((userName.isEmpty()) || (userPassword.isEmpty())) {
            alertDialogHelper.alertMessage(this, resources.getString(R.string.login_alertBody_validateUserInput),
                    resources.getString(R.string.login_alertTitle_notice))
            return false
        } else if (!isAlphanumeric(userName)) {
            alertDialogHelper.alertMessage(this, resources.getString(R.string.login_alertBody_specialcharacters),
                    resources.getString(R.string.login_alertTitle_notice))
            return false
        } else if (!checkBoxTerms.isChecked) {
            // The terms choice is saved on both outcomes, so getFirstAuditSetting restores the
            // checkbox on the next start.
            sharedPrefs.putValue(sharedPrefs.keyTerms, false)
            alertDialogHelper.alertMessage(this, resources.getString(R.string.errorCheckbox),
                    resources.getString(R.string.login_alertTitle_notice))
            return false
        } else {
            sharedPrefs.putValue(sharedPrefs.keyTerms, true)
            return true
        }

    }

    /**
     * Inserts a user only if none with this username exists; the new record's fields come from
     * jsonFile.user, not from the userName argument, and an existing user is not updated.
     */
    fun saveUserInDatabase(userName: String) {

        val user = FAUser().queryFirst { equalTo("username", userName) }
        val faUser = FAUser()

        if (user == null) {
            faUser.username = jsonFile.user.username
            faUser.firstname = jsonFile.user.firstname
            faUser.lastname = jsonFile.user.lastname
            faUser.email = jsonFile.user.email
            faUser.save()
        }

    }

    //MARK:- DelegateAlertDialog
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        when (onClickButton) {

            configureBackendSettingID -> {
                if (confirm) {
                    // A name without "/" is appended to the BackendUrl resource, for example
                    // "demo" gives BackendUrl + "demo"; input with a slash reopens the dialog with
                    // an error message and the confirm flag set, so it shows even though a
                    // connection may exist.
                    if (!editText.contains("/", true)) {
                        val url = resources.getString(R.string.BackendUrl) + editText
                        prefsDefault.edit().putString(resources.getString(R.string.connection), url).apply()
                    } else {
                        configureBackendSetting(R.string.backendNameNotValid, R.string.login_alertTitle_connectionFailed, true)
                    }
                }
            }

        }
    }

    /**
     * Once paused, notifyUser no longer posts the notification taken from the launching intent.
     */
    override fun onPause() {
        super.onPause()
        notificationState = false
    }

    override fun onResume() {
        super.onResume()
        newApi = prefsDefault.getBoolean(resources.getString(R.string.connectWithAPI2Key), true)
        // Runs on every resume, so the URL dialog comes back each time the screen returns while no
        // connection is saved.
        configureBackendSetting(R.string.login_alertBody_configureBackendURL, R.string.login_alertTitle_configureBackendURL, false)

        App.setDefaultCert()
    }

    //MARK:- Memory Management Methods
    override fun onDestroy() {
        // App.activityDestroyed is called after the superclass, then the default Realm instance is
        // fetched and closed.
        super.onDestroy()
        App.activityDestroyed()
        Realm.getDefaultInstance().close()
    }


    /**
     * When a configuration is stored and the package name contains "firstaudit", the user is asked
     * to switch the launcher alias to the configured one, unless this activity was already started
     * under that alias.
     */
    private fun changeAppIcon() {

        val appConfiguration = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "")

        if (appConfiguration != "") {

            val module = configurationModules

            if (applicationContext.packageName.contains("firstaudit", true)) {
                val appAlias = getAppAlias(configurationModules.appAlias)
                if (appAlias != "") {
                    // The comparison ignores case, and a configured alias that is missing from
                    // Constants.APP_ACTIVITY_ALIAS gives "", which skips the prompt.
                    if (!componentName.className.equals("${applicationContext.packageName}.$appAlias", true)) {
                        AlertDialogUtility(this).showMessage(R.string.noticeLabel, message = getString(R.string.changeAppAliasMessage, appAlias), callBack = object : AlertDialogUtility.AlertCallBack{
                            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                changeAppAlias(getAppAlias(configurationModules.appAlias))
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Enables the single alias that matches, ignoring case, and disables every other alias in
     * Constants.APP_ACTIVITY_ALIAS; an empty name returns before any change, because it would
     * disable all of them.
     */
    private fun changeAppAlias(activityAlias: String) {

        if (activityAlias == "")
            return

        Constants.APP_ACTIVITY_ALIAS.forEach {
            val newState = if(it.equals(activityAlias,true)){
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }else{
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }

            // DONT_KILL_APP asks the package manager not to stop the running app while it changes
            // the component state.
            packageManager.setComponentEnabledSetting(
                ComponentName(applicationContext.packageName, "${applicationContext.packageName}.$it"),
                newState, PackageManager.DONT_KILL_APP)
        }
    }

    /**
     * Returns the spelling from Constants.APP_ACTIVITY_ALIAS for a case-insensitive match, so the
     * built component name uses the exact alias name; returns "" when nothing matches.
     */
    private fun getAppAlias(aliasName: String): String{
        Constants.APP_ACTIVITY_ALIAS.forEach {
            if (it.equals(aliasName,true)){
                return it
            }
        }

        return ""
    }

}
