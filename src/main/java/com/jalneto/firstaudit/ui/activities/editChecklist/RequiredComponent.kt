/*
 * Holds a required checklist component as an id with its description.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

data class RequiredComponent(
val id:String,
val description:String) {
}
