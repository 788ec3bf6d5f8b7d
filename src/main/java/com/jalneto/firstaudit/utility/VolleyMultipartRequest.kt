/*
 * Volley request whose body is built in getBody from getParams() fields followed by getByteData()
 * files, each part opened by the boundary line. getBodyContentType announces that same boundary.
 * The response is not parsed: parseNetworkResponse passes it through with its cache headers, and
 * deliverResponse hands it to the listener. Subclasses override getParams and getByteData to
 * choose the parts.
 */
package com.jalneto.firstaudit.utility

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * Sends getParams() and getByteData() as a multipart/form-data body and hands the raw response to
 * the listener.
 */
abstract class VolleyMultipartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * One boundary per request object, read by both the header and the body; it must not occur
     * inside any part, since the receiver splits the body on it.
     */
    private val boundary = "volley-${System.currentTimeMillis()}"

    /**
     * Null or an empty map sends the text fields only.
     */
    open fun getByteData(): MutableMap<String, FileData>? = null

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    override fun getBody(): ByteArray {
        val out = ByteArrayOutputStream()
        // Each field is written as a delimiter line, a Content-Disposition header, a blank line,
        // then the value and CRLF; values go out as UTF-8 text.
        params?.forEach { (name, value) ->
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        getByteData()?.forEach { (name, file) ->
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${file.fileName}\"\r\n" +
                    "Content-Type: ${file.type ?: "application/octet-stream"}\r\n\r\n").toByteArray())
            // File bytes are written unchanged, with no transfer encoding.
            out.write(file.content)
            out.write("\r\n".toByteArray())
        }
        // The closing delimiter ends the body: with one field a=1 it reads --B, the disposition
        // line, a blank line, 1, then --B--.
        out.write("--$boundary--\r\n".toByteArray())
        return out.toByteArray()
    }

    /**
     * The raw NetworkResponse is the result; status and bytes are left for the listener to read.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }
}
