/*
 * Passes the raw access-token response body to the callback, then logs the success and appends a
 * success line to the debug file.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

class FetchAccessTokenListener(private val callBack: WebService.AccessTokenCallBack) :
    Response.Listener<String> {

    override fun onResponse(response: String) {
        // The callback runs before logging, so if fetchSuccess throws, the success line is never
        // written.
        callBack.fetchSuccess(response)
        Log.d("webservice", Calendar.getInstance().time.toString() + ", fetchAccessToken")
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchAccessToken: fetchSuccess *******************\n")
    }
}
