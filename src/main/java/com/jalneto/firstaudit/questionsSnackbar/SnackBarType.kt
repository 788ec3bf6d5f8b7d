/*
 * Selects which picker QuestionSnackBar shows and what its confirm button reports.
 */
package com.jalneto.firstaudit.questionsSnackbar

enum class SnackBarType {
    DATE, DATE_TIME, TEXT
}
