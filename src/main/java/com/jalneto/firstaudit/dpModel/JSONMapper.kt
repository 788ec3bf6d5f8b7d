package com.jalneto.firstaudit.dpModel

/*
FirstAudit JSONMapper data mapping class
    Maps all the parts of the feed to one single entry
*/
data class JSONMapper (
	val configuration_number: Int = 0,
    val user : User,
    val tours: List<Tour>
)
