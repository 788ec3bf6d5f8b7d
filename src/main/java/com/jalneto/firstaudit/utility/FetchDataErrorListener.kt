/*
 * Handles a failed Volley data fetch by first checking whether the configured server link is a
 * well-formed web URL. A malformed link is logged to logcat and the debug file and reported as a
 * URL problem. Otherwise the shared WebService error handling runs, and fetchFailed is reported
 * once that handling finishes.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import android.util.Patterns
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

internal class FetchDataErrorListener(private val serverLink:String, private val callBack: WebService.DataCallBack, private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {
        // The check is on serverLink, not on the failed request, so a bad link skips exception
        // handling and its dialogs entirely.
        if (!Patterns.WEB_URL.matcher(serverLink).matches()) {
            Log.d("webservice",  Calendar.getInstance().time.toString() + " fetchData: fetchFailedURLProblem")
            debugFile.appendText("******************* " + Calendar.getInstance().time.toString() + " fetchData: fetchFailedURLProblem *******************\n")
            this.callBack.fetchFailedURLProblem()
        } else {
            WebService.exceptionHandling(context, volleyError, object : WebService.HandelErrorCallBack {
                override fun handelFinish() {
                    callBack.fetchFailed(volleyError)
                }
            })
        }
    }
}
