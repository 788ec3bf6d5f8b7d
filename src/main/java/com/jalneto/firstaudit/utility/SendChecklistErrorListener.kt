/*
 * Turns a failed checklist upload reported by Volley into a failure callback. The error is logged
 * and passed to WebService.exceptionHandling. Only when that handling calls handelFinish does
 * fetchFailed reach the caller, with the same error and checklist id.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

import java.util.Calendar

class SendChecklistErrorListener(val context: Context, val callBack: WebService.SendChecklistCallBack, val id: String) : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError?) {
        Log.d("webservice", "${Calendar.getInstance().time} sendData, Error: $volleyError")
        WebService.exceptionHandling(context, volleyError!!, object : WebService.HandelErrorCallBack{
            override fun handelFinish() { callBack.fetchFailed(volleyError,id)
            }
        })
    }
}
