/*
 * Decides, from data read out of the Realm store, which questions in an assignment's checklist
 * still block it: unanswered required questions, required photos with no file on disk, and
 * deficiencies that still lack a reviser. checkRequiredComponent walks the checklist and calls
 * isRequiredQuestion, isRequiredImage and isDeficiency for each question. Each of these reloads
 * the first stored question with that questionID and reads its answers. isRequiredImage and
 * isDeficiency can be told that answers were pre-filled; checkIfQuestionChanged then limits them
 * to questions whose answers differ from the predefined ones.
 */
package com.jalneto.firstaudit.helper

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent
import com.vicpin.krealmextensions.queryFirst
import java.io.File

object EditChecklistHelper {
    /**
     * Builds three lists of RequiredComponent and passes them to required synchronously. An
     * unknown assignmentId, or an assignment with no checklist, yields three empty lists. Each
     * check can be switched off by its parameter. If isFinish is false on a type 1 assignment, the
     * image and deficiency checks consider only answers changed from their predefined values.
     */
    fun checkRequiredComponent(
        assignmentId: String,
        isRequiredQuestion: Boolean = true,
        isRequiredImages: Boolean = true,
        isRequiredRevisor: Boolean = true,
        isFinish: Boolean = true,
        required: (
            questionsRequired: List<RequiredComponent>,
            imagesRequired: List<RequiredComponent>,
            revisorRequired: List<RequiredComponent>
        ) -> Unit
    ) {
        val lstQuestionsRequired = arrayListOf<RequiredComponent>()
        val lstImagesRequired = arrayListOf<RequiredComponent>()
        val lstRevisorRequired = arrayListOf<RequiredComponent>()

        // Only the first stored assignment with this id is used.
        val faAssignment = FAAssignment().queryFirst { equalTo("id", assignmentId) }
        faAssignment?.faChecklist?.faQuestions?.forEach { question ->
            val blnRequiredQuestion = isRequiredQuestion && isRequiredQuestion(question.questionID)
            val blnRequiredImages = isRequiredImages && isRequiredImage(
                question.questionID,
                faAssignment.type == 1 && !isFinish
            )
            // A reviser is needed only when the checklist's reviseType is 3 and the question
            // counts as a deficiency. It is then still missing if the first answer has no revisor
            // or no revisorEndDate. A question with no answers is never flagged here.
            val blnRequiredRevisor = if (isRequiredRevisor
                && faAssignment.faChecklist?.reviseType == 3
                && isDeficiency(
                    question.questionID,
                    faAssignment.type == 1 && !isFinish
                )
            ) {
                question.faAnswers.firstOrNull()?.let { answer ->
                    answer.revisor == null || answer.revisorEndDate == null
                } ?: false
            } else false

            // The description is the first answer's name, or empty text when there is no answer or
            // no name.
            if (blnRequiredQuestion) {
                lstQuestionsRequired.add(
                    RequiredComponent(
                        id = question.questionID,
                        description = question.faAnswers.firstOrNull()?.name ?: ""
                    )
                )
            }
            if (blnRequiredImages) {
                lstImagesRequired.add(
                    RequiredComponent(
                        id = question.questionID,
                        description = question.faAnswers.firstOrNull()?.name ?: ""
                    )
                )
            }
            if (blnRequiredRevisor) {
                lstRevisorRequired.add(
                    RequiredComponent(
                        id = question.questionID,
                        description = question.faAnswers.firstOrNull()?.let {
                            it.name ?: ""
                        } ?: ""
                    )
                )
            }
        }
        // Called once, after every question of the checklist has been processed.
        required(lstQuestionsRequired, lstImagesRequired, lstRevisorRequired)
    }

    /**
     * True when a visible, required, non-header question has no usable answer. Type names match
     * case-insensitively, and types outside the two listed groups are never reported. An unknown
     * questionId gives false.
     */
    fun isRequiredQuestion(questionId: String): Boolean {
        return FAQuestion().queryFirst { equalTo("questionID", questionId) }?.let { question ->
            if (!question.type.equals("header", true) &&
                question.isRequired && question.isVisibleForDependency
            ) {
                if (question.type.equals("yes_no", true) ||
                    question.type.equals("yes_no_not", true) ||
                    question.type.equals("textbox", true) ||
                    question.type.equals("number", true)
                ) {
                    // Single-value types count as missing when there is no answer or the first
                    // answer's text is empty.
                    question.faAnswers.firstOrNull()?.let {
                        it.answer == ""
                    } ?: true
                } else if (question.type.equals("multiplechoice", true) ||
                    question.type.equals("singlechoice", true) ||
                    question.type.equals("dropdown", true) ||
                    question.type.equals("basicdropdown", true)
                ) {
                    // Choice types count as missing unless at least one answer holds something
                    // other than empty text or "0". A question with no answers at all also counts
                    // as missing.
                    var isMultipleChoiceInvalid = true
                    for (answer in question.faAnswers) {
                        if (!(answer.answer == "" || answer.answer == "0")) {
                            isMultipleChoiceInvalid = false
                            break
                        }
                    }
                    isMultipleChoiceInvalid
                } else false
            } else false
        } ?: false
    }

    /**
     * True when a visible, non-header question that requires a photo has no answer, no image on
     * its first answer, or a first image whose file is absent from disk. With isPreDefined set,
     * questions whose answers still equal the predefined ones are skipped. An unknown questionId
     * gives false.
     */
    fun isRequiredImage(questionId: String, isPreDefined: Boolean = false): Boolean {
        return FAQuestion().queryFirst { equalTo("questionID", questionId) }?.let { question ->
            val blnChangedOrIsNotPredefined = if (isPreDefined) checkIfQuestionChanged(question)
            else true
            if (!question.type.equals("header", true) &&
                blnChangedOrIsNotPredefined &&
                question.isRequiredPhoto &&
                question.isVisibleForDependency
            ) question.faAnswers.firstOrNull()?.let {
                it.faImage.firstOrNull()?.let { image ->
                    !File(image.path ?: "").exists()
                } ?: true
            } ?: true else false
        } ?: false
    }

    /**
     * Compares the answers with the question's deficiency code, a positive Int whose meaning
     * depends on the type. A zero or null code, a header, an unknown id, or an unchanged
     * pre-filled question (with isPreDefined set) gives false.
     */
    fun isDeficiency(questionId: String, isPreDefined: Boolean = false): Boolean {
        return FAQuestion().queryFirst { equalTo("questionID", questionId) }?.let { question ->
            val blnChangedOrIsNotPredefined = if (isPreDefined) checkIfQuestionChanged(question)
            else true
            if (!question.type.equals("header", true) &&
                blnChangedOrIsNotPredefined
            ) {
                question.deficiency?.let { deficiency ->
                    if (deficiency > 0) {
                        val firstAnswer = question.faAnswers.firstOrNull()
                        // Because && binds tighter than ||, yes_no enters here with any positive
                        // code, while yes_no_not needs code 1 or 2. Code 1 flags an answer of "1",
                        // and code 2 flags an answer of "0".
                        if (question.type == "yes_no" ||
                            question.type == "yes_no_not" && (deficiency == 1 || deficiency == 2)
                        ) {
                            firstAnswer?.let {
                                (it.answer == "1" && deficiency == 1) ||
                                        (it.answer == "0" && deficiency == 2)
                            } ?: false
                        } else if (question.type == "textbox" ||
                            question.type == "qrcode" ||
                            question.type == "geocoordinates" && deficiency == 1
                        ) {
                            // textbox and qrcode with any code, and geocoordinates with code 1,
                            // are deficient whenever the first answer has non-empty text.
                            firstAnswer?.answer?.let {
                                it != ""
                            } ?: false
                        } else if (question.type == "number" && deficiency == 1) {
                            firstAnswer?.let {
                                it.answer?.let { answer ->
                                    val source = answer.toFloatOrNull()
                                    source?.let {
                                        // Missing bounds default to 0f, and values equal to a
                                        // bound pass. For example, valueMin null, valueMax 10 and
                                        // answer "12" give 12 > 10, a deficiency. An unparsable
                                        // answer gives false.
                                        val numberMin = question.valueMin ?: 0f
                                        val numberMax = question.valueMax ?: 0f
                                        source > numberMax || source < numberMin
                                    } ?: false
                                } ?: false
                            } ?: false
                        } else if (question.type == "singlechoice" ||
                            question.type == "basicdropdown"
                        ) {
                            // The answer at index 0 is skipped, and the answer at index i maps to
                            // bit i-1. So code 5 (bits 0 and 2) flags selection of the answers at
                            // index 1 or 3.
                            var i = 0
                            var isDeficiency = false
                            for (answer in question.faAnswers) {
                                if (i > 0) {
                                    val deficiencyCode = 1.shl(i - 1)
                                    if (answer.answer == "1" && deficiency.and(deficiencyCode) > 0) {
                                        isDeficiency = true
                                        break
                                    }
                                }
                                i++
                            }
                            isDeficiency
                        } else if (question.type == "multiplechoice") {
                            var i = 0
                            var isDeficiency = false
                            // Low bits flag options deficient when selected, bits from 10 up when not selected
                            for (answer in question.faAnswers) {
                                if (i > 0) {
                                    val deficiencyCode = 1.shl(i - 1)
                                    // For i = 1 the two codes are 1 and 1024, so a code of 1024
                                    // makes leaving the answer at index 1 unselected a deficiency.
                                    val deficiencyNotCode = 1.shl(i + 9)
                                    if (answer.answer == "1" && deficiency.and(deficiencyCode) > 0 ||
                                        answer.answer == "0" && deficiency.and(deficiencyNotCode) > 0
                                    ) {
                                        isDeficiency = true
                                        break
                                    }
                                }
                                i++
                            }
                            isDeficiency
                        } else false
                    } else false
                } ?: false
            } else false
        } ?: false
    }

    /**
     * For choice types, any answer that differs from its preDefinedAnswer counts as a change. For
     * other types only the first answer is compared, and a question with no answers counts as
     * unchanged.
     */
    private fun checkIfQuestionChanged(question: FAQuestion): Boolean {
        if (question.type.equals("multiplechoice", true) ||
            question.type.equals("singlechoice", true) ||
            question.type.equals("dropdown", true) ||
            question.type.equals("basicdropdown", true)
        ) {
            for (answer in question.faAnswers) {
                if (answer.preDefinedAnswer != answer.answer) return true
            }
            return false
        } else {
            return question.faAnswers.firstOrNull()?.let { answer ->
                answer.preDefinedAnswer != answer.answer
            } ?: false
        }
    }
}
