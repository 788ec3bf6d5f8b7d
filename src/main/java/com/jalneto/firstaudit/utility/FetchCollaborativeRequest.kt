/*
 * A Volley string request for collaborative stations that authenticates with a bearer token in the
 * Authorization header. Results go to the listener and error listener passed in. Its service,
 * serverLink, callBack and context fields are not used here.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class FetchCollaborativeRequest(private val service: WebService, private val accessToken: String,
                                private val serverLink: String,
                                private val callBack: WebService.CollaborativeCallback,
                                private val context: Context, method: Int, url: String, listener:
                                Response.Listener<String>, errorListener: Response.ErrorListener
)
    : StringRequest(method, url, listener, errorListener) {


    /**
     * Built anew on each call from the token given at construction; for example, token xyz is sent
     * as Bearer xyz.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
}
