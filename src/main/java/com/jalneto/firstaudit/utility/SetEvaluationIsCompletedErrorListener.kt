/*
 * Handles a failed evaluation-completion call. The error is logged and given to
 * WebService.exceptionHandling. uploadCompleteFailed reaches the caller only when that handling
 * signals handelFinish, and unlike the checklist listener no id is passed back.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

import java.util.Calendar

class SetEvaluationIsCompletedErrorListener(val context: Context, val callBack: WebService.UploadingIsCompleted) : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError?) {
        Log.d("webservice", "${Calendar.getInstance().time},setEvaluationIsCompleted Error: $volleyError")
        WebService.exceptionHandling(context, volleyError!!, object : WebService.HandelErrorCallBack{
            override fun handelFinish() { callBack.uploadCompleteFailed(volleyError)
            }
        })
    }
}
