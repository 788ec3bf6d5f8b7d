/*
 * Handles the login button: it validates the entered credentials and then starts one of two login
 * flows against the backend URL stored in preferences. The v2 flow posts the username and password
 * for an access token, saves the token, may check in parallel whether image upload is allowed, and
 * then fetches the profile with the token. The legacy flow calls fetchData at once, with the
 * credentials in the URL path. Results and failures are passed back to LoginActivity methods such
 * as fetchData, fetchDataFailed and handelConnectionError. The connection preference may be
 * rewritten so that its host matches the chosen API.
 */
package com.jalneto.firstaudit.ui.activities

import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.android.volley.VolleyError
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.sizeInMb
import com.jalneto.firstaudit.extensions.hideKeyboard
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.utility.WebService
import org.json.JSONObject
import java.util.Calendar

class LoginButtonClickListener(private val loginActivity: LoginActivity) : View.OnClickListener {
    override fun onClick(view: View?) {

        // Once the debug log passes 20 per sizeInMb, writeText replaces the whole file with this
        // header. Otherwise the header is appended, which keeps the file from growing without
        // limit.
        if (debugFile.sizeInMb>20)
            debugFile.writeText("******************* ${Calendar.getInstance().convertCalendarToString()} buttonLogin onclick *******************\n")
        else
            debugFile.appendText("******************* ${Calendar.getInstance().convertCalendarToString()} buttonLogin onclick *******************\n")

        // With readAgain false, the XML defaults are applied only if they have never been applied
        // before, so values the user has set are kept.
        PreferenceManager.setDefaultValues(loginActivity, R.xml.preference_settig, false)
        // The cast throws ClassCastException if the stored version code is not an Int.
        loginActivity.versionCode = sharedPrefs.getValue(sharedPrefs.keyVersionCode, 0) as Int

        with(loginActivity) {
            //connect to webservice and veriy user data
            val userName = findViewById<EditText>(R.id.editTxtUserName).text.toString()
            val password = findViewById<EditText>(R.id.editTxtPassword).text.toString()

            if (checkValidation(findViewById<EditText>(R.id.editTxtUserName).text.toString(), findViewById<EditText>(R.id.editTxtPassword).text.toString())) {
                // If a notification is pending for this same username, its intent is opened and no
                // network request is made.
                if (notificationState && notifyUserName == findViewById<EditText>(R.id.editTxtUserName).text.toString()) {
                    startNotificationIntent()
                    return
                }

                if (isConnected()) {
                    debugFile.appendText("******************* buttonLogin is connected *******************\n")
                    var connection = prefsDefault.getString(resources.getString(R.string.connection), "")!!
                    // An invalid URL skips both flows and ends in the alert in the else branch
                    // below.
                    if (URLUtil.isValidUrl(connection)) {
                        hideKeyboard()
                        showLoadingScreen(string(R.string.login_label_loading), null, null, configurationModules.colors.c2)
                        // newApi chooses the token-based v2 endpoints. Otherwise the legacy
                        // endpoint is used.
                        if (newApi) {
                            // The legacy host is swapped for the current one and saved back, so
                            // later reads of the preference get the rewritten URL as well.
                            if (connection.contains("legacy.backend.example")) {
                                connection = connection.replace("legacy.backend.example", "current.backend.example")
                                prefsDefault.edit()
                                    .putString(resources.getString(R.string.connection), connection).apply()
                            }
                            loadingScreenChangStatus(this.string(R.string.newAPI))
                            val dataToSend = HashMap<String, String>()
                            dataToSend["username"] = userName
                            dataToSend["password"] = password

                            debugFile.appendText("******************* fetchAccessToken *******************\n")
                            WebService.fetchAccessToken(
                                this,
                                "$connection/web/v2/appconnect/login?grant_type=password",
                                dataToSend,
                                object : WebService.AccessTokenCallBack {
                                    override fun fetchSuccess(dataString: String) {
                                        if (dataString.isNotEmpty()) {
                                            debugFile.appendText("******************* fetchAccessToken fetchSuccess *******************\n")
                                            val jsonObj = JSONObject(dataString)
                                            // This throws if access_token is absent or is not a
                                            // string. The catch is left to the callback's caller.
                                            val accessToken = jsonObj["access_token"] as String
                                            sharedPrefs.putValue(sharedPrefs.keyAuthToken, accessToken)

                                            val checkUploadImg = sharedPrefs.getValue(sharedPrefs.keyHaveUploadImage, false) as Boolean
                                            // A change of backend URL forces a new upload-image
                                            // check even when an earlier check has been stored.
                                            val isChangeUrl = connection != sharedPrefs.getValue(sharedPrefs.keyBackendUrl, "") as String
                                            if (!checkUploadImg || isChangeUrl) {
                                                // This request is not awaited, so fetchData below
                                                // starts at once. Both preferences are written only
                                                // when the check succeeds, and possibly after the
                                                // profile fetch has begun.
                                                WebService.isUploadImage(
                                                    "$connection/web/v2/appconnect/haveuploadimage",
                                                    accessToken,
                                                    object : WebService.IsUploadImage {
                                                        override fun isUploadImageSuccess(haveUploadImage: Boolean) {
                                                            sharedPrefs.putValue(
                                                                sharedPrefs.keyHaveUploadImage,
                                                                haveUploadImage
                                                            )
                                                            sharedPrefs.putValue(
                                                                sharedPrefs.keyBackendUrl,
                                                                connection
                                                            )
                                                        }
                                                    })
                                            }
                                            fetchData("$connection/web/v2/appconnect/getprofile", accessToken)
                                        } else {
                                            // An empty token response only hides the loading
                                            // screen and shows no alert.
                                            hideLoadingScreen()
                                        }
                                    }

                                    // Network failures and URL problems are passed on to the
                                    // activity's own handlers.
                                    override fun fetchFailed(volleyError: VolleyError) {
                                        fetchDataFailed(volleyError)
                                    }

                                    override fun fetchFailedURLProblem() {
                                        fetchFailedURL()
                                    }
                                })
                        } else {
                            // This mirrors the v2 rewrite in reverse, saving the legacy host so
                            // the stored URL matches the legacy API.
                            if (connection.contains("current.backend.example")) {
                                connection = connection.replace("current.backend.example", "legacy.backend.example")
                                prefsDefault.edit()
                                    .putString(resources.getString(R.string.connection), connection).apply()
                            }
                            // The password is URL-encoded so that characters such as '/' stay
                            // within one path segment. The username is sent as is, and the token
                            // is empty because the legacy flow has none.
                            fetchData("$connection/web/appconnect/$userName/${Uri.encode(password)}", "")
                        }
                    } else {
                        // The user is notified and warned that the backend URL is invalid. Nothing
                        // is fetched.
                        notifyUser()
                        alertDialogHelper.alertMessage(this, resources.getString(R.string.backendUrlNotValid), resources.getString(R.string.login_alertTitle_notice))
                        return
                    }
                } else {
                    debugFile.appendText("******************* buttonLogin not connect *******************\n")
                    // When offline, the connection-error path is taken with true;
                    // HandelConnectionErrorAsync continues such a login from the stored jsonData.
                    handelConnectionError(true)
                }
            }

        }
    }

}
