/*
 * Defines the four roles of the checklist editor and the calls between them. The view renders
 * ViewType rows and accepts position-based inserts, updates, removals and scrolls. The presenter
 * receives user actions and activity results and responds by driving the view and the router,
 * which starts the finish, image, expand-text and barcode screens. The interactor is built around
 * the repository and reports results through callbacks, while the repository mostly returns row
 * lists or values directly.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.content.Context
import android.graphics.Bitmap
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FARevisor
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import java.io.File
import java.util.Date

interface EditChecklistContract {
    /**
     * Position arguments index into the list last handed to the adapter.
     */
    interface View {
        fun publishData(data: List<ViewType<*>>)
        fun updateAdapter(data: List<ViewType<*>>)
        fun deleteComponent(index: Int)
        fun deleteComponents(startIndex: Int, endIndex: Int, itemCount: Int)
        fun updateComponent(data: ViewType<*>, position: Int)
        fun updateComponents(data: List<ViewType<*>>, startIndex: Int)
        fun insertComponent(data: ViewType<*>, position: Int?)
        fun insertComponents(data: List<ViewType<*>>, position: Int?)
        /**
         * The default of -1 asks the activity for a smooth scroll instead of a jump to an offset.
         */
        fun scrollAdapterTo(position: Int, offset: Int = -1)
        fun openAttachment(attachmentFile: File)

        fun showMessage(title: Int, messageResource: Int, message: String)
        /**
         * Only message is required; with the defaults, the loading screen is active and shows
         * empty status and progress text.
         */
        fun showLoading(
            message: String,
            statusMessage: String = "",
            progressText: String = "",
            isLoading: Boolean = true
        )
        fun hideLoading()

    }

    /**
     * The activity calls bindView, onViewCreated and unbindView in its lifecycle and forwards
     * button clicks and activity results here; the adapter is also constructed with the presenter.
     */
    interface Presenter {
        fun bindView(view: View)
        fun unbindView()
        fun onViewCreated(assignmentId: String, isRequiredQuestions: Boolean)
        fun hideSnackBar()


        fun onBackClicked()

        fun tackImageOnClick(item: ViewType<*>)
        fun onTackImageSuccess(questionId: String)
        fun collapseHeader(item: QuestionDescriptionViewType)
        fun showTranslation(item: QuestionDescriptionViewType)
        fun changeRevisorDate(item: RevisorViewType)
        fun changeRevisor(item: RevisorViewType)
        fun questionChange(item: ChangeComponent)
        fun commentaryChange(item: ChangeComponent)
        fun deleteQuestion(item: UtilitiesViewType)
        fun addNeuQuestion()

        fun datetimeAnswer(item: TextAnswerViewType)
        fun editDropdownQuestion(item: TextAnswerViewType)
        fun editBasicDropdownQuestion(item: TextAnswerViewType)

        fun expandEditText(item: ViewType<*>)
        /**
         * commentaryId is nullable here, although the activity always passes a string and uses an
         * empty one when the extra is missing.
         */
        fun onExpandTextResult(
            questionId: String,
            answerId: String,
            commentaryId: String?
        )

        fun scanQRCode(item: ViewType<*>)
        fun openAttachment(item: UtilitiesViewType)
        fun onScanBarCodeSuccess(questionId: String, answerId: String, barCode: String)

        fun finalizeChecklist()

    }

    /**
     * Navigation sits behind this interface; the activity builds the concrete router with itself
     * as the argument.
     */
    interface Router {
        fun finish()
        fun finishChecklist(assignmentId: String)
        fun tackImage(item: ViewType<*>, assignmentId: String, requestCode: Int)
        fun expandTextView(item: ViewType<*>, assignmentId: String, requestCode: Int)
        fun scanBarcode(questionId: String, answerId: String, requestCode: Int)
    }


    /**
     * Results arrive through the trailing lambda parameters instead of return values, except for
     * getQuestionsCount, getAssignmentState and getIndexOfFirstRequiredQuestion, which return
     * directly.
     */
    interface Interactor {
        fun getQuestionsComponent(
            assignmentId: String,
            isRequiredQuestions: Boolean,
            questionComponents: (List<ViewType<*>>) -> Unit
        )

        fun getQuestionsCount(
            assignmentID: String
        ): Int
        fun getSnackBarRevisor(
            assignmentId: String,
            item: RevisorViewType,
            dropRevisor: (dropList: ArrayList<String>, selectedIndex: Int) -> Unit
        )

        fun getSnackBarQuestion(
            item: TextAnswerViewType,
            dropQuestion: (title: String, dropList: ArrayList<String>, selectedIndex: Int) -> Unit
        )

        /**
         * Reports either through attachmentPath with a path string or through alert with an Int,
         * and it is the only call here that needs a Context.
         */
        fun getAttachment(
            context: Context,
            assignmentID: String,
            item: UtilitiesViewType,
            attachmentPath: (String) -> Unit,
            alert: (Int) -> Unit
        )

        fun getAssignmentState(assignmentId: String): String

        fun getIndexOfFirstRequiredQuestion(): Int

        /**
         * The callback takes two UpdateComponent lists and a list of Int lists; questionChange
         * shares this shape, while deleteQuestion's callback gets only the Int lists.
         */
        fun collapseHeader(
            assignmentId: String,
            isRequiredQuestions: Boolean,
            item: QuestionDescriptionViewType,
            changeQuestionComponents: (List<UpdateComponent>, List<UpdateComponent>, ArrayList<ArrayList<Int>>) -> Unit
        )


        fun changeRevisor(
            isRequiredQuestions: Boolean,
            assignmentId: String,
            questionId: String,
            index: Int,
            revisorDate: Date?,
            isRevisorName: Boolean,
            changeQuestionComponents: (List<UpdateComponent>) -> Unit
        )

        /**
         * The signature arrives here as a Bitmap, whereas Repository.changeQuestion takes
         * globalSignature as a String?.
         */
        fun questionChange(
            assignmentId: String,
            globalSignatureBitmap: Bitmap?,
            isRequiredQuestions: Boolean,
            item: ChangeComponent,
            changeQuestionComponents: (List<UpdateComponent>, List<UpdateComponent>, ArrayList<ArrayList<Int>>) -> Unit
        )

        fun commentaryChange(
            item: ChangeComponent,
            isRequiredQuestions: Boolean,
            changeQuestionComponents: (List<UpdateComponent>) -> Unit
        )

        fun deleteQuestion(
            item: UtilitiesViewType,
            changeQuestionComponents: (ArrayList<ArrayList<Int>>) -> Unit)

        /**
         * The last position in the callback is passed on alongside the changed components.
         */
        fun addNeuQuestion(
            assignmentId: String,
            changeQuestionComponents: (List<UpdateComponent>, Int) -> Unit
        )
        fun finalizeChecklist(
            assignmentId: String,
            changeQuestionComponents: (List<UpdateComponent>, String, Boolean) -> Unit
        )
    }

    /**
     * Unlike the interactor, most calls here return their results directly; getRevisor and
     * checkRequiredQuestion are the only callback-based ones.
     */
    interface Repository {
        /**
         * Returns an untyped List<*>, so callers must cast the elements themselves, unlike the
         * other list-returning calls, which give List<ViewType<*>>.
         */
        fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean): List<*>

        fun getQuestionsCount(assignmentId: String): Int

        /**
         * An unknown id gives null.
         */
        fun getQuestionFor(id: String): FAQuestion?
        fun deleteQuestionFor(questionId: String): Boolean

        fun getRevisor(
            assignmentId: String, questionId: String,
            onResult: (revisors: ArrayList<FARevisor>, answer: FAAnswer) -> Unit
        )

        fun changeRevisor(
            isRequiredQuestions: Boolean,
            assignmentId: String,
            questionId: String,
            index: Int,
            revisorDate: Date?,
            isRevisorName: Boolean
        ): List<ViewType<*>>

        fun collapseHeader(
            assignmentId: String,
            isRequiredQuestions: Boolean,
            item: QuestionDescriptionViewType
        ): List<ViewType<*>>

        fun getAssignmentStateForId(assignmentId: String): String

        /**
         * The callback receives three separate RequiredComponent lists in a single call.
         */
        fun checkRequiredQuestion(
            assignmentId: String,
            required: (List<RequiredComponent>, List<RequiredComponent>, List<RequiredComponent>) -> Unit
        )

        fun changeQuestion(
            assignmentId: String,
            isRequiredQuestions: Boolean,
            globalSignature: String?,
            changeComponent: ChangeComponent
        ): List<ViewType<*>>

        fun changeCommentary(
            changeComponent: ChangeComponent,
            isRequiredQuestions: Boolean
        ): List<ViewType<*>>


        fun addNewQuestionTo(assignmentID: String): List<ViewType<*>>
    }
}
