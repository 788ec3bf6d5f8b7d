/*
 * Presenter for the checklist editing screen that sits between the view, the interactor that loads
 * and stores answers, and the router that opens other screens. Most user actions first dismiss the
 * question snackbar, then ask the interactor whether the question is editable, passing a lambda or
 * a handler object that holds this presenter and the item. Edits come back from the interactor as
 * lists of changed, inserted and deleted rows, and updateView replays them onto the view. Every
 * view call goes through a nullable reference, so results that arrive before bindView or after
 * unbindView are dropped. onViewCreated stores the assignment id and question filter that later
 * calls reuse.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import java.io.File

/**
 * Implements both the presenter contract and the adapter's click listener, so row callbacks from
 * the adapter arrive here directly.
 */
class EditChecklistPresenter(val activity: EditChecklistActivity, val router: EditChecklistContract.Router, val interactor: EditChecklistInteractor): EditChecklistContract.Presenter, EditChecklistAdapter.EditCheckListOnItemClickListener {
    /**
     * Empty until onViewCreated sets it; every interactor call below is keyed by it.
     */
    var assignmentId: String = ""
    /**
     * Nullable; hideSnackBar does nothing while it is null.
     */
    var questionSnackBar: QuestionSnackBar? = null
    /**
     * Passed back to the interactor on every rebuild so the same question filter is kept after
     * each edit.
     */
    var isRequiredQuestions = false
    /**
     * Set by bindView and cleared by unbindView.
     */
    var view: EditChecklistContract.View? = null
    /**
     * The location request still waiting for its fix, removed when a new one starts or the screen
     * goes away.
     */
    private var locationCallback: LocationCallback? = null

    override fun bindView(view: EditChecklistContract.View) {
        this.view = view
    }

    override fun unbindView() {
        view = null
        // Cancels a pending location request so a fix that arrives after the screen is gone does
        // not write an answer.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(it) }
    }

    override fun onViewCreated(assignmentId: String, isRequiredQuestions: Boolean) {
        this.assignmentId = assignmentId
        this.isRequiredQuestions = isRequiredQuestions

        // With zero questions nothing is loaded and a notice is shown instead; otherwise the
        // components arrive through the callback.
        if (interactor.getQuestionsCount(assignmentId) > 0) {
            interactor.getQuestionsComponent(assignmentId, isRequiredQuestions) {
                view?.publishData(it)
            }
        } else {
            alert(R.string.EditChecklist_alertTitle_notice, R.string.station_alertBody_no_station)
        }
    }


    override fun onBackClicked() {
        router.finish()
    }

    override fun hideSnackBar() {
        questionSnackBar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
    }

    override fun finalizeChecklist() {
        hideSnackBar()
        // Only assignments that are still in progress can be finalized
        if (interactor.getAssignmentState(assignmentId).equals("inbearbeitung", true)) {
            // Hands the outcome to FinalizeChecklistCallback, which holds this presenter.
            interactor.finalizeChecklist(assignmentId, FinalizeChecklistCallback(this))
        } else {
            alert(R.string.EditChecklist_alertTitle_notice, R.string.station_alertBody_no_station)
        }
    }

    override fun questionChange(item: ChangeComponent) {
        hideSnackBar()
        // The editability result goes to QuestionChangeAction, which holds this presenter and the
        // pending change.
        interactor.isQuestionEditable(item.questionId, QuestionChangeAction(this,item))
    }

    /**
     * Internal so the handler classes in this package can apply a change once editability is
     * confirmed; the interactor's diff is replayed through updateView.
     */
    internal fun changeQuestion(item: ChangeComponent, globalSignatureBitmap: Bitmap?) {
        interactor.questionChange(assignmentId,globalSignatureBitmap,isRequiredQuestions, item) { changedComponents, insertedComponents, deletedComponents ->
            updateView(changedComponents, insertedComponents, deletedComponents)
        }
    }

    override fun commentaryChange(item: ChangeComponent) {
        // Unlike questionChange, this does not dismiss the snackbar first.
        interactor.isQuestionEditable(item.questionId, CommentaryChangeHandler(this, item))
    }

    override fun collapseHeader(item: QuestionDescriptionViewType) {
        hideSnackBar()
        interactor.collapseHeader(assignmentId,isRequiredQuestions,item) { changedComponents, insertedComponents, deletedComponents ->
            updateView(changedComponents, insertedComponents, deletedComponents)
        }
    }

    override fun openAttachment(item: UtilitiesViewType) {
        // infoBox is treated as a local file path; if that file already exists it is opened
        // without any network access.
        val attachment = File(item.data().infoBox)
        if (attachment.exists()) {
            view?.openAttachment(attachment)
        } else if (activity.isConnected()) {
            view?.showLoading(activity.string(R.string.login_label_loading))
            interactor.getAttachment(activity, assignmentId,item, { path ->
                view?.hideLoading()
                val downloadedFile = File(path)
                // A successful download is still checked on disk before opening, and a missing
                // file gives a not-found alert.
                if (downloadedFile.exists()) {
                    view?.openAttachment(downloadedFile)
                } else {
                    alert(R.string.noticeLabel, R.string.alertAttachmentNotFound)
                }
            }, { error ->
                view?.hideLoading()
                alert(R.string.noticeLabel, error)
            })
        } else {
            alert(R.string.EditChecklist_alertTitle_notice,R.string.assignmentDetail_alertBody_noConnection)
        }
    }

    override fun expandEditText(item: ViewType<*>) {
        hideSnackBar()
        // When the question is not editable, a fixed message naming the auditor who holds it is
        // shown instead of opening the editor.
        interactor.isQuestionEditable(item.questionID()) { isEditable, auditorName ->
            Log.d("questionEditable","expandEditText, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
            if (isEditable) {
                router.expandTextView(item,assignmentId, EditChecklistActivity.EXPAND_TEXT_REQUEST_CODE)
            } else {
                alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
            }
        }
    }


    override fun scanQRCode(item: ViewType<*>) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID(),ScanQRCodeAction(this,item))
    }

    override fun onScanBarCodeSuccess(questionId: String, answerId: String, barCode: String) {
        Log.d("changeQuestion","questionId: $questionId, answerId:$answerId, barCode:$barCode")
        // Scan results with an empty question or answer id are ignored; otherwise the barcode text
        // becomes the new answer and goes through the same editability check as a tap.
        if (!questionId.isNullOrEmpty() && !answerId.isNullOrEmpty()) {
            questionChange(ChangeComponent(questionId,answerId,0,barCode,null))
        }
    }

    override fun datetimeAnswer(item: TextAnswerViewType) {
        interactor.isQuestionEditable(item.questionID(),DatetimeAnswerHandler(this,item))
    }

    override fun onExpandTextResult(questionId: String, answerId: String, commentaryId: String?) {
        Log.d("changeQuestion","questionId: $questionId, answerId:$answerId, commentaryId:$commentaryId")
        // With both ids present this is an answer change with empty text; otherwise it is sent as
        // a commentary change using commentaryId.
        if (!questionId.isNullOrEmpty() && !answerId.isNullOrEmpty()) {
            questionChange(ChangeComponent(questionId,answerId,0,"",null))
        } else {
            commentaryChange(ChangeComponent(questionId,commentaryId.toString(),0,"",null))
        }
    }

    override fun onTackImageSuccess(questionId: String) {
        if (!questionId.isNullOrEmpty()) {
            // After an image is taken, a commentary change with an empty answer id is sent so the
            // question's rows are refreshed.
            commentaryChange(ChangeComponent(questionId,"",0,"",null))
        }
    }

    override fun editBasicDropdownQuestion(item: TextAnswerViewType) {
        interactor.isQuestionEditable(item.questionID(),EditBasicDropdownEditableCheck(this,item))
    }

    override fun editDropdownQuestion(item: TextAnswerViewType) {
        interactor.isQuestionEditable(item.questionID(),EditDropdownEditableCheck(this,item))
    }

    override fun tackImageOnClick(item: ViewType<*>) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID()) { isEditable, auditorName ->
            Log.d("questionEditable","tackImageOnClick, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
            if (isEditable) {
                router.tackImage(item, assignmentId, EditChecklistActivity.TACK_IMAGE_REQUEST_CODE)
            } else {
                alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
            }
        }
    }

    override fun addNeuQuestion() {
        // Only insertions come back; the list then scrolls to the position the interactor reports.
        interactor.addNeuQuestion(assignmentId) { insertedComponents, lastPosition ->
            updateView(null,insertedComponents,null)
            view?.scrollAdapterTo(lastPosition)
        }
    }
    override fun deleteQuestion(item: UtilitiesViewType) {
        hideSnackBar()
        // A new utility is built on each call, and any dialog it already shows is dismissed before
        // the confirmation opens.
        val utility = AlertDialogUtility(activity)

        if (utility.dialog != null && utility.dialog!!.isShowing) {
            utility.dialog!!.dismiss()
        }

        // Nothing is deleted here; DeleteQuestionAlertCallback acts on the user's answer.
        utility.alertConfirmMessage(R.string.Dashboard_alertTitle_notice, message = activity.string(R.string.deleteQuestionAlertMessage), callBack = DeleteQuestionAlertCallback(this,item))
    }

    override fun showTranslation(item: QuestionDescriptionViewType) {
        // An empty translation shows a notice; any other text is shown as the message body under
        // the translation title.
        if (item.data().translation == "")
            alert(R.string.noticeLabel, R.string.noTranslationAlert)
        else
            alert(R.string.translationLabel, message = item.data().translation)
    }

    override fun changeRevisor(item: RevisorViewType) {
        interactor.isQuestionEditable(item.questionID(), ChangeRevisorHandler(this,item))
    }

    override fun changeRevisorDate(item: RevisorViewType) {
        interactor.isQuestionEditable(item.questionID(), ChangeRevisorDateHandler(this,item))
    }

    override fun clearAnswer(item: ChangeComponent) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionId,ClearAnswerHandler(this,item))
    }

    override fun getGeoCoordinates(item: TextAnswerViewType) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID(),GeoCoordinatesEditableCheck(this,item))
    }

    /**
     * Applies deletions, then changes, then insertions, in that order.
     */
    internal fun updateView(changedComponents: List<UpdateComponent>?, insertedComponents: List<UpdateComponent>?,
                            deletedComponents: ArrayList<ArrayList<Int>>?) {
        if (deletedComponents != null) {
            deletedComponents.forEach { deletedRang ->
                Log.d("Viper","deletedRang3: [${deletedRang.firstOrNull()}, ${deletedRang.lastOrNull()}]")
                // Each range is a list of row indexes; [4, 5, 6] becomes deleteComponents(4, 6,
                // 3), [7] becomes deleteComponent(7), and an empty range is skipped.
                if (deletedRang.size > 1) {
                    view?.deleteComponents(deletedRang.first(),deletedRang.last(),deletedRang.size)
                } else {
                    deletedRang.firstOrNull()?.let { view?.deleteComponent(it) }
                }
            }
        }

        if (changedComponents != null) {
            changedComponents.forEach { component ->
                if (component.updateComponents.size > 1) {
                    view?.updateComponents(component.updateComponents,component.startIndex)
                } else {
                    component.updateComponents.firstOrNull()?.let { view?.updateComponent(it,component.startIndex) }
                }
            }
        }

        if (insertedComponents != null) {
            insertedComponents.forEach { component ->
                if (component.updateComponents.size > 1) {
                    view?.insertComponents(component.updateComponents,component.startIndex)
                } else {
                    component.updateComponents.firstOrNull()?.let { view?.insertComponent(it,component.startIndex) }
                }
            }
        }
    }

    /**
     * Callers pass either a string resource or literal text, leaving the other at its default of
     * -1 or the empty string.
     */
    fun alert(title: Int, messageResource: Int = -1, message: String = "") {
        view?.showMessage(title, messageResource, message)
    }

    // Answers the question with the first location fix received, then stops the updates
    internal fun createLocationRequest(item: TextAnswerViewType) {
        // Builds a high-accuracy request asking for updates every 10000 ms, and no faster than
        // every 5000 ms.
        val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)

        val locationRequest = LocationRequest.create()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Drops any earlier pending request so at most one callback stored here is active.
        this.locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        val locationCallback: LocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (locationResult == null) {
                    alert(R.string.EditChecklist_alertTitle_notice, R.string.alert_permission_needed)
                    return
                }
                // Takes the first non-null location and writes it as latitude and longitude
                // separated by one space, for example "52.52 13.4", then stops updates so the
                // question is answered once.
                for (location in locationResult.locations) {
                    if (location != null) {
                        // Goes through questionChange, so editability is checked again before the
                        // answer is stored.
                        questionChange(ChangeComponent(item.questionID(),item.data().id,0,"${location.latitude} ${location.longitude}",null))
                        fusedLocationClient.removeLocationUpdates(this)
                        break
                    }
                }
            }
        }

        // Without the fine location permission no request is made and no alert is shown; the
        // callback is stored only when a request was started.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            this.locationCallback = locationCallback
        }
    }
}
