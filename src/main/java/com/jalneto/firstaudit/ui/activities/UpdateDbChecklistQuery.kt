/*
 * Narrows a Realm FAChecklist query to records sharing the wrapped checklist's checklistID, for
 * use wherever a query-filter function is expected.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAChecklist
import io.realm.RealmQuery

class UpdateDbChecklistQuery(private val checklist: FAChecklist) : (RealmQuery<FAChecklist>) -> Unit {
    override fun invoke(query: RealmQuery<FAChecklist>) {
        query.equalTo("checklistID", checklist.checklistID)
    }
}
