/*
 * Carries one edit to a question's component, with a componentIndex defaulting to -1.
 */
package com.jalneto.firstaudit.dpModel

data class ChangeComponent(
    val questionId: String,
    val componentId: String,
    val componentIndex: Int = -1,
    val change: String,
    var globalSignature: String? = "",
)
