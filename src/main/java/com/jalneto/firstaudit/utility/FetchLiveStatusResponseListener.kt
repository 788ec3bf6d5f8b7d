/*
 * On a successful live-status response, logs the success to logcat and appends a line to the debug
 * file, then passes the raw response string, unparsed, to fetchStatusSuccess.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

internal class FetchLiveStatusResponseListener(private val callBack: WebService.FetchLiveStatusCallBack) : Response.Listener<String> {

    override fun onResponse(dataString: String) {
        Log.d("webservice",  Calendar.getInstance().time.toString() + " fetchData: fetch Success")
        debugFile.appendText("******************* " + Calendar.getInstance().time.toString() + " fetchLiveStatus: fetch Success *******************\n")
        this.callBack.fetchStatusSuccess(dataString)
    }
}
