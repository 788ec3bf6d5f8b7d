/*
 * Finishes a login once the user profile has been retrieved, as the body of an Anko async block
 * that gets the activity through the handler's loginActivity. Off the UI thread it maps statuses
 * from jsonData only when tour-data checkout is enabled, and it refreshes the database. On the UI
 * thread it logs the raw response, saves the user from jsonFile, hides the loading screen, sets
 * the notification and opens DashboardActivity.
 */
package com.jalneto.firstaudit.ui.activities

import android.util.Log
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

internal class RetrieveUserProfileAsync(private val handler: RetrieveUserProfileSuccessListener) : (AnkoAsyncContext<LoginActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<LoginActivity>) {
        debugFile.appendText("enableTourDataCheckout:${configurationModules.enabledModules.enableTourDataCheckout}\n")
        if (configurationModules.enabledModules.enableTourDataCheckout) {
            StatusDatabaseHelper.mapStatusFromJson(jsonData)
        }
        handler.loginActivity.updateDB()

        asyncContext.activityUiThread {
            // do your work on UI thread here

            Log.d("jsonString", handler.dataString)
            // Unlike FetchConfigurationSuccessAsync, this path neither calls getAppConfiguration
            // nor reassigns jsonFile. jsonFile is read as it stands.
            handler.loginActivity.apply {
                saveUserInDatabase(jsonFile.user.username)
                hideLoadingScreen()
                NotificationUtils().setNotification(App.instance!!)
                handler.loginActivity.startActivity<DashboardActivity>()
            }
        }
    }

}
