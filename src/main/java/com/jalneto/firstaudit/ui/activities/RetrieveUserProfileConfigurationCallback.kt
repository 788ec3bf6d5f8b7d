/*
 * Forwards the results of a configuration fetch from WebService to the login activity held by the
 * parent listener: the raw response string on success, or the VolleyError on failure.
 */
package com.jalneto.firstaudit.ui.activities

import com.android.volley.VolleyError
import com.jalneto.firstaudit.utility.WebService

class RetrieveUserProfileConfigurationCallback(private val parent: RetrieveUserProfileSuccessListener) : WebService.ConfigurationCallBack {
    override fun fetchSuccess(dataString: String) {
        parent.loginActivity.fetchConfigurationSuccess(dataString)
    }

    override fun fetchFailed(volleyError: VolleyError) {
        parent.loginActivity.fetchConfigurationFailed(volleyError)
    }

}
