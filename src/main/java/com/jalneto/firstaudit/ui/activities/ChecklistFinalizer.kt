/*
 * Turns three lists of unmet required components (descriptions, images, revisors) into one
 * sectioned, numbered message. It then hands that message to the supplied callback, together with
 * a flag that is true when any list has entries. A section's header is written only for a
 * non-empty list, and numbering restarts at 1 in each section.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent

internal typealias ChecklistFinalized = (description: String, finalize: Boolean) -> Unit

/**
 * Implementing the three-list function type lets an instance be passed directly wherever such a
 * lambda is expected.
 */
internal class ChecklistFinalizer(private val changeQuestionComponents: ChecklistFinalized) : (List<RequiredComponent>, List<RequiredComponent>,
        List<RequiredComponent>) -> Unit {

    override fun invoke(requiredDescriptionComponents: List<RequiredComponent>, requiredImageComponents: List<RequiredComponent>, requiredRevisorComponents: List<RequiredComponent>) {
        // For example, description items "A" and image items "B" and "C" give the question header,
        // "1. A", the image header, "1. B" and "2. C".
        var errorString: String = ""
        for ((index, requiredComponent) in requiredDescriptionComponents.withIndex()) {
            if (index == 0) {
                errorString += "\n${App.instance?.string(R.string.requiredQuestionText)}\n"
            }
            errorString += "${index + 1}. ${requiredComponent.description} \n"
        }

        for ((index, requiredComponent) in requiredImageComponents.withIndex()) {
            if (index == 0) {
                errorString += "\n${App.instance?.string(R.string.requiredImageText)}\n"
            }
            errorString += "${index + 1}. ${requiredComponent.description} \n"
        }

        for ((index, requiredComponent) in requiredRevisorComponents.withIndex()) {
            if (index == 0) {
                errorString += "\n${App.instance?.string(R.string.requiredRevisorText)}\n"
            }
            errorString += "${index + 1}. ${requiredComponent.description} \n"
        }

        // When all three lists are empty, the callback receives an empty string and false.
        changeQuestionComponents(errorString, requiredDescriptionComponents.isNotEmpty() || requiredImageComponents.isNotEmpty() || requiredRevisorComponents.isNotEmpty())
    }
}
