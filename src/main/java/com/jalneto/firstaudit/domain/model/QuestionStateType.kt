/*
 * Marks whether a question was left unchanged, edited, added or removed.
 */
package com.jalneto.firstaudit.domain.model

enum class QuestionStateType {
    NoChange, Changed, Inserted, Deleted
}
