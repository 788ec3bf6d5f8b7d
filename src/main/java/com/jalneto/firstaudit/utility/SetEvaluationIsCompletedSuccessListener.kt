/*
 * Passes the completion response to uploadCompleteSuccess first, then writes it to the log and
 * appends it, framed by asterisk lines, to the shared debug file.
 */
package com.jalneto.firstaudit.utility

import android.util.Log

import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile

import java.util.Calendar

class SetEvaluationIsCompletedSuccessListener(val callBack: WebService.UploadingIsCompleted) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        callBack.uploadCompleteSuccess(response!!)
        Log.d("webservice", "${Calendar.getInstance().time}, setEvaluationIsCompleted Response: $response")
        debugFile.appendText("******************* ${Calendar.getInstance().time} setEvaluationIsCompleted Response: $response*******************\n")
    }
}
