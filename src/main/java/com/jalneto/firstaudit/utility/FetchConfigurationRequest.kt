/*
 * A Volley string request for the configuration that attaches the access token as a bearer
 * Authorization header. Results are routed to the listener and error listener passed at
 * construction, and the remaining constructor fields are not read here.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class FetchConfigurationRequest(private val service: WebService, private val accessToken: String,
                                private val serverLink: String,
                                private val callBack: WebService.ConfigurationCallBack,
                                private val context: Context, method: Int, url: String, listener:
                                Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {


    /**
     * Volley calls this when it sends the request; token t1 becomes the header Authorization:
     * Bearer t1.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
}
