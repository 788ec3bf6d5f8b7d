/*
 * Orders FAAssignment elements newest first by createdAt; any other element type fails the cast.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import java.util.Comparator

class CreatedAtDescending<T> : Comparator<T> {

    override fun compare(actual: T, expected: T): Int =
        compareValues((expected as FAAssignment).createdAt, (actual as FAAssignment).createdAt)
}
