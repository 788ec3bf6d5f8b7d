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
import org.jetbrains.anko.uiThread
import kotlin.system.measureTimeMillis

class RetrieveUserProfileSuccessLambda(private val activity: LoginActivity, private val accessToken: String, private val dataString: String) : (Boolean, JSONMapper?, String) -> Unit {
    override fun invoke(validJsonData: Boolean, jsonMapper: JSONMapper?, error: String) {
        debugFile.appendText("******************* Mapping JsonData *******************\n")
        if (validJsonData) {
            debugFile.appendText("validJsonData: $validJsonData\n")
            activity.jsonFile = jsonMapper

            // keep values of user in preferences
            sharedPrefs.putValue(sharedPrefs.keyUserName, activity.jsonFile!!.user.username)
            sharedPrefs.putValue(sharedPrefs.keyUserPassword, activity.findViewById<EditText>(R.id.editTxtPassword).text.toString())

            val configNum = sharedPrefs.getValue(sharedPrefs.keyConfigurationNumber, -1) as Int
            val altConfigNum = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyAppConfiguration, "") as String
            debugFile.appendText("configNum: $configNum altConfigNum:${activity.jsonFile!!.configuration_number}\n")
            if (configNum != -1 && configNum == activity.jsonFile!!.configuration_number && altConfigNum != "") {
                // stored configuration is still current
                activity.doAsync {
                    measureTimeMillis {
                        activity.runOnUiThread {
                            loadingScreenChangStatus(activity, string(activity, R.string.loadingModulesMessage))
                        }
                    }

                    val elapsed = measureTimeMillis {
                        if (activity.jsonFile == null)
                            return@measureTimeMillis

                        if (!activity.activityVisible) {

                            activity.updateDB()

                        } else {
                            // fetch config

                            var configUrl = ""
                            if (activity.newApi)
                                configUrl = activity.prefsDefault !!.getString(activity.resources.getString(R.string.connection), "") !! + "/web/appconnect/configuration/"
                            else
                                configUrl = activity.prefsDefault!!.getString(activity.resources.getString(R.string.connection), "") !! + "/web/appconnect/configuration/"
                            debugFile.appendText("******************* fetchConfiguration *******************\n")
                            WebService.fetchConfiguration(activity, configUrl, accessToken, callback = { isSuccess, version, message ->

                                activity.runOnUiThread {

                                    if (isSuccess) {
                                        debugFile.appendText("fetchConfiguration isSuccess == true\n")
                                        // update config number
                                        sharedPrefs.putValue(sharedPrefs.keyConfigurationNumber, version)
                                    }

                                    if (activity.intent.extras != null && activity.intent.getBooleanExtra("notification", false) && activity.activityVisible) {
                                        activity.updateDB()
                                    } else {
                                        if (activity.newApi) {
                                            WebService.loadFaAppConnect(
                                                accessToken, activity,
                                                success = { jsonFile: JSONMapper?, dataString: String ->
                                                    debugFile.appendText("$dataString\n")
                                                    debugFile.appendText("******************* Mapping JsonData *******************\n")
                                                    activity.saveRetrievedData(jsonFile, dataString, activity.activityVisible)
                                                    hideLoadingScreen(activity)

                                                    launchNewApp(activity)

                                                },
                                                error =  { msg ->
                                                    App.sharedPrefs?.putValue("", "showMessage_yes_no_dialog")
                                                    if (msg !== null) {
                                                        if (activity.activityVisible && !activity.isFinishing)
                                                            showMessage_ok(msg, activity)
                                                    }else
                                                        showMessage_ok(string(activity, R.string.no_connection_consistent_data), activity)
                                                    hideLoadingScreen(activity)
                                                    activity.buttonLogon.isEnabled = true
                                                }
                                            )
                                        } else {

                                            WebService.faAppConnect(
                                                accessToken, activity,
                                                success = { jsonFile: JSONMapper?, dataString: String ->
                                                    debugFile.appendText("$dataString\n")
                                                    debugFile.appendText("******************* Mapping JsonData *******************\n")
                                                    activity.saveRetrievedData(jsonFile, dataString, activity.activityVisible)
                                                    hideLoadingScreen(activity)

                                                    launchNewApp(activity)

                                                },
                                                error = { msg ->
                                                    App.sharedPrefs?.putValue("", "showMessage_yes_no_dialog")
                                                    if (msg !== null) {
                                                        if (activity.activityVisible && !activity.isFinishing)
                                                            showMessage_ok(msg, activity)
                                                    }else
                                                        showMessage_ok(string(activity, R.string.no_connection_consistent_data), activity)

                                                    hideLoadingScreen(activity)
                                                    activity.buttonLogon.isEnabled = true
                                                }
                                            )
                                        }
                                    }
                                }
                            })

                            activity.runOnUiThread {
                                loadingScreenChangStatus(activity, string(activity, R.string.downloadNewConfigMessage))
                            }


                        }
                    }

                    uiThread {

                        activity.buttonLogon.isEnabled = true
                    }

                    if (elapsed > 1) {
                        activity.runOnUiThread {
                            if (!activity.activityVisible) {
                                return@runOnUiThread
                            } else {
                                activity.buttonLogon.isEnabled = true
                            }
                        }
                    }
                }


            } else { // not notification / Config changed

                sharedPrefs.putValue(sharedPrefs.keyConfigurationNumber, activity.jsonFile!!.configuration_number)

                var configUrl = ""
                if(activity.newApi)
                    configUrl = activity.prefsDefault !!.getString(activity.resources.getString(R.string.connection), "") !! + "/web/v2/appconnect/configuration/"
                else
                    configUrl = activity.prefsDefault !!.getString(activity.resources.getString(R.string.connection), "") !! + "/web/appconnect/configuration/"
                debugFile.appendText("******************* fetchConfiguration *******************\n")
                WebService.fetchConfiguration(activity, configUrl, accessToken, callback = { isSuccess, version, message ->
                    activity.runOnUiThread {

                        if (dataString != "") {
                            activity.buttonLogon.isEnabled = true
                            launchNewApp(activity)
                        } else {
                            if (activity.newApi) {
                                WebService.loadFaAppConnect(
                                    accessToken, activity,
                                    success = { jsonFile: JSONMapper?, dataString: String ->
                                        debugFile.appendText("$dataString\n")
                                        debugFile.appendText("******************* Mapping JsonData *******************\n")
                                        activity.saveRetrievedData(jsonFile, dataString, activity.activityVisible)
                                        hideLoadingScreen(activity)

                                        launchNewApp(activity)

                                    },
                                    error =  { msg ->
                                        App.sharedPrefs?.putValue("", "showMessage_yes_no_dialog")
                                        if (msg !== null) {
                                            if (activity.activityVisible && !activity.isFinishing)
                                                showMessage_ok(msg, activity)
                                        }else
                                            showMessage_ok(string(activity, R.string.no_connection_consistent_data), activity)
                                        activity.buttonLogon.isEnabled = true
                                        hideLoadingScreen(activity)
                                    }
                                )
                            } else {
                                WebService.faAppConnect(
                                accessToken, activity,
                                success = { jsonFile: JSONMapper?, dataString: String ->
                                    debugFile.appendText("$dataString\n")
                                    debugFile.appendText("******************* Mapping JsonData *******************\n")
                                    activity.saveRetrievedData(jsonFile, dataString, activity.activityVisible)

                                    hideLoadingScreen(activity)

                                    activity.buttonLogon.isEnabled = true

                                    launchNewApp(activity)
                                    },
                                    error =  { msg ->
                                        App.sharedPrefs?.putValue("", "showMessage_yes_no_dialog")
                                        if (msg !== null) {
                                            if (activity.activityVisible && !activity.isFinishing)
                                                showMessage_ok(msg, activity)
                                        }else
                                            showMessage_ok(string(activity, R.string.no_connection_consistent_data), activity)
                                        activity.buttonLogon.isEnabled = true
                                        hideLoadingScreen(activity)
                                    }
                                )
                            }
                        }
                    }
                })

                loadingScreenChangStatus(activity, string(activity, R.string.downloadNewConfigMessage))
            }
        }else {
            debugFile.appendText("not valid validJsonData: $validJsonData\n, error: $error")
            hideLoadingScreen(activity)

            activity.notifyUser()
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
