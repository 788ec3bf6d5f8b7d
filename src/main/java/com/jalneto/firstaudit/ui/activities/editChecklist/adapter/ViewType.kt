/*
 * Contract that every edit-checklist row model fulfils; rows that don't override sortNumber report
 * -1.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.domain.model.QuestionStateType

interface ViewType<T> {
    fun data(): T
    fun questionID(): String
    fun sortNumber(): Int{
        return -1
    }
    fun layoutId(): Int
    val margin: Int
    var status: QuestionStateType
}
