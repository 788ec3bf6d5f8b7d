/*
 * Builds the Volley string request that sends a checklist. The JSON object is serialized as the
 * body, a bearer token goes into the headers, and the listeners passed in receive the outcome.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONObject

class SendChecklistRequest(
    val webService: WebService,
    val jsonObject: JSONObject,
    val accessToken: String,
    val serverLink: String,
    val callBack: WebService.SendChecklistCallBack,
    val id: String,
    val context: Context,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener){

    /**
     * The JSON text is encoded as UTF-8, so the logged size counts bytes, not characters.
     */
    override fun getBody(): ByteArray {
        val body = jsonObject.toString().toByteArray()
        Log.d("webservice", "sendChecklist size: ${body.size}")
        return body
    }

    /**
     * A new map is built on each call, holding only the bearer token header.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val header: MutableMap<String,String> = HashMap()
        header["Authorization"] = "Bearer $accessToken"
        return header
    }
}
