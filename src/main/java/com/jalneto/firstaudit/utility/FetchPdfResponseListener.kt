/*
 * On success, logs the PDF fetch to logcat and the debug file, then hands the response body,
 * unparsed, to fetchSuccess as the PDF template string.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.Response
import com.jalneto.firstaudit.extensions.debugFile
import java.util.Calendar

internal class FetchPdfResponseListener(private val callBack: WebService.PDFCallBack) : Response.Listener<String> {

    override fun onResponse(pdfTemplate: String) {
        Log.d("webservice",  Calendar.getInstance().time.toString() + " fetchPDF, fetch Success")
        debugFile.appendText("******************* " + Calendar.getInstance().time.toString() + " fetchPDF: fetch Success*******************\n")
        this.callBack.fetchSuccess(pdfTemplate)
    }
}
