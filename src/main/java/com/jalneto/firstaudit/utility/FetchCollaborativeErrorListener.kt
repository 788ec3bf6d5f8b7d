/*
 * Handles a failed collaborative-stations fetch: logs the VolleyError, runs
 * WebService.exceptionHandling, and passes the error to onFailed once that handling calls
 * handelFinish.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import java.util.Calendar

class FetchCollaborativeErrorListener(
    private val context: Context,
    private val callBack: WebService.CollaborativeCallback
) :
    Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Log.d(
            "webservice",
            Calendar.getInstance().time.toString() + " fetchCollaborativeStations, error: " + error
        )

        // Unlike the checkout-station error listener, this one hands the callback the VolleyError
        // object instead of its text.
        WebService.exceptionHandling(context, error, object : WebService.HandelErrorCallBack {
            override fun handelFinish() {
                callBack.onFailed(error)
            }
        })

    }
}
