/*
 * Holds one tour as deserialized by Gson. Several JSON keys are bound through SerializedName to
 * nullable private fields, and public accessors expose those fields with null replaced by a
 * default. Each entry in data is a list of single-key maps, which
 * StatusDatabaseHelper.mapStatusFromJson reads.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName
import com.jalneto.firstaudit.extensions.isInteger

data class Tour(val id: Int,
                val parentId: Int?,
                val data: List<List<Map<String, String>>>,
                val end_notification_date: Map<String, String>? = null,
                val name : String = "",
                val notification_days : String? = "1x1x1x1x1x1x1",
                val notification : Map<String, String>? = null,
                val period: Int,
                val checklist : Checklist?,
                val contact_header: String = "",
                val contact_name: String = "",
                val email_header: String = "",
                val emailcc_header: String = "",
                @SerializedName("showcolumns") private val _showColumns : String? = "",
                @SerializedName("checkout_header") private val _checkout_header : String? = "",
                @SerializedName("tourdata_id") private val _tourdata_id : Int? = 0,
                @SerializedName("type") private val _type : Int? = 0) {

    /**
     * Splitting always yields at least one element, so "" gives ["0"] and ",," gives
     * ["0","0","0"]. A null _showColumns throws through the !! operator.
     */
    val showColumns: List<String> get() {

        // Empty or non-numeric entries become "0"
       return _showColumns!!.split(Regex(",")).map { if (it.isNotEmpty() && it.isInteger() != -1) it else "0" }
    }

    fun getCheckoutHeader() : String {
       return _checkout_header ?: ""
    }
    /**
     * A null tourdata_id reads as 0, and this value becomes the tourDataId of the stored checkout
     * rows.
     */
    val tourDataId: Int get() {
       return _tourdata_id ?: 0
    }
    val type: Int get() {
       return _type ?: 0
    }

}
