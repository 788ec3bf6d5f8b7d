/*
 * Reports a successful collaborative-stations fetch by logging it, appending a success line to the
 * debug file, and then forwarding the unparsed response body to onSuccess.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

class FetchCollaborativeListener(private val callBack: WebService.CollaborativeCallback) :
    Response.Listener<String> {

    override fun onResponse(dataString: String) {
        Log.d(
            "webservice",
            Calendar.getInstance().time.toString() + " fetchCollaborativeStations: fetch Success"
        )
        debugFile.appendText(
            "******************* ${Calendar.getInstance().time} fetchCollaborativeStations " +
                    "fetch Success*******************\n"
        )
        // Logging happens first, so the debug file records the success even if onSuccess throws;
        // any parsing is left to the callback.
        callBack.onSuccess(dataString)
    }
}
