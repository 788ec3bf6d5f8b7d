/*
 * Holds a checkout result parsed by Gson, mapping double-underscore JSON keys to properties, with
 * success given as an integer.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CheckOutStatus(
    @SerializedName("__checkout_date")
    val checkoutDate: String,
    @SerializedName("__checkout_status")
    val checkoutStatus: String,
    @SerializedName("__checkout_username")
    val checkoutUsername: String,
    @SerializedName("__checkout_value")
    val checkoutValue: String,
    @SerializedName("success")
    val success: Int
)
