/*
 * Station details, slugs and index, plus optional checkout data; both ids default to -1.
 */
package com.jalneto.firstaudit.domain.model

import com.jalneto.firstaudit.dpModel.FACheckoutData

data class StationModelView(
    val stationDetails : String,
    val slugs:ArrayList<String>,
    val index :Int,
    var statusDataValue: FACheckoutData? = null,
    var tourDataId : Int? = -1,
    var checklistId : Int? = -1
)
