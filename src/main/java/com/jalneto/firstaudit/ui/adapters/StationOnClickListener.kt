/*
 * Callback receiving the StationModelView of a tapped station.
 */
package com.jalneto.firstaudit.ui.adapters

import com.jalneto.firstaudit.domain.model.StationModelView

interface StationOnClickListener {
    fun stationOnClick(stationModelView: StationModelView)
}
