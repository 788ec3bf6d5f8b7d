/*
 * A Volley string request that force-checks-out a station and carries the access token as a Bearer
 * Authorization header; the caller supplies the method, the URL and the listeners that receive the
 * result.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class ForceCheckoutStationRequest(private val service: WebService, private val accessToken:String, private val serverLink: String, private val callBack: WebService.ForceCheckoutStationCallBack, private val context: Context, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
}
