/*
 * Turns a successful checkAllowedToCheckoutStation response body into a CheckOutStatus with Gson
 * and reports it through the callback. Each run first logs and appends a success line to the debug
 * file, then ends in fetchSuccess or, when the body yields nothing or cannot be parsed, in
 * fetchFailed.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.dpModel.CheckOutStatus
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.helper.DebugHelper
import java.util.Calendar

class CheckAllowedToCheckoutStationListener(private val callBack: WebService.CheckAllowedToCheckoutStationCallBack) :
        Response.Listener<String> {

    override fun onResponse(dataString: String) {
        Log.d("webservice", "${Calendar.getInstance().time} checkAllowedToCheckoutStation: fetch Success")
        debugFile.appendText("******************* ${Calendar.getInstance().time} checkAllowedToCheckoutStation: fetch Success*******************\n")

        try {
            val checkOutStatus = Gson().fromJson(dataString, CheckOutStatus::class.java)
            // Gson returns null for an empty body, so an empty response is reported as a failure
            // instead of being passed on.
            if (checkOutStatus != null) {
                callBack.fetchSuccess(checkOutStatus)
            } else {
                DebugHelper.writeExceptionError("checkAllowedToCheckoutStation", dataString, "No error code found")
                callBack.fetchFailed("No error code found")
            }
        } catch (e: JsonSyntaxException) {
            DebugHelper.writeExceptionError("checkAllowedToCheckoutStation", dataString, e.toString())
            callBack.fetchFailed(e.toString())
        } catch (e: Exception) {
            DebugHelper.writeExceptionError("checkAllowedToCheckoutStation", dataString, e.toString())
            callBack.fetchFailed(e.toString())
        }
    }
}
