/*
 * Turns a Volley error on the live-status fetch into a callback. After logging, it hands the error
 * to WebService.exceptionHandling, and it reports fetchStatusFailed only when that handling calls
 * handelFinish.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import java.util.Calendar

internal class FetchLiveStatusErrorListener(private val context: Context, private val callBack: WebService.FetchLiveStatusCallBack) : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {
        Log.d("webservice",  Calendar.getInstance().time.toString() + " fetchData, error: " + volleyError)
        WebService.exceptionHandling(context, volleyError, object : WebService.HandelErrorCallBack {
            override fun handelFinish() {
                callBack.fetchStatusFailed(volleyError)
            }

        })
    }
}
