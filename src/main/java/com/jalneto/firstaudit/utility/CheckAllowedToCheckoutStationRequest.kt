/*
 * A Volley string request for the checkout-station check that sends the access token as a bearer
 * Authorization header. The response and errors go to whatever listener and error listener the
 * caller supplies. The service, serverLink, callBack and context parameters are kept as fields but
 * not read here.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class CheckAllowedToCheckoutStationRequest(private val service: WebService, private val accessToken: String,
                                           private val serverLink: String,
                                           private val callBack: WebService.CheckAllowedToCheckoutStationCallBack,
                                           private val context: Context, method: Int, url: String, listener:
                                           Response.Listener<String>, errorListener: Response.ErrorListener
)
    : StringRequest(method, url, listener, errorListener) {

    /**
     * Returns a fresh map holding only the Authorization header; for example, token abc is sent as
     * Bearer abc.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
}
