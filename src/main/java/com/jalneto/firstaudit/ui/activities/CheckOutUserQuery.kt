/*
 * Narrows a Realm FAUser query to the user whose username matches the name saved in shared
 * preferences.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.sharedPrefs
import io.realm.RealmQuery

internal object CheckOutUserQuery: (RealmQuery<FAUser>) -> Unit {

    override operator fun invoke(query: RealmQuery<FAUser>) {
        query.equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)
    }
}
