/*
 * Reports a failed force-checkout request. The error is logged and passed through
 * WebService.exceptionHandling, and once that handling finishes, fetchFailedForced receives the
 * error's string form, because that callback takes a String rather than a VolleyError.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import java.util.Calendar

internal class ForceCheckoutStationErrorListener(private val context: Context, private val callBack: WebService.ForceCheckoutStationCallBack) : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {
        Log.d("webservice",  Calendar.getInstance().time.toString() + " forceCheckoutStation, error: " + volleyError)
        WebService.exceptionHandling(context, volleyError, object : WebService.HandelErrorCallBack {
            override fun handelFinish() {
                callBack.fetchFailedForced("" + volleyError)
            }

        })
    }
}
