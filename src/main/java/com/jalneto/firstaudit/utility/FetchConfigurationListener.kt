/*
 * Reports a successful configuration fetch: logs it, appends a success line to the debug file, and
 * passes the raw response string unchanged to fetchSuccess.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

class FetchConfigurationListener(private val callBack: WebService.ConfigurationCallBack) :
    Response.Listener<String> {

    override fun onResponse(dataString: String) {
        Log.d(
            "webservice",
            Calendar.getInstance().time.toString() + " fetchConfiguration, fetch Success"
        )
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchConfiguration: fetch Success *******************\n")
        // No parsing happens here; a malformed body reaches the callback as is.
        callBack.fetchSuccess(dataString)
    }
}
