/*
 * Describes a multipart image upload to VolleyMultipartRequest: no text parameters, one file part
 * holding imageData, and a bearer token header. The listener receives the raw NetworkResponse
 * rather than a string.
 */
package com.jalneto.firstaudit.utility

import com.android.volley.NetworkResponse
import com.android.volley.Response

import java.util.HashMap

class UploadImageRequest(val webService: WebService,
                         val accessToken: String,
                         val imageData: FileData,
                         val serverLink: String,
                         val callBack: WebService.UploadImageCallBack,
                         val id: String,
                         method: Int,
                         url: String,
                         listener: Response.Listener<NetworkResponse>,
                         errorListener: Response.ErrorListener) : VolleyMultipartRequest(method, url, listener, errorListener){

    /**
     * Returned as an empty map rather than null.
     */
    override fun getParams(): MutableMap<String, String>? {
        return HashMap()
    }

    override fun getHeaders(): MutableMap<String, String> {
        val header: MutableMap<String,String> = HashMap()
        header["Authorization"] = "Bearer $accessToken"
        return header
    }

    /**
     * imageData is the only file part, under the key uploaded_file.
     */
    override fun getByteData(): MutableMap<String, FileData>? {
        val dataMap: MutableMap<String, FileData> = HashMap()
        dataMap["uploaded_file"] = imageData
        return dataMap
    }
}
