/*
 * Callbacks for tapping an assignment, showing its check boxes, and deleting it by id.
 */
package com.jalneto.firstaudit.ui.adapters

interface DelegateDeleteItemOnClickListener {
    fun onClickAssignment(assignmentId: String)
    fun showCheckBoxView(showCheckBoxes: Boolean)
    fun assignmentDeleteItemListener(assignmentId: String)
}
