/*
 * Treats any successful response as true for isUploadImageSuccess. It reports before the body is
 * logged, so the response content never affects the result; the raw body then goes to logcat and
 * the debug file.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

internal class IsUploadImageResponseListener(private val callBack: WebService.IsUploadImage) : Response.Listener<String> {

    override fun onResponse(dataString: String) {
        this.callBack.isUploadImageSuccess(true)
        Log.d("webservice",  Calendar.getInstance().time.toString() + ", isUploadImage Response: " + dataString)
        debugFile.appendText("******************* " + Calendar.getInstance().time.toString() + " isUploadImage Response: " + dataString + " *******************\n")
    }
}
