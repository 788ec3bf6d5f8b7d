/*
 * Background task whose only work is a post to the UI thread, where it sets the login loading
 * screen's status text to the update-database message. It touches no database itself.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.string
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

class UpdateDbAsync(private val activity: LoginActivity) : (AnkoAsyncContext<LoginActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<LoginActivity>) {
        asyncContext.activityUiThread {

            activity.loadingScreenChangStatus(activity.string(R.string.updateDatabaseMessage))
        }
    }
}
