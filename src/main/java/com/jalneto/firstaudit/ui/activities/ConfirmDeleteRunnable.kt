/*
 * Marks every assignment that matches the dashboard's user and status filter as deleted and saves
 * them in one Realm transaction. It then hides the loader, resets the filter to "all" and rebuilds
 * the list.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.transaction
import io.realm.Realm

class ConfirmDeleteRunnable(val activity: DashboardActivity): Runnable {
    override fun run() {
        val deletedFAAssignments = FAAssignment().query(DeleteAssignmentsQuery(this))
        deletedFAAssignments.forEach { it.isDeleted = true }
        // Skipping the empty case matters because SaveAllTransaction reads the first element.
        if (deletedFAAssignments.isNotEmpty()) {
            // Use the realm configured for FAAssignment, falling back to the default instance
            val realm = RealmConfigStore.fetchConfiguration(FAAssignment::class.java)?.realm()
                ?: Realm.getDefaultInstance()
            realm.transaction(SaveAllTransaction(deletedFAAssignments))
        }

        activity.hideLoadingScreen()
        // The filter is reset only after the query ran, since DeleteAssignmentsQuery reads status.
        activity.status = "all"
        activity.reInitialRecycleView()
    }
}
