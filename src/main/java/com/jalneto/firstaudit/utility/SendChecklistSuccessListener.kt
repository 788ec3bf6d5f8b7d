/*
 * Delivers a successful checklist response to fetchSuccess with the checklist id, then logs it and
 * appends it to the shared debug file. The callback runs first, so a throw inside it skips both
 * log writes.
 */
package com.jalneto.firstaudit.utility

import android.util.Log

import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile

import java.util.Calendar

class SendChecklistSuccessListener(val callBack: WebService.SendChecklistCallBack, val id: String) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        callBack.fetchSuccess(response!!, id)
        Log.d("webservice", "${Calendar.getInstance().time} sendChecklist, Response: $response")
        debugFile.appendText("******************* ${Calendar.getInstance().time} sendChecklist: fetchSuccess, Response: $response *******************\n")
    }
}
