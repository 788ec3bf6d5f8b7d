/*
 * A Volley string request for data that sends the access token as a bearer Authorization header.
 * Responses and errors go to the listener pair given by the caller. Its service, serverLink,
 * callBack and context fields go unread here.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class FetchDataRequest(private val service: WebService, private val accessToken: String,
                       private val serverLink: String,
                       private val callBack: WebService.DataCallBack,
                       private val context: Context, method: Int, url: String, listener:
                       Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {


    /**
     * A new map on each call carries just the one header; token abc is sent as Bearer abc.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
}
