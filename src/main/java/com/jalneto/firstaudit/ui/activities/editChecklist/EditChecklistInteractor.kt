/*
 * Keeps an in-memory list of checklist rows that mirrors what the screen shows, and turns
 * repository changes into position-based insert, update and delete batches for the list adapter.
 * Each change method asks the repository for the affected rows, resets the status of the held
 * rows, and runs the private diff helpers. Those helpers edit questionComponentsList in place and
 * record where each change landed. getQuestionsComponent must fill the list first, because every
 * later position is counted against it. Other methods build dropdown data, fetch attachments,
 * check required questions and look up whether a question can be edited.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.MVNewCommentary
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.domain.model.MVUtilities
import com.jalneto.firstaudit.domain.model.QuestionStateType
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.DeleteViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.SingleMultipleAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.data.EditChecklistRepository
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService.AttachmentDownloaderCallBack
import java.io.File
import java.util.Date

class EditChecklistInteractor(
        private val repository: EditChecklistRepository
) : EditChecklistContract.Interactor {

    /**
     * The list the diff helpers index into and change in place; its order must match the adapter's
     * rows, or the reported positions point at the wrong rows.
     */
    private val questionComponentsList = ArrayList<ViewType<*>>()

    /**
     * Read from shared preferences once, when the interactor is built, and passed to every
     * attachment download.
     */
    private var accessToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

    override fun getQuestionsCount(assignmentID: String): Int {
        return repository.getQuestionsCount(assignmentID)
    }

    /**
     * Replaces the held rows completely with the repository's list for the assignment, so any
     * earlier diff state is dropped.
     */
    override fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean, questionComponents: (List<ViewType<*>>) -> Unit) {
        questionComponentsList.clear()
        questionComponentsList.addAll(repository.getQuestionsComponent(assignmentId, isRequiredQuestions))
        questionComponentsList.forEachIndexed { index, viewType ->
            Log.d("Viper", "created item index: $index, questionID:${viewType.questionID()}")
        }
        questionComponents(questionComponentsList)
    }

    override fun questionChange(assignmentId: String, globalSignatureBitmap: Bitmap?, isRequiredQuestions: Boolean, item: ChangeComponent, changeQuestionComponents: (
            insertComponentList: List<UpdateComponent>,
            updateComponentList: List<UpdateComponent>,
            deleteComponentList: ArrayList<ArrayList<Int>>) -> Unit) {
        // A signature is saved to a file only when a bitmap is given; with no bitmap the
        // repository receives a null path.
        val signaturePath: String? = globalSignatureBitmap?.let { bitmap ->
            val signatureFile = saveSignature(assignmentId, item.questionId, bitmap, isGlobalSignature = true)
            signatureFile.absolutePath
        }
        val updateComponentList = repository.changeQuestion(assignmentId, isRequiredQuestions, signaturePath, item)
        // Every held row is reset to NoChange first; the diff helpers read the status only on the
        // rows the repository returns.
        questionComponentsList.forEach {
            Log.d("questionChange ", it.questionID())
            it.status = QuestionStateType.NoChange
        }
        // Order matters because each helper changes questionComponentsList: deletions go first, so
        // the update and insert positions are counted against the list after removals.
        val deleteComponents = deleteQuestionComponent(updateComponentList)
        val updateComponents = updateQuestionComponent(updateComponentList)
        val insertComponents = insertQuestionComponent(updateComponentList)
        changeQuestionComponents(updateComponents, insertComponents, deleteComponents)
    }

    /**
     * Commentary edits only replace existing rows, so only the update diff runs and nothing is
     * inserted or removed.
     */
    override fun commentaryChange(item: ChangeComponent, isRequiredQuestions: Boolean, changeQuestionComponents: (List<UpdateComponent>) -> Unit) {
        val updateComponentList = repository.changeCommentary(item, isRequiredQuestions)
        Log.d("expandText", "updateComponentList Commentary: ${updateComponentList.size}")
        questionComponentsList.forEach {
            it.status = QuestionStateType.NoChange
        }
        val updateComponents = updateQuestionComponent(updateComponentList)
        Log.d("expandText", "updateComponents Commentary: ${updateComponents.size}")
        changeQuestionComponents(updateComponents)
    }

    /**
     * Collapsing or expanding a header can remove, change and add rows, so it runs the same
     * three-step diff as questionChange.
     */
    override fun collapseHeader(assignmentId: String, isRequiredQuestions: Boolean, item: QuestionDescriptionViewType, changeQuestionComponents: (
            insertComponentList: List<UpdateComponent>,
            updateComponentList: List<UpdateComponent>,
            deleteComponentList: ArrayList<ArrayList<Int>>) -> Unit) {
        val updateComponentList = repository.collapseHeader(assignmentId, isRequiredQuestions, item)
        questionComponentsList.forEach {
            it.status = QuestionStateType.NoChange
        }
        val deleteComponents = deleteQuestionComponent(updateComponentList)
        val updateComponents = updateQuestionComponent(updateComponentList)
        val insertComponents = insertQuestionComponent(updateComponentList)
        changeQuestionComponents(updateComponents, insertComponents, deleteComponents)
    }

    override fun getAttachment(context: Context, assignmentID: String, item: UtilitiesViewType, attachmentPath: (attachmentPath: String) -> Unit, alert: (message: Int) -> Unit) {
        // Nothing is reported, neither path nor alert, when the repository has no question for the
        // row.
        repository.getQuestionFor(item.questionID())?.let {
            // An infoBox value that contains the assignment ID is taken as a file that was already
            // downloaded and is returned at once; any other value leads to a download from
            // infoBoxUrl.
            if (it.infoBox.contains(assignmentID)) {
                attachmentPath(it.infoBox)
            } else {
                // Without a connection the download is not attempted and the no-connection alert
                // string is sent instead.
                if (context.isConnected()) {
                    AttachmentDownloaderWebService.downloadAttachmentFile(context, it.infoBoxUrl, assignmentID, it, accessToken, object : AttachmentDownloaderCallBack {
                        override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
                            attachmentPath(attachmentPath)
                        }

                        override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                            alert(R.string.alertDownloadAtachment)
                        }
                    })
                } else {
                    alert(R.string.assignmentDetail_alertBody_noConnection)
                }
            }
        }
    }

    /**
     * Builds the title, the option list and the preselected position for a dropdown answer;
     * nothing is reported if the question is not found.
     */
    override fun getSnackBarQuestion(item: TextAnswerViewType, dropQuestion: (String, ArrayList<String>, Int) -> Unit) {
        repository.getQuestionFor(item.questionID())?.let { question ->
            var selectedIndex: Int = 0
            var title: String = ""
            val dropList: ArrayList<String> = ArrayList()
            // Position 0 is always the "Empty" entry, so a selectedIndex of 0 means no option is
            // chosen, and real options start at 1.
            dropList.add("Empty")
            // For basicdropdown, the first answer supplies the title and each later answer is an
            // option, so answer index and list position line up. Example: answers [T, A, B] with B
            // marked "1" give ["Empty", A, B] and selectedIndex 2. If several answers are marked,
            // the last one wins.
            if (question.type.equals("basicdropdown", true)) {
                question.faAnswers.forEachIndexed { index, faAnswer ->
                    if (index == 0) {
                        title = faAnswer.name
                    } else if (index > 0) {
                        dropList.add(faAnswer.name)
                        if (faAnswer.answer == "1") {
                            selectedIndex = index
                        }
                    }
                }
            } else if (question.type.equals("dropdown", true)) {
                question.faAnswers.firstOrNull()?.let { faAnswer ->
                    title = faAnswer.name
                    question.dropdownDataSetValues.forEachIndexed { index, value ->
                        dropList.add(value)
                        if (value == faAnswer.answer) {
                            selectedIndex = index + 1
                        }
                    }
                }
            }
            dropQuestion(title, dropList, selectedIndex)
        }
    }

    /**
     * Labels each revisor as first name plus last name, in repository order, so list positions
     * match revisor indexes.
     */
    override fun getSnackBarRevisor(assignmentId: String, item: RevisorViewType, dropRevisor: (dropList: ArrayList<String>, selectedIndex: Int) -> Unit) {
        repository.getRevisor(assignmentId, item.questionID()) { revisors, answer ->
            val dropList: ArrayList<String> = ArrayList()
            revisors.forEach {
                dropList.add("${it.firstname} ${it.lastname}")
            }
            // The answer's revisor must match on username, first name and last name; if there is
            // no match, or the answer has no revisor, the index is -1.
            val selectedIndex: Int = revisors.indexOfFirst { listedRevisor ->
                val answerRevisor = answer.revisor
                answerRevisor != null
                        && listedRevisor.username == answerRevisor.username
                        && listedRevisor.firstname == answerRevisor.firstname
                        && listedRevisor.lastname == answerRevisor.lastname
            }
            dropRevisor(dropList, selectedIndex)
        }
    }

    /**
     * Revisor edits only replace existing rows, so only the update diff is reported.
     */
    override fun changeRevisor(isRequiredQuestions: Boolean,
                               assignmentId: String,
                               questionId: String,
                               index: Int,
                               revisorDate: Date?,
                               isRevisorName: Boolean,
                               changeQuestionComponents: (List<UpdateComponent>) -> Unit) {
        val updateComponentList = repository.changeRevisor(isRequiredQuestions,
                assignmentId,
                questionId,
                index,
                revisorDate,
                isRevisorName)
        val updateComponents = updateQuestionComponent(updateComponentList)
        changeQuestionComponents(updateComponents)
    }

    /**
     * The position reported is the last index after the new rows are inserted, not before.
     */
    override fun addNeuQuestion(assignmentId: String, changeQuestionComponents: (
            insertComponentList: List<UpdateComponent>,
            lastPosition: Int) -> Unit) {
        val updateComponentList = repository.addNewQuestionTo(assignmentId)
        val insertComponents = insertQuestionComponent(updateComponentList)
        changeQuestionComponents(insertComponents, questionComponentsList.lastIndex)
    }

    /**
     * The row list changes only when the repository confirms the deletion. A DeleteViewType
     * carrying the question ID then makes deleteQuestionComponent remove every row of that
     * question.
     */
    override fun deleteQuestion(item: UtilitiesViewType, changeQuestionComponents: (ArrayList<ArrayList<Int>>) -> Unit) {
        if (repository.deleteQuestionFor(item.questionID())) {
            val deleteComponentsList = mutableListOf<ViewType<*>>()
            deleteComponentsList.add(DeleteViewType(item.questionID()))
            val deleteComponents = deleteQuestionComponent(deleteComponentsList)
            changeQuestionComponents(deleteComponents)
        }
    }

    override fun finalizeChecklist(assignmentId: String, changeQuestionComponents: (updateComponents: List<UpdateComponent>, requiredQuestionMessage: String, showAlert: Boolean) -> Unit) {
        // Marks the missing required rows in the held list, then builds one message with a section
        // for each kind of requirement.
        repository.checkRequiredQuestion(assignmentId) { requiredDescriptionComponents, requiredImageComponents, requiredRevisorComponents ->

            val updateComponents = updateRequiredQuestion(requiredDescriptionComponents, requiredImageComponents, requiredRevisorComponents)

            var requiredQuestionMessage = ""
            // Each section gets its header only before its first item, and numbering starts again
            // at 1 in each section. Example: two descriptions and one image give header, "1. A",
            // "2. B", then image header, "1. C". Empty sections add nothing.
            requiredDescriptionComponents.forEachIndexed { index, requiredComponent ->
                if (index == 0) {
                    requiredQuestionMessage += "\n" + App.instance?.string(R.string.requiredQuestionText) + "\n"
                }
                requiredQuestionMessage += "${index + 1}. ${requiredComponent.description} \n"
            }
            requiredImageComponents.forEachIndexed { index, requiredComponent ->
                if (index == 0) {
                    requiredQuestionMessage += "\n" + App.instance?.string(R.string.requiredImageText) + "\n"
                }
                requiredQuestionMessage += "${index + 1}. ${requiredComponent.description} \n"
            }
            requiredRevisorComponents.forEachIndexed { index, requiredComponent ->
                if (index == 0) {
                    requiredQuestionMessage += "\n" + App.instance?.string(R.string.requiredRevisorText) + "\n"
                }
                requiredQuestionMessage += "${index + 1}. ${requiredComponent.description} \n"
            }

            // The alert flag is true when any of the three lists has entries, and the message is
            // empty only when all three are empty.
            changeQuestionComponents(
                    updateComponents,
                    requiredQuestionMessage,
                    requiredDescriptionComponents.isNotEmpty() || requiredImageComponents.isNotEmpty() || requiredRevisorComponents.isNotEmpty())
        }
    }

    /**
     * Returns the position of the first row whose required flag is set, and -1 when there is none;
     * updateRequiredQuestion is what sets these flags.
     */
    override fun getIndexOfFirstRequiredQuestion(): Int {
        questionComponentsList.forEachIndexed { index, viewType ->
            if ((viewType is QuestionDescriptionViewType && viewType.data().isRequired)
                    || (viewType is UtilitiesViewType && viewType.data().isRequiredPhoto)
                    || (viewType is RevisorViewType && viewType.data().isRevisorRequired)) {
                return index
            }
        }
        return -1
    }

    override fun getAssignmentState(assignmentId: String): String {
        return repository.getAssignmentStateForId(assignmentId)
    }

    /**
     * Gives the stored global signature bitmap and whether it may be applied to the question.
     */
    fun questionHaveSameGlobalSignatures(item: ChangeComponent, globalSignature: (Bitmap?, Boolean) -> Unit) {
        var isSameSignatures = false
        var globalSignatureBitmap: Bitmap? = null
        // If no path is stored or the file is missing, the bitmap stays null and the flag stays
        // false.
        val userSignaturePath = sharedPrefs.getValue(sharedPrefs.keyGlobalSignature, "") as String
        if (userSignaturePath.isNotEmpty()) {
            val userSignatureFile = File(userSignaturePath)
            if (userSignatureFile.exists()) {
                globalSignatureBitmap = BitmapFactory.decodeFile(userSignatureFile.absolutePath)
                repository.isSameGlobalSignatures(item.questionId, globalSignatureBitmap) { isSame, empty ->
                    isSameSignatures = isSame || empty
                }
            }
        }

        globalSignature(globalSignatureBitmap, isSameSignatures)
    }

    /**
     * Inserts every row marked Inserted into questionComponentsList. Inserts at back-to-back
     * positions are grouped into one UpdateComponent that starts at the first of them.
     */
    private fun insertQuestionComponent(
            updateComponentList: List<ViewType<*>>
    ): ArrayList<UpdateComponent> {
        val insertComponents = ArrayList<UpdateComponent>()
        var insertComponent: UpdateComponent? = null
        var lastPosition = -1
        var lastInsertComponentIndex = -1
        for (component in updateComponentList) {
            if (component.status == QuestionStateType.Inserted) {
                var index: Int = 0
                // A revisor row is placed by its question's answers, not by sort number alone.
                if (component is RevisorViewType) {
                    val isRevisorQuestion = questionComponentsList.find {
                        it.sortNumber() == component.sortNumber() && it is RevisorViewType
                    }
                    // If the question already has a revisor row, the method stops and returns the
                    // groups built so far, and the rows after this one are not processed.
                    if (isRevisorQuestion != null) {
                        return insertComponents
                    }
                    // Insert after the first yes/no or text answer of the question, else after its last single/multiple answer
                    index = run {
                        var lastAnswerIndex = -1
                        questionComponentsList.forEachIndexed { currentIndex, currentComponent ->
                            if (currentComponent.sortNumber() == component.sortNumber()) {
                                if (currentComponent is YesNoNotRelevantAnswerViewType || currentComponent is TextAnswerViewType) {
                                    return@run currentIndex + 1
                                }
                                if (currentComponent is SingleMultipleAnswerViewType) {
                                    lastAnswerIndex = currentIndex + 1
                                }
                            }
                        }
                        lastAnswerIndex
                    }
                } else {
                    // Insert after the last component whose sort number is not greater than the new one
                    index = questionComponentsList.indexOfLast { currentComponent ->
                        currentComponent.sortNumber() > -1 && currentComponent.sortNumber() <= component.sortNumber()
                    } + 1
                }

                // A new group starts unless this row sits right after the previous insert.
                // Example: inserts at 7 then 8 form one group starting at 7; a following insert at
                // 12 starts another.
                if (insertComponent == null || lastPosition != (index - 1)) {
                    lastInsertComponentIndex++
                    insertComponent = UpdateComponent(index)
                }

                // Inserting at once makes later positions in the same pass count this row, which
                // is why a run of rows gets consecutive indexes.
                questionComponentsList.add(index, component)
                insertComponent.updateComponents.add(component)
                Log.d("questionChange", "insertQuestionComponent index: $index, questionID:${component.questionID()}")
                // The group is the same object each time it grows, so it is added to the result
                // only once and later just put back at its slot.
                if (insertComponents.size > lastInsertComponentIndex) {
                    insertComponents[lastInsertComponentIndex] = insertComponent
                } else {
                    insertComponents.add(insertComponent)
                }
                lastPosition = index
            }
        }
        return insertComponents
    }

    /**
     * Replaces held rows with the Changed rows from the repository. Updates at back-to-back
     * positions are grouped under the first position of the run.
     */
    private fun updateQuestionComponent(
            updateComponentList: List<ViewType<*>>
    ): ArrayList<UpdateComponent> {
        val updateComponents = ArrayList<UpdateComponent>()
        var previousPosition = -1
        var lastPosition = -1
        var lastInsertComponentIndex = -1
        var updateComponent: UpdateComponent? = null
        for (component in updateComponentList) {
            if (component.status == QuestionStateType.Changed) {
                var isUpdated = false
                for (updateIndex in questionComponentsList.indices) {
                    val currentComponentItem = questionComponentsList[updateIndex]
                    // A candidate must have the same question ID and the same row class. Answers
                    // and commentaries must also match on their data id; description, revisor and
                    // utilities rows match on question ID and class alone.
                    if (currentComponentItem.questionID() == component.questionID()
                            && currentComponentItem::class == component::class) {
                        val itemData = currentComponentItem.data()
                        if (itemData is MVAnswer
                                && itemData.id == (component.data() as MVAnswer).id) {
                            questionComponentsList[updateIndex] = component
                            // The whole list is scanned, so if several rows match, lastPosition
                            // ends at the last one.
                            lastPosition = updateIndex
                            isUpdated = true
                        } else if (itemData is MVNewCommentary
                                && itemData.id == (component.data() as MVNewCommentary).id) {
                            questionComponentsList[updateIndex] = component
                            lastPosition = updateIndex
                            isUpdated = true
                        } else if (itemData is MVQuestionDescription
                                || itemData is MVRevisor
                                || itemData is MVUtilities) {
                            questionComponentsList[updateIndex] = component
                            lastPosition = updateIndex
                            isUpdated = true
                        }
                    }
                }
                // A new group opens when there is none yet or when this position does not follow
                // the previous one. Example: updates at 4 and 5 share a group at 4, and an update
                // at 9 opens a new group.
                if (updateComponent == null || previousPosition != (lastPosition - 1)) {
                    if (isUpdated) {
                        lastInsertComponentIndex++
                        updateComponent = UpdateComponent(lastPosition)
                    }
                }
                // A Changed row with no counterpart in the list is ignored and leaves
                // previousPosition as it was.
                if (isUpdated) {
                    updateComponent?.let {
                        it.updateComponents.add(component)
                        Log.d("questionChange", "updateQuestionComponent index: $lastPosition, questionID:${component.questionID()}")
                        if (updateComponents.size > lastInsertComponentIndex) {
                            updateComponents[lastInsertComponentIndex] = it
                        } else {
                            updateComponents.add(it)
                        }
                    }
                    previousPosition = lastPosition
                }
            }
        }
        return updateComponents
    }

    /**
     * Returns one list of removed positions for each delete request. The positions are taken just
     * before that request's removal, so they already reflect earlier removals in the same call.
     */
    private fun deleteQuestionComponent(updateComponentList: List<ViewType<*>>): ArrayList<ArrayList<Int>> {
        val deleteComponentsList = ArrayList<ViewType<*>>()
        val deleteComponents = ArrayList<ArrayList<Int>>()
        var deletedPositions: ArrayList<Int>? = null
        for (component in updateComponentList) {
            // Only DeleteViewType rows and revisor rows marked Deleted count as deletions; every
            // other row is skipped here.
            if (component is DeleteViewType
                    || (component is RevisorViewType
                            && component.status == QuestionStateType.Deleted)) {
                var currentPosition = 0
                questionComponentsList.forEach { currentComponent ->
                    currentPosition++
                    var index: Int = -1
                    // A plain delete matches every row of the question, while a revisor delete
                    // matches only that question's revisor rows.
                    if ((component !is RevisorViewType
                                    && currentComponent.questionID() == component.questionID())
                            || (component is RevisorViewType
                                    && currentComponent.questionID() == component.questionID()
                                    && currentComponent is RevisorViewType)
                    ) {
                        // currentPosition was increased before this check, so subtracting 1 gives
                        // the row's zero-based index. Example: rows of question q at 3, 4 and 5
                        // give [3, 4, 5].
                        index = currentPosition - 1
                    }

                    if (index != -1) {
                        if (deletedPositions == null) {
                            deletedPositions = ArrayList()
                        }
                        deletedPositions?.add(index)
                        deleteComponentsList.add(currentComponent)
                    }
                }
                // Removal waits until the scan is finished so that forEach never sees the list
                // change, and a fresh position list is ready for the next request.
                if (deleteComponentsList.size > 0) {
                    deletedPositions?.let {
                        deleteComponents.add(it)
                    }
                    questionComponentsList.removeAll(deleteComponentsList)
                    deleteComponentsList.clear()
                    deletedPositions = ArrayList()
                }
            }
        }
        if (deleteComponents.size <= 0) {
            deleteComponents.clear()
        }

        return deleteComponents
    }

    /**
     * Sets the required flag on each description, utilities or revisor row listed by the
     * repository, matching by question ID. Only rows whose flag was not already set are reported.
     */
    private fun updateRequiredQuestion(
            requiredDescriptionComponents: List<RequiredComponent>,
            requiredImageComponents: List<RequiredComponent>,
            requiredRevisorComponents: List<RequiredComponent>
    ): ArrayList<UpdateComponent> {
        val updateComponents = ArrayList<UpdateComponent>()
        questionComponentsList.forEachIndexed { index, component ->
            var isUpdated = false
            if (component is QuestionDescriptionViewType) {
                requiredDescriptionComponents.find {
                    it.id == component.questionID()
                }?.let {
                    if (!component.data().isRequired) {
                        component.data().isRequired = true
                        isUpdated = true
                    }
                }
            } else if (component is UtilitiesViewType) {
                requiredImageComponents.find {
                    it.id == component.questionID()
                }?.let {
                    if (!component.data().isRequiredPhoto) {
                        component.data().isRequiredPhoto = true
                        isUpdated = true
                    }
                }
            } else if (component is RevisorViewType) {
                requiredRevisorComponents.find {
                    it.id == component.questionID()
                }?.let {
                    if (!component.data().isRevisorRequired) {
                        component.data().isRevisorRequired = true
                        isUpdated = true
                    }
                }
            }

            if (isUpdated) {
                // Each newly flagged row is marked Changed and reported as its own one-row
                // UpdateComponent at its position, with no grouping.
                component.status = QuestionStateType.Changed
                val updateComponent = UpdateComponent(index, updateComponents = mutableListOf(component))
                updateComponents.add(updateComponent)
            }
        }
        return updateComponents
    }

    /**
     * If the question is unknown, it is reported as editable with an empty auditor name.
     */
    fun isQuestionEditable(questionId: String, editable: (Boolean, String) -> Unit) {
        val question = repository.getQuestionFor(questionId)
        question?.let {
            editable(it.isEditable, it.auditorName)
        } ?: editable(true, "")
    }
}
