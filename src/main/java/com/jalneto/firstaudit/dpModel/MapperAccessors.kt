package com.jalneto.firstaudit.dpModel

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R

// Read on every access, so a newly stored configuration or feed is seen at once.
val configurationModules: AppConfigurationMapper
    get() = MapperExtensions.getConfigurationData()

val jsonData: JSONMapper
    get() = MapperExtensions.getJsonData()

// Start indent in pixels of every row of a question: headers, then sub-headers, then questions.
fun margin(question: FAQuestion): Int {
    val step = App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
    return when (question.type) {
        "header" -> step
        "sub_header" -> step * 2
        else -> step * 3
    }
}
