package com.jalneto.firstaudit.helper

/**
 * state: -1 cannot be selected, 0 not selected, 1 selected.
 */
class SelectedAssignment {
    var id: String = ""
    var state: Int = 0
}

/**
 * The dashboard's selection; entry i belongs to the row at adapter position i.
 */
object SelectedAssignmentsManager {
    val selectedAssignments: MutableList<SelectedAssignment> = ArrayList()
}
