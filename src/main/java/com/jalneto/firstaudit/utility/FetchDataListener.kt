/*
 * Reports a successful data fetch: logs it with a timestamp, appends a success line to the debug
 * file, then hands the raw body to fetchSuccess without parsing it.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

class FetchDataListener(private val callBack: WebService.DataCallBack) : Response.Listener<String> {

    override fun onResponse(dataString: String) {
        Log.d("webservice", "${Calendar.getInstance().time} fetchData: fetch Success")
        debugFile.appendText("******************* ${Calendar.getInstance().time} fetchData: fetch Success *******************\n")
        // Called last, so the debug line exists even if the callback throws.
        callBack.fetchSuccess(dataString)
    }
}
