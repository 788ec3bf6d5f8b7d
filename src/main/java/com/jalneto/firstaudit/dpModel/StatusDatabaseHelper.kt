/*
 * Rebuilds the locally stored FACheckoutData rows from server data. mapStatusFromJson wipes every
 * stored row and recreates them from each tour's data entries, while updateStatusForId replaces
 * only the rows of one tourDataId/checklistId pair with rows from a Gson-parsed LiveStatusMapper
 * payload. Both methods write every row they build to debugFile and persist rows through the
 * krealmextensions saveAll call.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.Gson
import com.jalneto.firstaudit.extensions.debugFile
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.deleteAll
import com.vicpin.krealmextensions.saveAll

object StatusDatabaseHelper {
    fun mapStatusFromJson(jsonData: JSONMapper) {
        debugFile.appendText("******************* mapStatusFromJson *******************\n")
        // All rows are deleted before the loop starts, so tours missing from jsonData lose their
        // rows for good. If a later step throws, only the tours saved before it remain.
        FACheckoutData().deleteAll()

        // Each tour collects its rows in its own list and saves them when its loop ends, so
        // earlier tours are already persisted while later ones are still being built.
        for (tour in jsonData.tours) {
            val faCheckoutDatas = mutableListOf<FACheckoutData>()

            for (item in tour.data) {

                var faCheckoutData: FACheckoutData
                // A tour without a checklist yields no rows, although its data entries are still
                // iterated.
                if (tour.checklist != null) {

                    faCheckoutData = FACheckoutData()
                    faCheckoutData.tourDataId = tour.tourDataId
                    faCheckoutData.checklistId = tour.checklist.checklistId

                    item.forEach {

                        // Each map is read as a single key/value pair: only its first key and
                        // first value are used, keys outside this list are ignored, and an empty
                        // map makes first() throw. For example, "__entry_order" with "3" stores 3,
                        // while "abc" stores -1.
                        when (it.keys.first()) {

                            "__checkout_username" -> faCheckoutData.checkoutUsername = it.values.first()

                            "__checkout_status" -> faCheckoutData.checkoutStatus = it.values.first()

                            "__checkout_date" -> faCheckoutData.checkoutDate = it.values.first()

                            "__entry_order" -> faCheckoutData.entryOrder = it.values.first().toIntOrNull() ?: -1

                            "__checkout_value" -> faCheckoutData.checkoutValue = it.values.first()
                        }
                    }

                    faCheckoutDatas.add(faCheckoutData)

                    debugFile.appendText("******************* start faCheckoutData *******************\n")
                    debugFile.appendText("tourDataId:"  + faCheckoutData.tourDataId + "\n")
                    debugFile.appendText("checklistId:"  + faCheckoutData.checklistId + "\n")
                    debugFile.appendText("checkoutDate:"  + faCheckoutData.checkoutDate + "\n")
                    debugFile.appendText("entryOrder:"  + faCheckoutData.entryOrder + "\n")
                    debugFile.appendText("checkoutStatus:"  + faCheckoutData.checkoutStatus + "\n")
                    debugFile.appendText("checkoutValue:"  + faCheckoutData.checkoutValue + "\n")
                    debugFile.appendText("checkoutUsername:"  + faCheckoutData.checkoutUsername + "\n")
                    debugFile.appendText("******************* end faCheckoutData *******************\n")
                }
            }
                    // Skips the save when a tour had no data entries or no checklist.
                    if(faCheckoutDatas.size > 0){
                        faCheckoutDatas.saveAll()
                    }
        }
        debugFile.appendText("******************* End mapStatusFromJson *******************\n")
    }


    /**
     * Returns true after the parsed rows are saved and false when the payload parses to null. The
     * ids always come from the arguments, never from the payload.
     */
    fun updateStatusForId(tourDataId: Int, checklistId: Int, data: String): Boolean {
        debugFile.appendText("******************* updateStatusForId *******************\n")
        debugFile.appendText("tourDataId: " + tourDataId + "\n")
        debugFile.appendText("checklistId: "  + checklistId + "\n")
        debugFile.appendText("data: "  + data + "\n")
        // The data is parsed before the existing rows for this tourDataId/checklistId pair are
        // deleted, so a payload that makes parsing throw leaves them in place. If parsing yields
        // null, they stay deleted and false is returned.
        val liveResult = Gson().fromJson(data, LiveStatusMapper::class.java)
        // The match is on both fields, so rows with the same tourDataId but another checklistId
        // are kept.
        FACheckoutData().delete {
            equalTo("tourDataId", tourDataId)
            equalTo("checklistId", checklistId)
        }

        if (liveResult != null) {

            val faCheckoutDatas = mutableListOf<FACheckoutData>()
            liveResult.forEach {

                val faCheckoutData = FACheckoutData()
                faCheckoutData.tourDataId = tourDataId
                faCheckoutData.checklistId = checklistId
                faCheckoutData.checkoutDate = it.checkoutDate
                faCheckoutData.entryOrder = it.entryOrder
                faCheckoutData.checkoutStatus = it.checkoutStatus
                faCheckoutData.checkoutValue = it.checkoutValue
                faCheckoutData.checkoutUsername = it.checkoutUsername
                debugFile.appendText("******************* start faCheckoutData *******************\n")
                debugFile.appendText("tourDataId:"  + faCheckoutData.tourDataId + "\n")
                debugFile.appendText("checklistId:"  + faCheckoutData.checklistId + "\n")
                debugFile.appendText("checkoutDate:"  + faCheckoutData.checkoutDate + "\n")
                debugFile.appendText("entryOrder:"  + faCheckoutData.entryOrder + "\n")
                debugFile.appendText("checkoutStatus:"  + faCheckoutData.checkoutStatus + "\n")
                debugFile.appendText("checkoutValue:"  + faCheckoutData.checkoutValue + "\n")
                debugFile.appendText("checkoutUsername:"  + faCheckoutData.checkoutUsername + "\n")
                debugFile.appendText("******************* end faCheckoutData *******************\n")

                faCheckoutDatas.add(faCheckoutData)
            }

            // saveAll runs even on an empty list, so a payload of "[]" clears the pair and still
            // returns true.
            faCheckoutDatas.saveAll()
            debugFile.appendText("******************* end  updateStatusForId *******************\n")
            return true
        }
        return false
    }
}
