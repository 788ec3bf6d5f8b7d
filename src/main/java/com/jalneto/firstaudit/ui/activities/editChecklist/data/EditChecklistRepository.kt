/*
 * Serves the checklist editing screen from the Realm database. It looks up an assignment, its
 * checklist questions and their answers, saves every edit at once with createOrUpdate, and returns
 * lists of adapter ViewType rows. Each row carries a QuestionStateType, which tells the screen
 * whether to insert, change or delete it. getComponentFor builds the rows for one question, and
 * checkQuestionDependency works out whether dependency rules show it. Each edit entry point writes
 * the change, then adds the follow-up rows: revisor rows, rows whose dependency state flipped, and
 * delete markers. Two visibility flags are stored on each question, isVisible (header collapse)
 * and isVisibleForDependency, and these methods read and write them in turn, so a row's presence
 * depends on both.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.MVChangeStateQuestion
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.domain.model.MVUtilities
import com.jalneto.firstaudit.domain.model.QuestionStateType
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FARevisor
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.margin
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.EditChecklistHelper
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistContract
import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ButtonViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.DeleteViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.SingleMultipleAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import io.realm.RealmList
import java.io.File
import java.util.Date

/**
 * Holds no state of its own. Every method re-queries Realm by id, so each call sees the latest
 * stored data, and a lookup that finds nothing produces an empty result instead of an error.
 */
class EditChecklistRepository : EditChecklistContract.Repository {

    /**
     * Returns an empty string when no assignment has this id, so callers cannot tell a missing
     * assignment from an empty state.
     */
    override fun getAssignmentStateForId(assignmentId: String): String {
        return FAAssignment().queryFirst { equalTo("id", assignmentId) }?.state.orEmpty()
    }

    /**
     * Counts every stored question, including headers and questions hidden by collapse or
     * dependencies. Returns 0 when the assignment, checklist or question list is missing.
     */
    override fun getQuestionsCount(assignmentId: String): Int {
        return FAAssignment().queryFirst { equalTo("id", assignmentId) }?.faChecklist?.faQuestions?.size ?: 0
    }

    /**
     * Builds the full row list for the screen. On first opening it switches the assignment state
     * to "inbearbeitung". It then refreshes each question's dependency flag in list order, adds
     * the visible questions' rows, and finally marks which headers get a collapse icon.
     */
    override fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean): List<ViewType<*>> {
        val result = mutableListOf<ViewType<*>>()
        val assignment = FAAssignment().queryFirst { equalTo("id", assignmentId) }?.apply {
            // Only runs when the state is not already "inbearbeitung", so the header toggling
            // below happens once per assignment rather than on every reload.
            if (state != "inbearbeitung") {
                state = "inbearbeitung"
                createOrUpdate()

                // Each header's isVisible is flipped, and every later non-header is set to that
                // header's new value. A later header overwrites the questions after it, so each
                // non-header ends up matching the nearest header above it. Questions before the
                // first header are not touched.
                if (configurationModules.enabledModules.kopfzeileEinklappen) {
                    faChecklist?.faQuestions?.forEachIndexed { index, faQuestion ->
                        val nextIndex = index + 1
                        if (faQuestion.type.equals("header", ignoreCase = true)) {
                            faQuestion.isVisible = faQuestion.isVisible.not()
                            faQuestion.createOrUpdate()

                            // Deliberately does not stop at the next header. Correctness relies on
                            // the outer loop visiting headers in order, so the last write to each
                            // question comes from its nearest preceding header.
                            for (i in nextIndex until faChecklist?.faQuestions?.size!!) {
                                faChecklist?.faQuestions?.getOrNull(i)?.apply {
                                    if (this.type.equals("header", ignoreCase = true).not()) {
                                        if (isVisible != faQuestion.isVisible) {
                                            isVisible = faQuestion.isVisible
                                            createOrUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Evaluating in list order means questions that a dependency points to earlier in the list
        // already carry their refreshed isVisibleForDependency when a later question checks them.
        assignment?.faChecklist?.faQuestions?.apply {
            forEach { question ->
                val isVisibleForDependency = checkQuestionDependency(this, question)

                // Writes only on a real change, so an unchanged checklist causes no Realm updates
                // here.
                if (isVisibleForDependency != question.isVisibleForDependency) {
                    question.isVisibleForDependency = isVisibleForDependency
                    question.createOrUpdate()
                }

                // Headers are shown whatever their own isVisible value, since collapsing hides the
                // questions under a header, not the header itself. A question hidden by a
                // dependency is left out entirely.
                if (isVisibleForDependency && (question.isVisible || question.type == "header")) {
                    result.addAll(getComponentFor(question, isRequiredQuestions,
                                                  assignment.faChecklist?.reviseType ?: -1))
                }
            }
        }

        // The trailing button row is added only when the begehungsFragen module is enabled.
        if (configurationModules.enabledModules.begehungsFragen) {
            result += ButtonViewType()
        }

        return getCollapseHeader(assignmentId, result)
    }

    /**
     * Returns null when no question has this questionID.
     */
    override fun getQuestionFor(id: String): FAQuestion? = FAQuestion().queryFirst { equalTo("questionID", id) }

    /**
     * Applies one user edit to a question's answer and returns only the rows that need redrawing.
     * If any row was produced, it also adds revisor rows and rows for other questions whose
     * dependency visibility flipped as a result.
     */
    override fun changeQuestion(assignmentId: String, isRequiredQuestions: Boolean, globalSignature: String?,
                                changeComponent: ChangeComponent): List<ViewType<*>> {
        Log.d("changeQuestion", "assignmentId:$assignmentId, questionId: ${changeComponent.questionId}, componentId:${changeComponent.componentId}, change:${changeComponent.change}")
        val result = mutableListOf<ViewType<*>>()
        var componentChanged = false
        // When the question cannot be found, result stays empty, the follow-up block is skipped
        // and only the collapse-icon pass runs on an empty list.
        val question = FAQuestion().queryFirst { equalTo("questionID", changeComponent.questionId) }
        question?.apply {
            // A non-null signature path is saved before the answer edit, even when the answer
            // lookup below fails.
            if (globalSignature != null) {
                this.globalSignature = globalSignature
                createOrUpdate()
            }

            // A componentIndex of -1 means the answer is looked up by answerId. Any other value is
            // a position in faAnswers, and an out-of-range position gives null, which ends most
            // branches without changes.
            val answer = if (changeComponent.componentIndex != -1) faAnswers.getOrNull(changeComponent.componentIndex) else FAAnswer().queryFirst { equalTo("answerId", changeComponent.componentId) }

            // Index 0 of faAnswers holds the question's own text, which getComponentFor shows as
            // the description, so choice options start at index 1. Every other selected option is
            // reset to "0" and redrawn as Changed, which leaves at most one option selected.
            if (type.equals("singlechoice", ignoreCase = true)) {
                if (answer == null) return@apply
                componentChanged = true
                faAnswers.forEachIndexed { index, mutableAnswer ->
                    if (index > 0) {
                        if (mutableAnswer.answerId != answer.answerId && mutableAnswer.answer != "0") {
                            mutableAnswer.answer = "0"
                            mutableAnswer.createOrUpdate()
                            result += SingleMultipleAnswerViewType(
                                answer = MVAnswer(mutableAnswer.answerId, mutableAnswer.answer,
                                                  mutableAnswer.name, type), questionId = questionID,
                                sortNumber = sortNumber, margin = margin(this), status = QuestionStateType.Changed)
                        }
                    }
                }
                // Toggles the option. From "0" it takes the new value. If it differs from the new
                // value it is replaced. If it equals the new value it returns to "0". Example:
                // stored "1" with change "1" becomes "0", so tapping a selected option clears it.
                answer.answer = if (answer.answer == "0") changeComponent.change else if (answer.answer != changeComponent.change) changeComponent.change else "0"
                answer.createOrUpdate()
                result += SingleMultipleAnswerViewType(
                    answer = MVAnswer(answer.answerId, answer.answer, answer.name, type),
                    questionId = questionID, sortNumber = sortNumber, margin = margin(this),
                    status = QuestionStateType.Changed)
            } else if (type.equals("multiplechoice", ignoreCase = true)) {
                // Same toggle as single choice, but the other options are left untouched, so
                // several can be selected at once.
                if (answer == null) return@apply
                componentChanged = true
                answer.answer = if (answer.answer == "0") changeComponent.change else if (answer.answer != changeComponent.change) changeComponent.change else "0"
                answer.createOrUpdate()
                result += SingleMultipleAnswerViewType(
                    answer = MVAnswer(answer.answerId, answer.answer, answer.name, type),
                    questionId = questionID, sortNumber = sortNumber, margin = margin(this),
                    status = QuestionStateType.Changed)
            } else if (type.equals("basicdropdown", ignoreCase = true)) {
                // Always counts as changed, even when the answer lookup failed. Every option from
                // index 1 onward is reset to "0" before the chosen one is marked.
                componentChanged = true
                faAnswers.forEachIndexed { index, mutableAnswer ->
                    if (index > 0) {
                        if (mutableAnswer.answer != "0") {
                            mutableAnswer.answer = "0"
                            mutableAnswer.createOrUpdate()
                        }
                    }
                }
                val answerNewValue = faAnswers.firstOrNull()
                if (answerNewValue != null) {
                    // The chosen option's name becomes the stored value of the first answer. A
                    // componentIndex of 0 or below (or a missing answer) stores "", which clears
                    // the dropdown. Example: picking index 2 sets that option to "1" and copies
                    // its name into faAnswers[0].
                    val currentAnswer = answer?.run {
                        if (changeComponent.componentIndex > 0) {
                            this.answer = "1"
                            this.createOrUpdate()
                            this.name
                        } else
                            ""
                    } ?: ""

                    // A row is added only when the stored text really changes, so choosing the
                    // current value again returns no answer row.
                    if (answerNewValue.answer != currentAnswer) {
                        answerNewValue.answer = currentAnswer
                        answerNewValue.createOrUpdate()
                        result += TextAnswerViewType(
                            answer = MVAnswer(answerNewValue.answerId, answerNewValue.answer, answerNewValue.name, type),
                            questionId = questionID, sortNumber = sortNumber, margin = margin(this),
                            status = QuestionStateType.Changed)
                    }
                }

            } else if (type.equals("dropdown", ignoreCase = true)) {
                if (answer == null) return@apply
                componentChanged = true
                // Plain dropdowns store the change text directly and redraw only when it differs
                // from the stored value.
                if (answer.answer != changeComponent.change) {
                    answer.answer = changeComponent.change
                    answer.createOrUpdate()
                    result += TextAnswerViewType(
                        answer = MVAnswer(answer.answerId, answer.answer, answer.name, type),
                        questionId = questionID, sortNumber = sortNumber, margin = margin(this),
                        status = QuestionStateType.Changed)
                }
            } else if (type == "yes_no" || type == "yes_no_not") {
                if (answer == null) return@apply
                componentChanged = true
                // Toggles between a choice and the empty string. Example: stored "1" with change
                // "1" becomes "", while stored "1" with change "0" becomes "0".
                answer.answer = if (answer.answer == "" || answer.answer != changeComponent.change) changeComponent.change else ""
                answer.createOrUpdate()
                result += YesNoNotRelevantAnswerViewType(
                    answer = MVAnswer(answer.answerId, answer.answer, answer.name, type),
                    questionId = questionID, sortNumber = sortNumber, margin = margin(this),
                    status = QuestionStateType.Changed)

            } else if (type == "qrcode" || type == "geocoordinates" || type == "datetime") {
                // These types count as changed only when the value actually differs, so resending
                // the same scan, coordinate or date produces no rows and skips the follow-up work.
                componentChanged = answer?.run {
                    if (answer.answer != changeComponent.change) {
                        answer.answer = changeComponent.change
                        answer.createOrUpdate()
                        result += TextAnswerViewType(
                            answer = MVAnswer(answer.answerId, answer.answer, answer.name, type),
                            questionId = questionID, sortNumber = sortNumber, margin = margin(this@apply),
                            status = QuestionStateType.Changed)
                        true
                    } else {
                        false
                    }
                } ?: false
            } else {
                // For all other types an empty change never overwrites the stored text. The answer
                // row is still returned and the edit still counts as changed whenever the answer
                // exists.
                componentChanged = answer?.run {
                    if (changeComponent.change != "") {
                        if (answer.answer != changeComponent.change) {
                            answer.answer = changeComponent.change
                            answer.createOrUpdate()
                        }
                    }
                    result += TextAnswerViewType(
                        answer = MVAnswer(answer.answerId, answer.answer, answer.name, type),
                        questionId = questionID, sortNumber = sortNumber, margin = margin(this@apply),
                        status = QuestionStateType.Changed)
                    true
                } ?: false
            }

            // In required mode the description row is put first, so the screen refreshes the
            // required marker right after the edit changed whether the question is answered.
            if (isRequiredQuestions && componentChanged && type != "header") {
                faAnswers.firstOrNull()?.apply a@{
                    result.add(0, QuestionDescriptionViewType(
                        MVQuestionDescription(this.name, false, this@apply.type, this@apply.isVisible, this@apply.translation ?: "", EditChecklistHelper.isRequiredQuestion(this@apply.questionID)),
                        this@apply.questionID, margin(this@apply), this@apply.sortNumber, QuestionStateType.Changed))
                }
            }
        }

        // Follow-up work runs only when the edit produced rows. The question is queried again so
        // that the revisor and dependency checks read the just-saved answers.
        if (result.size > 0) {
            FAAssignment().queryFirst { equalTo("id", assignmentId) }?.apply {
                FAQuestion().queryFirst { equalTo("questionID", changeComponent.questionId) }?.run {

                    // With reviseType 3, each edit re-decides whether the question is a
                    // deficiency. A deficiency gets a revisor row as Inserted. Otherwise the first
                    // answer's revisor and end date are cleared, saved, and the row is sent as
                    // Deleted.
                    if (this@apply.faChecklist?.reviseType == 3 && type != "header") {
                        val isDeficiency = EditChecklistHelper.isDeficiency(questionID)
                        faAnswers.firstOrNull()?.apply {
                            if (isDeficiency) {
                                result.add(RevisorViewType(
                                    MVRevisor(this.revisor?.let { "${it.firstname ?: ""} ${it.lastname ?: ""}" } ?: "", this.revisorEndDate),
                                    this@run.questionID, this@run.sortNumber, margin(this@run), QuestionStateType.Inserted))
                            } else {
                                revisor = null
                                revisorEndDate = null
                                createOrUpdate()
                                result.add(RevisorViewType(MVRevisor(), this@run.questionID, this@run.sortNumber, margin(this@run), QuestionStateType.Deleted))
                            }
                        }
                    }

                    // Passes the checklist's live question list, so the dependency pass reads the
                    // answer saved above.
                    this@apply.faChecklist?.faQuestions?.let { faQuestions ->
                        val changedQuestion = faQuestions.firstOrNull { it.questionID == changeComponent.questionId }
                        result.addAll(checkDependencyForChangeQuestion(faQuestions, changedQuestion,
                                                                       this@apply.faChecklist?.reviseType ?: -1))
                    }
                }
            }
        }
        return getCollapseHeader(assignmentId, result)
    }

    /**
     * Rebuilds only the utilities row (comment, photo and info fields) of the question's first
     * answer. Returns an empty list when the question or its first answer is missing.
     */
    override fun changeCommentary(changeComponent: ChangeComponent, isRequiredQuestions: Boolean): List<ViewType<*>> {
        val result = mutableListOf<ViewType<*>>()
        val question = FAQuestion().queryFirst { equalTo("questionID", changeComponent.questionId) }

        question?.run {
            faAnswers.firstOrNull()?.run a@{
                result += UtilitiesViewType(
                    MVUtilities(this.answerId, this@run.showCommentField, this@run.showPhotoField, this@run.isNewAdded, this@run.infoBox, this@run.commentary, this.faImage.size,
                        if (isRequiredQuestions) EditChecklistHelper.isRequiredImage(this@run.questionID) else false ), this@run.questionID, this@run.sortNumber, margin(this@run), QuestionStateType.Changed)
            }
        }

        return result
    }

    /**
     * Appends one new free-text question, plus a QR-code question first when that module is
     * enabled. New questions take their collapse state from a trailing header, and everything is
     * saved with one createOrUpdate on the assignment.
     */
    override fun addNewQuestionTo(assignmentID: String): List<ViewType<*>> {
        val result = mutableListOf<ViewType<*>>()

        FAAssignment().queryFirst { equalTo("id", assignmentID) }?.apply {
            // Visibility defaults to true. Only when collapsing is enabled and the last question
            // is a header do new questions take that header's isVisible. That header is also
            // re-sent as Changed, as long as its dependencies show it.
            val isVisibleHeader = faChecklist?.faQuestions?.lastOrNull()?.run {
                if (configurationModules.enabledModules.kopfzeileEinklappen && this.type.equals("header", ignoreCase = true))
                    this.let {
                        if (it.isVisibleForDependency)
                            result.addAll(getComponentFor(it, false, faChecklist?.reviseType ?: -1, QuestionStateType.Changed))
                        it.isVisible
                    }
                else
                    true
            } ?: true

            if (configurationModules.enabledModules.begehungsfragenMitQRCode) {
                // Added before the text box, so the text box's sortNumber comes out one higher.
                // Example: a last sortNumber of 7 gives the QR question 8 and the text box 9.
                createNeuQuestionForType("qrcode", this).apply {
                    this.isVisible = isVisibleHeader
                    faChecklist?.faQuestions?.add(this)
                    result.addAll(getComponentFor(this, false, faChecklist?.reviseType ?: -1, QuestionStateType.Inserted))
                }
            }
            createNeuQuestionForType("textbox", this).apply {
                this.isVisible = isVisibleHeader
                faChecklist?.faQuestions?.add(this)
                result.addAll(getComponentFor(this, false, faChecklist?.reviseType ?: -1, QuestionStateType.Inserted))
            }
            // The new questions are stored only through this save of the assignment. Until then
            // they exist only in the in-memory list.
            createOrUpdate()
        }
        return result
    }

    /**
     * Deletes by questionID, then reports success by checking that no question with that id
     * remains. An id that never existed also returns true.
     */
    override fun deleteQuestionFor(questionId: String): Boolean {
        FAQuestion().delete { equalTo("questionID", questionId) }
        return FAQuestion().query { equalTo("questionID", questionId) }.isEmpty()
    }

    /**
     * Toggles one header open or closed and returns the header row plus insert or delete rows for
     * the questions beneath it. The walk stops at the next header. Returns an empty list when
     * collapsing is disabled or the assignment is missing.
     */
    override fun collapseHeader(assignmentId: String, isRequiredQuestions: Boolean, item: QuestionDescriptionViewType): List<ViewType<*>> {
        val result = mutableListOf<ViewType<*>>()
        if (configurationModules.enabledModules.kopfzeileEinklappen) {
            FAAssignment().queryFirst { equalTo("id", assignmentId) }?.apply {
                faChecklist?.faQuestions?.apply {
                    FAQuestion().queryFirst { equalTo("questionID", item.questionID()) }?.run {
                        // A header that is not in this checklist's list ends the call, after
                        // nothing has been written.
                        val index = indexOfFirst { it.questionID == this.questionID }.takeIf { it != -1 } ?: return result

                        this.isVisible = this.isVisible.not()
                        Log.d("Viper", "headerQuestion is Visible:" + this.isVisible)
                        createOrUpdate()

                        // The header row is rebuilt from the tapped item's description and type,
                        // with the new visibility and no required flag.
                        result.add(QuestionDescriptionViewType(
                            MVQuestionDescription(item.data().description, true, item.data().type, this@run.isVisible, this@run.translation
                                    ?: "",
                                false), item.questionID(), item.margin, item.sortNumber(), QuestionStateType.Changed))

                        // Only questions whose stored isVisible differs from the header's are
                        // written and redrawn. Questions hidden by a dependency get the new flag
                        // but no row, since they are not on screen in either state.
                        for (i in index + 1 until this@apply.size) {
                            getOrNull(i)?.let {
                                if (it.type.equals("header", ignoreCase = true)) return result

                                if (it.isVisible != this@run.isVisible) {
                                    it.isVisible = this@run.isVisible
                                    it.createOrUpdate()
                                    if (it.isVisible && it.isVisibleForDependency) {
                                        Log.d("Viper", "question is Visible:" + it.isVisible)
                                        result.addAll(getComponentFor(it, isRequiredQuestions,
                                                                      faChecklist?.reviseType ?: -1, QuestionStateType.Inserted))
                                    } else if (it.isVisibleForDependency) {
                                        Log.d("Viper", "question is not Visible:" + it.isVisible)
                                        result.add(DeleteViewType(it.questionID))
                                    }
                                }
                            }
                        }
                    }
                }
            } ?: return ArrayList()
        }
        return result
    }

    /**
     * Hands the checklist's revisors and the question's first answer to the callback. When the
     * question or its first answer is missing, the callback is never invoked. A missing assignment
     * still calls back, with an empty revisor list.
     */
    override fun getRevisor(assignmentId: String, questionId: String, onResult: (ArrayList<FARevisor>, FAAnswer) -> Unit) {
        val revisors = arrayListOf<FARevisor>()
        FAAssignment().queryFirst { equalTo("id", assignmentId) }?.run {
            faChecklist?.faRevisors?.forEach {
                revisors.add(it)
            }
        }
        getQuestionFor(questionId)?.run {
            this.faAnswers.firstOrNull()?.run {
                onResult.invoke(revisors, this)
            }
        }
    }

    /**
     * Updates either the revisor (isRevisorName true, picked by index from the checklist's
     * revisors) or the end date, never both, then returns one revisor row. An index outside the
     * list stores a null revisor.
     */
    override fun changeRevisor(isRequiredQuestions: Boolean, assignmentId: String, questionId: String, index: Int, revisorDate: Date?,
                               isRevisorName: Boolean): List<ViewType<*>> {
        val result = mutableListOf<ViewType<*>>()
        FAQuestion().queryFirst { equalTo("questionID", questionId) }?.run {
            this.faAnswers.firstOrNull()?.apply {
                if (isRevisorName) {
                    FAAssignment().queryFirst { equalTo("id", assignmentId) }?.let { assignment ->
                        this@apply.revisor = assignment.faChecklist?.faRevisors?.getOrNull(index)
                    }
                } else {
                    this@apply.revisorEndDate = revisorDate
                }
                createOrUpdate()
                // In required mode the row is flagged while either the revisor or the end date is
                // still missing.
                result += RevisorViewType(
                    MVRevisor(this.revisor?.let { "${it.firstname ?: ""} ${it.lastname ?: ""}" } ?: "", this.revisorEndDate,
                              isRequiredQuestions && (this.revisor == null || this.revisorEndDate == null)), this@run.questionID, this@run.sortNumber,
                    margin(this@run), QuestionStateType.Changed)
            }
        }
        return result
    }

    /**
     * Forwards the helper's three lists unchanged: description, image and revisor components that
     * are still required.
     */
    override fun checkRequiredQuestion(assignmentId: String, required: (List<RequiredComponent>, List<RequiredComponent>, List<RequiredComponent>) -> Unit) {
        EditChecklistHelper.checkRequiredComponent(assignmentId) { requiredDescriptionComponents, requiredImageComponents, requiredRevisorComponents ->
            required(requiredDescriptionComponents, requiredImageComponents, requiredRevisorComponents)
        }
    }

    /**
     * Compares a bitmap with the signature image stored at the question's globalSignature file
     * path, using Bitmap.sameAs. Reports false when the path is empty or the file does not exist.
     * When no question matches, the callback is not called.
     */
    fun isSameGlobalSignatures(questionId       : String,
                               globalSignatureBitmap: Bitmap,
                               globalSignature  : (isSame: Boolean, empty: Boolean)-> Unit){
        FAQuestion().queryFirst { equalTo("questionID", questionId) }?.apply {
            val isSame = if (this.globalSignature.isNotEmpty()){
                val file = File(this.globalSignature)
                if (file.exists()){
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    bitmap.sameAs(globalSignatureBitmap)
                }else
                    false
            }else
                false

            globalSignature.invoke(isSame, this.globalSignature.isEmpty())
        }
    }

    /**
     * Builds an unsaved question with a single answer whose name is a numbered label. The question
     * is not added to any list here, so the caller must add it and save.
     */
    private fun createNeuQuestionForType(questionType: String, assignment: FAAssignment): FAQuestion {
        return FAQuestion().apply question@{
            type = questionType
            // One past the last question's sortNumber, or 1 when the list is empty.
            sortNumber = (assignment.faChecklist?.faQuestions?.lastOrNull()?.sortNumber ?: 0) + 1
            commentary = ""
            infoBox = ""
            isNewAdded = true
            showCommentField = true
            showPhotoField = true
            faAnswers += FAAnswer().apply {
                name = answerNameWithCountFor(this@question.type, assignment)
            }
        }
    }

    /**
     * Counts existing questions of the same type whose first answer name already contains the
     * label, case-insensitively, starting from 1. Example: two earlier text boxes with the label
     * make this one "label 3".
     */
    private fun answerNameWithCountFor(type: String, assignment: FAAssignment): String {
        val questionString = if (type == "qrcode") App.instance!!.string(R.string.begehungsFragenScan) else App.instance!!.string(R.string.begehungsFragenLabel)
        val count = assignment.faChecklist?.faQuestions?.fold(1) { acc, question ->
            question.faAnswers.getOrNull(0)?.run {
                if (question.type == type && this.name.contains(questionString, ignoreCase = true)) {
                    acc + 1
                } else
                    acc
            } ?: acc
        } ?: 1
        return "$questionString $count"
    }

    /**
     * Re-evaluates dependencies after an answer change and returns rows only for questions whose
     * dependency visibility flipped. Questions that are collapsed under a header are updated
     * silently. Flips are collected first and turned into rows afterwards.
     */
    private fun checkDependencyForChangeQuestion(faQuestionArrayList : RealmList<FAQuestion>, changedQuestion  : FAQuestion?, revisorType       : Int): List<ViewType<*>> {
        val componentsList  = mutableListOf<ViewType<*>>()
        val changedQuestions: MutableList<MVChangeStateQuestion> = arrayListOf()

        faQuestionArrayList.forEachIndexed { index, mutableQuestion ->
            if (mutableQuestion.faDependencies.size > 0) {
                // Only questions whose 1-based position is greater than the changed question's
                // sortNumber are re-evaluated, while the rest keep their stored flag. Example:
                // with sortNumber 4, the question at index 4 (position 5) is checked and index 3
                // is not.
                val isVisibleForDependency = if (changedQuestion != null && changedQuestion.sortNumber < index + 1) checkQuestionDependency(faQuestionArrayList, mutableQuestion) else mutableQuestion.isVisibleForDependency
                if (isVisibleForDependency != mutableQuestion.isVisibleForDependency) {
                    mutableQuestion.isVisibleForDependency = isVisibleForDependency
                    mutableQuestion.createOrUpdate()

                    if (mutableQuestion.isVisible || mutableQuestion.type == "header") {
                        if (mutableQuestion.isVisibleForDependency) changedQuestions += MVChangeStateQuestion(mutableQuestion, QuestionStateType.Inserted)
                        else changedQuestions += MVChangeStateQuestion(mutableQuestion, QuestionStateType.Deleted)
                    }
                }
            }
        }
        // An Inserted flip expands into all the question's rows without the required flag, and a
        // Deleted flip becomes a single delete marker.
        changedQuestions.forEach { mutableQuestion ->
            if (mutableQuestion.state == QuestionStateType.Inserted) componentsList.addAll(getComponentFor(mutableQuestion.faQuestion, false, revisorType, QuestionStateType.Inserted))
            else if (mutableQuestion.state == QuestionStateType.Deleted) componentsList.add(DeleteViewType(mutableQuestion.faQuestion.questionID))
        }
        return componentsList
    }

    /**
     * Decides whether a question is shown by its dependencies. Each dependency's items are
     * combined left to right into one row result, then the rows are combined the same way. Each
     * entry's connection decides how the next one joins. A question with no dependencies is shown.
     */
    private fun checkQuestionDependency(faQuestionArrayList : RealmList<FAQuestion>, faQuestion         : FAQuestion): Boolean {
        var enableQuestion = true
        // Connection values other than 1 and 0 leave the running result unchanged for the next
        // entry.
        var preConnection = 1

        faQuestion.faDependencies.forEachIndexed { index, dependency ->
            var enableOnChangeRow  = true
            // Declared outside the item loop. When no question has an item's sort number, the rule
            // keeps the previous item's value, or false for the first item.
            var depedencyMatchRule = false
            var onChangePreConnect = 1

            dependency.dependencyItems.forEachIndexed { number, dependencyItem ->
                val referencedQuestion = faQuestionArrayList.firstOrNull { it.sortNumber == dependencyItem.questionSortNumber }

                referencedQuestion?.run {
                    if (this.isVisibleForDependency) {
                        if (this.type.equals("singlechoice", ignoreCase = true) || this.type.equals("multiplechoice", ignoreCase = true)) {
                            depedencyMatchRule = true
                            // Option i (from 1) must equal answers[i-1]. Entries equal to "-1",
                            // and positions beyond the answers list, are skipped. Once the rule is
                            // false it stays false, because each later step is combined with AND.
                            this.faAnswers.forEachIndexed { i, answer ->
                                if (i > 0) {
                                    depedencyMatchRule = if (dependencyItem.answers.size > i - 1 && answer != null && dependencyItem.answers[i - 1] != "-1") {
                                        depedencyMatchRule && answer.answer == dependencyItem.answers[i - 1]
                                    } else
                                        depedencyMatchRule

                                    if (!depedencyMatchRule) return@forEachIndexed
                                }
                            }
                        } else if (this.type.equals("dropdown", ignoreCase = true) || this.type.equals("basicdropdown", ignoreCase = true)) {
                            // Any visible dropdown satisfies the item, whatever its value.
                            depedencyMatchRule = true
                        } else {
                            // Other types compare the first answer with the item's value, and a
                            // negative of 1 inverts the test. A referenced question that its own
                            // dependencies hide never satisfies an item.
                            depedencyMatchRule = if (dependencyItem.negative == 1) this.faAnswers[0].answer != dependencyItem.value else this.faAnswers[0].answer == dependencyItem.value
                        }
                    } else {
                        depedencyMatchRule = false
                    }
                }

                // connection 1 combines with the previous result by AND, 0 by OR
                if (number == 0) {
                    enableOnChangeRow = depedencyMatchRule
                } else {
                    if (onChangePreConnect == 1) enableOnChangeRow = enableOnChangeRow && depedencyMatchRule
                    else if (onChangePreConnect == 0) enableOnChangeRow = enableOnChangeRow || depedencyMatchRule
                }
                onChangePreConnect = dependencyItem.connection
            }

            // Example: rows true (connection 0) and false combine as true OR false, giving true.
            // With connection 1 they give false.
            if (index == 0) enableQuestion = enableOnChangeRow
            else {
                if (preConnection == 1) enableQuestion = enableQuestion && enableOnChangeRow
                else if (preConnection == 0) enableQuestion = enableQuestion || enableOnChangeRow
            }
            preConnection = dependency.connection
        }
        return enableQuestion
    }

    /**
     * Turns one question into its row group, in order: description, answer row(s), an optional
     * revisor row and an optional utilities row. Headers and sub_headers get only a description
     * row, without the required flag.
     */
    private fun getComponentFor(faQuestion: FAQuestion, isRequiredQuestions: Boolean, revisorType: Int, status: QuestionStateType = QuestionStateType.NoChange): List<ViewType<*>> {
        val viewTypeList = mutableListOf<ViewType<*>>()
        val margin = margin(faQuestion)
        var answer = faQuestion.faAnswers.firstOrNull()

        if (faQuestion.type != "header" && faQuestion.type != "sub_header") {
            viewTypeList += QuestionDescriptionViewType(MVQuestionDescription(answer?.name ?: "", false, faQuestion.type, faQuestion.isVisible, faQuestion.translation
                    ?: "",
                if (isRequiredQuestions) EditChecklistHelper.isRequiredQuestion(faQuestion.questionID) else false),
                faQuestion.questionID, margin, faQuestion.sortNumber, status)

            for ((index, faAnswer) in faQuestion.faAnswers.withIndex()) {
                val viewTypeAnswer = MVAnswer(faAnswer.answerId, faAnswer.answer, faAnswer.name, faQuestion.type)
                // Yes/no types and single-value types show just one answer row and stop. Choice
                // types show one row per option from index 1, since index 0 is the description
                // text.
                if (faQuestion.type == "yes_no" || (faQuestion.type == "yes_no_not" && index == 0)) {
                    viewTypeList += YesNoNotRelevantAnswerViewType(viewTypeAnswer, faQuestion.questionID, faQuestion.sortNumber, margin, status)
                    break
                } else if ((index == 0 && faQuestion.type == "textbox") || faQuestion.type == "number" || faQuestion.type == "qrcode" || (faQuestion.type == "dropdown") || (faQuestion.type == "basicdropdown") || faQuestion.type == "geocoordinates" || faQuestion.type == "datetime") {
                    viewTypeList += TextAnswerViewType(viewTypeAnswer, faQuestion.questionID, faQuestion.sortNumber, margin, status)
                    break
                } else if (index > 0 && (faQuestion.type == "singlechoice" || faQuestion.type == "multiplechoice")) viewTypeList += SingleMultipleAnswerViewType(viewTypeAnswer, faQuestion.questionID, faQuestion.sortNumber, margin, status)
            }

            // Revisor rows exist only for reviseType 3 and not when the first answer is named
            // "Unique-ID". The condition reads as (deficiency equals -1) OR the helper marks the
            // question as a deficiency.
            if (revisorType == 3) {
                if ((faQuestion.type != "header" && faQuestion.type != "sub_header") && (answer?.name != "Unique-ID")) {
                    if (faQuestion.deficiency != null && faQuestion.deficiency == -1 || EditChecklistHelper.isDeficiency(faQuestion.questionID)) {
                        var revisor = ""
                        answer?.run {
                            this.revisor?.apply {
                                revisor = "${this.firstname ?: ""} ${this.lastname ?: ""}"
                            }
                        }
                        val firstAnswer = faQuestion.faAnswers.firstOrNull()
                        // The required marker is set only in required mode, for a deficiency whose
                        // first answer still lacks a revisor or an end date.
                        viewTypeList += RevisorViewType(
                            MVRevisor(revisor, answer?.revisorEndDate, isRequiredQuestions && EditChecklistHelper.isDeficiency(faQuestion.questionID) && firstAnswer != null && (firstAnswer.revisor == null || firstAnswer.revisorEndDate == null)),
                            faQuestion.questionID, faQuestion.sortNumber, margin, status)
                    }
                }
            }

            // The utilities row also needs a first answer, because it is keyed by that answer's id
            // and counts its images.
            if (faQuestion.showCommentField || faQuestion.showPhotoField || faQuestion.infoBox != "" || faQuestion.isNewAdded)
                if (answer != null) {
                    viewTypeList += UtilitiesViewType(MVUtilities(answer.answerId, faQuestion.showCommentField, faQuestion.showPhotoField, faQuestion.isNewAdded, faQuestion.infoBox,
                                                                  faQuestion.commentary, answer.faImage.size,
                                                                  if (isRequiredQuestions) EditChecklistHelper.isRequiredImage(faQuestion.questionID) else false),
                                                      faQuestion.questionID, faQuestion.sortNumber, margin, status)
                }
        } else
            viewTypeList += QuestionDescriptionViewType(MVQuestionDescription(answer?.name ?: "", false, faQuestion.type, faQuestion.isVisible, faQuestion.translation
                    ?: ""),
                faQuestion.questionID, margin, faQuestion.sortNumber, status)

        return viewTypeList
    }

    /**
     * Changes the given rows in place and returns the same list. When collapsing is enabled, a
     * header row gets its icon only if the question after it in the checklist exists and is not a
     * header, so empty headers show no icon.
     */
    private fun getCollapseHeader(assignmentId: String, questionComponents: List<ViewType<*>>): List<ViewType<*>> {
        FAAssignment().queryFirst { equalTo("id", assignmentId) }?.apply {
            faChecklist?.faQuestions?.let {
                questionComponents.forEach { viewType ->
                    if (configurationModules.enabledModules.kopfzeileEinklappen) {
                        if (viewType is QuestionDescriptionViewType) {
                            if (viewType.data().type == "header") {
                                val headerIndex = it.indexOfFirst { viewType.questionID() == it.questionID }
                                val nextQuestion = it.getOrNull(headerIndex + 1)
                                if (nextQuestion != null && nextQuestion.type != "header") {
                                    viewType.data().isIconVisible = true
                                }
                            }
                        }
                    }
                }
            }
        }

        return questionComponents
    }
}
