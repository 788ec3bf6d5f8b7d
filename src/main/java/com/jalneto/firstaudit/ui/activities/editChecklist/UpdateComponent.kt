/*
 * Pairs a start index with a mutable list of rows, empty by default.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

data class UpdateComponent(val startIndex: Int,
                           val updateComponents: MutableList<ViewType<*>> = ArrayList()) {

}
