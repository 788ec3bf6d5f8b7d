/*
 * Handles a failed PDF fetch by inspecting the HTTP status of the error's network response. A 401
 * goes to the invalid-token handling and a 403 to the access-denied handling, and each reports
 * fetchFailed only after its dialog flow finishes. Any other status, or an error with no response
 * at all, reports fetchFailed at once.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalneto.firstaudit.helper.AlertDialogUtility
import java.net.HttpURLConnection
import java.util.Calendar

internal class FetchPdfErrorListener(private val context: Context, private val callBack: WebService.PDFCallBack) : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {
        Log.d("webservice",  Calendar.getInstance().time.toString() + " fetchPDF, error: " + volleyError)
        // Errors that carry no network response, such as a lost connection, skip the status checks
        // and fail directly.
        if (null != volleyError.networkResponse) {
            val statusCode = volleyError.networkResponse.statusCode
            if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                val dialog = AlertDialogUtility(context)
                WebService.handleInvalidToken(dialog, object : WebService.HandelErrorCallBack {
                    override fun handelFinish() { callBack.fetchFailed(volleyError) }
                })
            } else if (HttpURLConnection.HTTP_FORBIDDEN == statusCode) {
                val dialog = AlertDialogUtility(context)
                WebService.handleAccessDenied(dialog, object : WebService.HandelErrorCallBack {
                    override fun handelFinish() { callBack.fetchFailed(volleyError) }
                })
            } else {
                callBack.fetchFailed(volleyError)
            }
        } else {
            callBack.fetchFailed(volleyError)
        }
    }
}
