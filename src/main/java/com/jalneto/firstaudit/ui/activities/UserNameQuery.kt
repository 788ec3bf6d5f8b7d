/*
 * Realm query filter matching FAUser records whose username equals the user name read from
 * sharedPrefs at each invocation.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.sharedPrefs
import io.realm.RealmQuery

object UserNameQuery : (RealmQuery<FAUser>) -> Unit {

    override fun invoke(query: RealmQuery<FAUser>) {
        val value = sharedPrefs.getValue(sharedPrefs.keyUserName, "")
        query.equalTo("username", value as String)
    }
}
