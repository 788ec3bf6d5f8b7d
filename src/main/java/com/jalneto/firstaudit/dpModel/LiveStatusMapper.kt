package com.jalneto.firstaudit.dpModel

/*
List of live status entries
*/
class LiveStatusMapper : ArrayList<LiveStatusMapperItem>()
