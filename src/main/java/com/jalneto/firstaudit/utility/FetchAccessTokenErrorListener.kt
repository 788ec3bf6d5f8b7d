/*
 * Handles a failed access-token request. It first clears the stored auth token, then takes one of
 * two failure paths. A server link that does not look like a web URL reports fetchFailedURLProblem
 * at once; otherwise the error goes through WebService.exceptionHandling before fetchFailed
 * receives it.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import android.util.Patterns
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.sharedPrefs
import java.util.Calendar

class FetchAccessTokenErrorListener(
    private val serverLink: String,
    private val callBack: WebService.AccessTokenCallBack, private val context: Context
) :
    Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Log.d("webservice", Calendar.getInstance().time.toString() + ",fetchAccessToken Error: " + error)

        // Cleared on every failure, so no earlier token stays stored after a failed token request.
        sharedPrefs.putValue(sharedPrefs.keyAuthToken, "")

        // Patterns.WEB_URL must match the whole link; a link such as "not a url" takes this branch
        // and never reaches the shared error handling.
        if (!Patterns.WEB_URL.matcher(serverLink).matches()) {
            Log.d(
                "webservice",
                Calendar.getInstance().time.toString() + ",fetchAccessToken fetchFailedURLProblem"
            )
            debugFile.appendText("******************* ${Calendar.getInstance().time} fetchAccessToken: fetchFailedURLProblem *******************\n")
            callBack.fetchFailedURLProblem()
        } else {

            // The callback gets the VolleyError object itself, and only after handelFinish is
            // called.
            WebService.exceptionHandling(context, error, object : WebService.HandelErrorCallBack {
                override fun handelFinish() {
                    callBack.fetchFailed(error)
                }
            })

        }
    }
}
