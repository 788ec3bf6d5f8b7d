/*
 * Turns the raw upload response into text and reports it. The body bytes are decoded as UTF-8,
 * logged, and appended to the debug file. Only then are they passed to uploadSuccess with the
 * image id.
 */
package com.jalneto.firstaudit.utility

import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile

import java.util.Calendar

class UploadImageSuccessListener(val callBack: WebService.UploadImageCallBack, val id: String) : Response.Listener<NetworkResponse> {

    override fun onResponse(response: NetworkResponse?) {
        // Only the body bytes are used; the status code and headers of the response are ignored.
        val resultResponse = String(response!!.data)
        Log.d("webservice", "${Calendar.getInstance().time} uploadImage, resultResponse: $resultResponse")
        debugFile.appendText("******************* ${Calendar.getInstance().time} uploadImage, resultResponse: $resultResponse *******************\n")
        callBack.uploadSuccess(resultResponse, id)
    }
}
