/*
 * Parses a force-checkout response into CheckOutStatus with Gson and reports success only when the
 * parsed success field equals 1. Every other outcome, whether a null parse, any other success
 * value or a thrown exception, is written through DebugHelper with the raw response and reported
 * to fetchFailedForced with a message.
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

internal class ForceCheckoutStationResponseListener(private val callBack: WebService.ForceCheckoutStationCallBack) : Response.Listener<String> {

    override fun onResponse(dataString: String) {
        Log.d("webservice",  Calendar.getInstance().time.toString() + " checkAllowedToCheckoutStation: fetch Success")
        debugFile.appendText("******************* " + Calendar.getInstance().time.toString() + " forceCheckoutStation: fetch Success*******************\n")
        try {
            // Gson returns null for an empty body, and the null check below catches that case.
            val checkOutStatus = Gson().fromJson(dataString, CheckOutStatus::class.java)
            if (null!=checkOutStatus && 1==checkOutStatus.success) {
                this.callBack.fetchSuccessForced(checkOutStatus)
            } else {
                DebugHelper.writeExceptionError("forceCheckoutStation", dataString, "No error code found")
                this.callBack.fetchFailedForced("No error code found")
            }
        } catch (se: JsonSyntaxException) {
            DebugHelper.writeExceptionError("forceCheckoutStation", dataString, "" + se)
            this.callBack.fetchFailedForced("" + se)
        } catch (e: Exception) {
            DebugHelper.writeExceptionError("forceCheckoutStation", dataString, "" + e)
            this.callBack.fetchFailedForced("" + e)
        }
    }
}
