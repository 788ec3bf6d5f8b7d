/*
 * Wraps a three-list lambda in a named function type, so callers can pass required description,
 * image and revisor components through one object that forwards them.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent

internal class RequiredComponentsCallback(private val required: (requiredDescriptionComponents: List<RequiredComponent>, requiredImageComponents: List<RequiredComponent>, requiredRevisorComponents: List<RequiredComponent>) -> Unit)
    : (List<RequiredComponent>, List<RequiredComponent>, List<RequiredComponent>) -> Unit {
    /**
     * Each list goes to the wrapped lambda unchanged and in the same position; swapping two
     * arguments here would mix up the description, image and revisor sets.
     */
    override fun invoke(requiredDescriptionComponents: List<RequiredComponent>, requiredImageComponents: List<RequiredComponent>, requiredRevisorComponents: List<RequiredComponent>) {
        required(requiredDescriptionComponents, requiredImageComponents, requiredRevisorComponents)
    }
}
