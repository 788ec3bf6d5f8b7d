/*
 * UI-thread step run at the start of DeleteAssignmentTask. It shows the loading screen with the
 * shared loading label and passes configurationModules.colors.c2 as the color.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string

class ShowDeleteLoading(val task: DeleteAssignmentTask): (DashboardActivity) -> Unit {

    override fun invoke(activity: DashboardActivity) {
        task.activity.showLoadingScreen(
            message = task.activity.string(
                R.string.login_label_loading
            ),
            color = configurationModules.colors.c2)
    }
}
