/*
 * Finishes a login once the configuration has been fetched, as the body of an Anko async block.
 * Off the UI thread it may map statuses from the shared jsonData and refreshes the database
 * through updateDB. Then, on the activity's UI thread, it loads the app configuration, saves the
 * user, hides the loading screen, sets the notification and opens DashboardActivity.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.dpModel.StatusDatabaseHelper
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.notification.NotificationUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.startActivity

internal class FetchConfigurationSuccessAsync(private val loginActivity: LoginActivity) : (AnkoAsyncContext<LoginActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<LoginActivity>) {

        debugFile.appendText("enableTourDataCheckout:${configurationModules.enabledModules.enableTourDataCheckout}\n")
        // The flag is logged first, so the debug file shows whether status mapping ran for this
        // login.
        if (configurationModules.enabledModules.enableTourDataCheckout) {
            StatusDatabaseHelper.mapStatusFromJson(jsonData)
        }
        loginActivity.updateDB()
        asyncContext.activityUiThread {
            loginActivity.apply {
                getAppConfiguration()
                saveUserInDatabase(jsonFile.user.username)
                hideLoadingScreen()
                // App.instance!! throws if the application instance is unset.
                NotificationUtils().setNotification(App.instance!!)
                startActivity<DashboardActivity>()
            }
        }
    }
}
