package com.jalneto.firstaudit.questionsSnackbar

import java.util.Date

/**
 * simple item click callback of the snackBar
 */
interface SnackBarCallback {
    /**
     * index -1 and a null endDate mean no value was given for that field.
     */
    fun confirmOnClick(index: Int = -1, endDate : Date ?= null)
}
