/*
 * Completes a login without a fresh server response. It refreshes the database in the background,
 * then on the UI thread takes the shared jsonData as the user data, saves that user, hides the
 * loading screen, sets the notification and opens DashboardActivity.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.notification.NotificationUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.startActivity

internal class HandelConnectionErrorAsync(private val loginActivity: LoginActivity) : (AnkoAsyncContext<LoginActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<LoginActivity>) {
        loginActivity.updateDB()
        asyncContext.activityUiThread {
            loginActivity.apply {
                // jsonFile must be replaced before the next line reads its username, so the stored
                // user is the one in jsonData.
                loginActivity.jsonFile = jsonData
                saveUserInDatabase(jsonFile.user.username)
                hideLoadingScreen()
                NotificationUtils().setNotification(App.instance!!)
                loginActivity.startActivity<DashboardActivity>()
            }
        }
    }

}
