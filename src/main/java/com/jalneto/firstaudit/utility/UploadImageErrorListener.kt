/*
 * Reports a failed image upload without going through WebService.exceptionHandling. The error is
 * logged, written to the debug file through WebService, and handed to uploadFailed as text
 * together with the image id.
 */
package com.jalneto.firstaudit.utility

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

import java.util.Calendar

class UploadImageErrorListener(val callBack: WebService.UploadImageCallBack, val id: String) : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError?) {
        Log.d("webservice", "${Calendar.getInstance().time} uploadImage, volleyError: $volleyError")
        WebService.writeVolleyErrorToDebugFile(volleyError!!)
        callBack.uploadFailed(volleyError.toString(), id)
    }
}
