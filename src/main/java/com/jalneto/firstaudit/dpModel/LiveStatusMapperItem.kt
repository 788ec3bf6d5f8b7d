package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/*
Single live status entry
*/
data class LiveStatusMapperItem (
	@SerializedName(value="__checkout_date")
	val checkoutDate: String,
	@SerializedName(value="__checkout_status")
	val checkoutStatus: String,
	@SerializedName(value="__checkout_username")
	val checkoutUsername: String,
	@SerializedName(value="__checkout_value")
	val checkoutValue: String,
	@SerializedName(value="__entry_order")
	val entryOrder: Int
)
