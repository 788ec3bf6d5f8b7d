/*
 * Callback that receives the DataSetModelView of a tapped data set row.
 */
package com.jalneto.firstaudit.ui.adapters

import com.jalneto.firstaudit.domain.model.DataSetModelView

interface DelegateDataSetOnClickListener {
    fun dataSetOnClickListener(dataSetModelView: DataSetModelView)
}
