/*
 * Background task for the notification path: updateDB runs on the worker thread, then the UI
 * thread opens DashboardActivity with notification set to true and stationPosition as POSITION.
 */
package com.jalneto.firstaudit.ui.activities

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.startActivity

class StartNotificationIntentAsync(private val activity: LoginActivity) : (AnkoAsyncContext<LoginActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<LoginActivity>) {
        activity.updateDB()
        asyncContext.activityUiThread {
            activity.startActivity<DashboardActivity>("notification" to true, "POSITION" to activity.stationPosition !!)

        }
    }
}
