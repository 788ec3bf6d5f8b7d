/*
 * Narrows a Realm query over FAAssignment objects to the record whose id equals assignmentId, and
 * holds the question, revisor flag, index, revisor date and view-state list given with it.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import io.realm.RealmQuery
import java.util.Date

internal class RevisorChangeAssignmentQuery(private val faQuestion: FAQuestion,
                                                                  private val isRevisorName: Boolean,
                                                                  private val assignmentId: String,
                                                                  private val index: Int,
                                                                  private val revisorDate: Date,
                                                                  private val isRequiredQuestions: Boolean,
                                                                  private val mvChangeStateViewType: List<Boolean?>)
    : (RealmQuery<FAAssignment>) -> Unit {

    /**
     * The filter is an exact equalTo on the string id, so an assignmentId that matches no stored
     * assignment leaves the query with no results.
     */
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo(FAAssignment::id.name, assignmentId)
    }
}
