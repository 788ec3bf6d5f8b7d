/*
 * Enumerates question kinds; the only value declared is QUESTION.
 */
package com.jalneto.firstaudit.domain.model

enum class QuestionType {
    QUESTION
}
