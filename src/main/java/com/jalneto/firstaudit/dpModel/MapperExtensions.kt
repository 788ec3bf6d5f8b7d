/*
 * Parses JSON strings with Gson into a JSONMapper feed and an AppConfigurationMapper, holding each
 * in a process-wide singleton and also saving the raw string in App.sharedPrefs. The getters
 * return the held object, or else re-parse the string saved in shared preferences. App.sharedPrefs
 * must be set up before any call. Reading the feed before any JSON was saved throws, while missing
 * configuration yields an uncached default.
 */
package com.jalneto.firstaudit.dpModel

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.helper.DebugHelper

object MapperExtensions {

    //Initialize JSON Object with variable
	private var jsonObject: JSONMapper? = null
    private var configurationObject: AppConfigurationMapper? = null

	fun setJsonData(jsonString: String,response: (isSuccess: Boolean, jsonMapper: JSONMapper?, message: String ) -> Unit){
        // From string to JSONObject
		try {
            if (jsonString != "") {
                val gson = Gson()
                // Parsing comes before saving, so a string that fails to parse is not written to
                // preferences.
                this.jsonObject = gson.fromJson(jsonString, JSONMapper::class.java)

                App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyJsonString, jsonString)
                response(true, this.jsonObject, "")

            } else {
                // On empty input the previously held object, possibly null, is passed back with
                // the failure message.
                response(false, this.jsonObject, "jsonString: $jsonString is empty")
            }
        }catch (exception: JsonSyntaxException) {
            DebugHelper.writeExceptionError(
                "setJsonData",
                jsonString,
                exception.toString()
            )
            response(false, this.jsonObject, exception.toString())
        } catch (exception: Exception) {
            DebugHelper.writeExceptionError(
                "setJsonData",
                jsonString,
                exception.toString()
            )
            // Any other exception is also reported through the callback, so callers never see a
            // throw from this method.
            response(false, this.jsonObject, exception.toString())

        }
	}


	fun getJsonData(): JSONMapper {

	    //Checking if jsonObject is created
		if (jsonObject == null) {
		    val jsonString = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyJsonString, "") as String
			if (jsonString == "") {
				// Callers must call setJsonData successfully at least once before reading.
				throw IllegalArgumentException("The json file  has not been created ")
			} else {
				val gson = Gson()
				this.jsonObject = gson.fromJson(jsonString, JSONMapper::class.java)
			}
		}
		return this.jsonObject!!
	}

    fun setConfigurationData(configurationString: String): Boolean {

		if (configurationString != "") {
            val gson = Gson()
            // Unlike setJsonData, a parse exception here is not caught and reaches the caller.
            this.configurationObject = gson.fromJson(configurationString, AppConfigurationMapper::class.java)
			App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyAppConfiguration, configurationString)
			return true
		}
		return false
	}

    fun getConfigurationData(): AppConfigurationMapper {

		//Checking if configurationObject is created
		if (configurationObject == null) {
		    val configurationString = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyAppConfiguration, "") as String

			if (configurationString == "") {

				//assigning the default value
                App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyConfigurationNumber, -1)

				// The stored configuration number of -1 marks that no configuration exists.
				Log.d("AppConfig", "The Configuration  has not been created ")

                // The default configuration is not cached
                return AppConfigurationMapper()

			} else {
				val gson = Gson()
				this.configurationObject = gson.fromJson(configurationString, AppConfigurationMapper::class.java)

			}
		}
		return this.configurationObject!!
	}
}
