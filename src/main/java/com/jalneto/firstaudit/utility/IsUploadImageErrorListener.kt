/*
 * Reports any Volley error as false to isUploadImageSuccess, without logging or the shared error
 * handling.
 */
package com.jalneto.firstaudit.utility

import com.android.volley.Response
import com.android.volley.VolleyError

internal class IsUploadImageErrorListener(private val callBack: WebService.IsUploadImage) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        this.callBack.isUploadImageSuccess(false)
    }
}
