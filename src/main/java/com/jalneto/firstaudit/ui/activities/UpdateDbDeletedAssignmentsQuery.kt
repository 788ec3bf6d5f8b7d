/*
 * A stateless singleton filter that narrows a Realm FAAssignment query to records whose isDeleted
 * field is true.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import io.realm.RealmQuery

object UpdateDbDeletedAssignmentsQuery : (RealmQuery<FAAssignment>) -> Unit {
    override fun invoke(query: RealmQuery<FAAssignment>) {
        query.equalTo("isDeleted", true)
    }
}
