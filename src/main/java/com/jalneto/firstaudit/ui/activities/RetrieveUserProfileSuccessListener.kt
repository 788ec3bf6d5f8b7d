/*
 * Handles the result of mapping the user-profile JSON after login. On valid data it keeps the
 * mapper on the activity and saves the username and the typed password in preferences. It then
 * either runs RetrieveUserProfileAsync in the background or downloads the configuration with the
 * access token, passing itself to that task or callback. On invalid data it hides the loading
 * screen, notifies the user and offers to send the debug file. Each stage appends a line to the
 * debug file.
 */
package com.jalneto.firstaudit.ui.activities

import android.widget.EditText
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.utility.WebService
import org.jetbrains.anko.doAsync

class RetrieveUserProfileSuccessListener(private val activity: LoginActivity, private val accessToken: String, val dataString: String) : (Boolean, JSONMapper?, String) -> Unit {
    val loginActivity get() = activity
    override fun invoke(validJsonData: Boolean, jsonMapper: JSONMapper?, error: String) {
        debugFile.appendText("******************* Mapping JsonData *******************\n")
        if (validJsonData) {
            debugFile.appendText("validJsonData: $validJsonData\n")
            activity.jsonFile = jsonMapper!!

            // keep values of user in preferences
            sharedPrefs.putValue(sharedPrefs.keyUserName, activity.jsonFile.user.username)
            sharedPrefs.putValue(sharedPrefs.keyUserPassword, activity.findViewById<EditText>(R.id.editTxtPassword).text.toString())

            val configNum = sharedPrefs.getValue(sharedPrefs.keyConfigurationNumber, -1) as Int
            val altConfigNum = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyAppConfiguration, "") as String
            debugFile.appendText("configNum: $configNum altConfigNum:${activity.jsonFile.configuration_number}\n")
            // The stored setup is reused only if three things hold: a number was saved (-1 means
            // none), it equals the profile's configuration_number, and a configuration string is
            // saved. For example, stored 5 and profile 5 reuse it, while stored 5 and profile 6
            // refetch.
            if (configNum != -1 && configNum == activity.jsonFile.configuration_number && altConfigNum != "") {
                // stored configuration is still current
                activity.doAsync(task = RetrieveUserProfileAsync(this))
            } else { // not notification / Config changed

                sharedPrefs.putValue(sharedPrefs.keyConfigurationNumber, activity.jsonFile.configuration_number)

                var configUrl = ""
                if(activity.newApi)
                    // newApi selects the v2 route, and the saved connection base (empty if unset)
                    // is prefixed to the path.
                    configUrl = activity.prefsDefault.getString(activity.resources.getString(R.string.connection), "") !! + "/web/v2/appconnect/configuration/"
                else
                    configUrl = activity.prefsDefault.getString(activity.resources.getString(R.string.connection), "") !! + "/web/appconnect/configuration/"
                debugFile.appendText("******************* fetchConfiguration *******************\n")
                WebService.fetchConfiguration(activity, configUrl, accessToken, RetrieveUserProfileConfigurationCallback(this))

                activity.loadingScreenChangStatus(activity.string(R.string.downloadNewConfigMessage))
            }
        }else {
            debugFile.appendText("not valid validJsonData: $validJsonData\n, error: $error")
            activity.hideLoadingScreen()

            activity.notifyUser()
            // The error text is formatted into the message, and only a confirming tap sends the
            // debug file.
            AlertDialogUtility(activity).alertConfirmMessage(R.string.login_alertTitle_connectionFailed, message = activity.getString(R.string.connectionErrorSendEmailMessage, error), callBack = object : AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if (confirm) {
                        DebugHelper.sendDebugFile(activity)
                    }

                }
            })

        }
    }
}
