/*
 * A Volley string request for the access token whose body is built from a caller-supplied
 * parameter map. The service, serverLink, callBack and context fields are stored but not read
 * here.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchAccessTokenRequest(private val service: WebService, private val params: MutableMap<String, String>,
                              private val serverLink: String,
                              private val callBack: WebService.AccessTokenCallBack,
                              private val context: Context, method: Int, url: String,
                              listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    /**
     * Volley form-encodes this map as the body of POST or PUT requests; the same map instance is
     * returned, so later changes by the caller show up in the body.
     */
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
