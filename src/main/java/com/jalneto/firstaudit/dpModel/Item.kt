/*
 * Plain data holder; answers defaults to an empty list, value and operation to empty strings.
 */
package com.jalneto.firstaudit.dpModel

data class Item (

    val targetquestion_sortnumber: Int,

    val answers: List<Int> = emptyList(),

    val value: String? = "",

    val operation: String? = "",

    val negative: Int,

    val sortnumber: Int,

    val connection: Int

)
