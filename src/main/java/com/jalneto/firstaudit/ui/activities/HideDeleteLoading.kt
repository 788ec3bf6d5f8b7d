/*
 * UI-thread step run after DeleteAssignmentTask's deletion, which closes the loader and rebuilds
 * the dashboard list.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.extensions.hideLoadingScreen

class HideDeleteLoading(val task: DeleteAssignmentTask): (DashboardActivity) -> Unit {

    override fun invoke(activity: DashboardActivity) {
        task.activity.hideLoadingScreen()
        task.activity.reInitialRecycleView()
    }
}
