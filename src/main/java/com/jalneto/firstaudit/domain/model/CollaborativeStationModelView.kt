/*
 * Bundles a CollaborativeStation with its detail text and an optional pair of status-light ints.
 */
package com.jalneto.firstaudit.domain.model

import com.jalneto.firstaudit.dpModel.CollaborativeStation

data class CollaborativeStationModelView(
    val details: String,
    val station: CollaborativeStation,
    val statusLightsColor: Pair<Int, Int>?)
