/*
 * Builds the Volley string request that marks an evaluation as completed. It adds no body of its
 * own, only the caller's method and URL plus a bearer token header, and its outcome goes to the
 * listeners passed in.
 */
package com.jalneto.firstaudit.utility

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SetEvaluationIsCompletedRequest(val webService: WebService,
                                      val accessToken: String,
                                      val serverLink: String,
                                      val callBack: WebService.UploadingIsCompleted,
                                      val context: Context,
                                      method: Int,
                                      url: String,
                                      listener: Response.Listener<String>,
                                      errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    /**
     * The header map holds only Authorization, built fresh on each call from accessToken.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val header: MutableMap<String,String> = HashMap()
        header["Authorization"] = "Bearer $accessToken"
        return header
    }
}
