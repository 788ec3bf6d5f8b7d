/*
 * Volley request that returns the raw response body as a byte array instead of parsed text. It
 * turns caching off, sends the access token as a Bearer Authorization header and sends the given
 * params. Volley calls parseNetworkResponse first and then deliverResponse, which hands the bytes
 * to the listener.
 */
package com.jalneto.firstaudit.utility

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class InputStreamVolleyRequest(
        method: Int,
        mUrl: String,
        private val mListener: Response.Listener<ByteArray>,
        errorListener: Response.ErrorListener,
        params: Map<String, String>?,
        private val accessToken: String
) : Request<ByteArray>(method, mUrl, errorListener) {

    private var mParams: Map<String, String>? = emptyMap()
    private var responseHeaders: Map<String, String>? = emptyMap()

    init {
        // this request would never use cache.
        setShouldCache(false)
        mParams = params
    }

    /**
     * init replaces the empty default with the constructor argument, so passing null params makes
     * this throw when Volley asks for them.
     */
    override fun getParams() = mParams!!

    override fun getHeaders(): MutableMap<String, String> {
        // A new map is built on each call, so Authorization is the only header this request adds.
        return HashMap<String, String>().apply { put("Authorization", "Bearer $accessToken") }
    }

    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // Initialise local responseHeaders map with response headers received
        responseHeaders = response.headers

        //Pass the response data here
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }
}
