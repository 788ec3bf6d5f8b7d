/*
 * Handles a failed checkAllowedToCheckoutStation call by logging the error and handing it to
 * WebService.exceptionHandling, which decides what shared handling the error gets.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import java.util.Calendar

class CheckAllowedToCheckoutStationErrorListener(private val context: Context,private val callBack: WebService.CheckAllowedToCheckoutStationCallBack) :
        Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Log.d("webservice", "${Calendar.getInstance().time} checkAllowedToCheckoutStation, error: $error")

        // fetchFailed runs inside handelFinish, so the caller hears of the failure, as plain error
        // text, only after the shared error handling reports it is finished.
        WebService.exceptionHandling(context, error, object : WebService.HandelErrorCallBack {
            override fun handelFinish() {
                callBack.fetchFailed(error.toString())
            }
        })

    }
}
