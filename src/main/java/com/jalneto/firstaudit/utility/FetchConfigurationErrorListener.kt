/*
 * Handles a failed configuration fetch by sorting the error into cases. A server link that is not
 * a web URL, or an error with no network response, fails at once. A 401 reply goes through
 * WebService.handleInvalidToken and a 403 through WebService.handleAccessDenied, each given an
 * AlertDialogUtility for this context, before fetchFailed is called. Any other status fails
 * directly.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import android.util.Patterns
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalneto.firstaudit.helper.AlertDialogUtility
import java.net.HttpURLConnection
import java.util.Calendar

class FetchConfigurationErrorListener(
    private val serverLink: String,
    private val callBack: WebService.ConfigurationCallBack, private val context: Context
) :
    Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Log.d(
            "webservice",
            Calendar.getInstance().time.toString() + " fetchConfiguration, " + error
        )


        // A link that is not a web URL skips the status checks, so no dialog is shown.
        if (!Patterns.WEB_URL.matcher(serverLink).matches())
            callBack.fetchFailed(error)
        else {
            // Without a network response there is no status code to inspect

            try {
                // Reading statusCode here only probes for a null networkResponse, such as when no
                // reply arrived; the NullPointerException then triggers an immediate fetchFailed
                // and return.
                error.networkResponse.statusCode
            } catch (ex: NullPointerException) {
                callBack.fetchFailed(error)
                return
            }

            val statusCode = error.networkResponse.statusCode
            // fetchFailed is deferred to handelFinish, so the caller hears of the failure only
            // after the invalid-token handling is done.
            if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) { //401
                val alertDialogUtility = AlertDialogUtility(context)
                WebService.handleInvalidToken(alertDialogUtility, object : WebService.HandelErrorCallBack {
                    override fun handelFinish() {
                        callBack.fetchFailed(error)
                    }
                })
            } else if (HttpURLConnection.HTTP_FORBIDDEN == statusCode) { //403
                val alertDialogUtility = AlertDialogUtility(context)
                WebService.handleAccessDenied(alertDialogUtility, object : WebService.HandelErrorCallBack{
                    override fun handelFinish() {
                        callBack.fetchFailed(error)
                    }
                })
            } else {
                // Other statuses, for example 500, skip any dialog and report the error directly.
                callBack.fetchFailed(error)
            }
        }
    }

}
