/*
 * Realm query filter that narrows FAUser rows to those whose username exactly equals userName.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAUser
import io.realm.RealmQuery

class UserByNameQuery(private val userName: String) : (RealmQuery<FAUser>) -> Unit {
    override fun invoke(query: RealmQuery<FAUser>) {
        query.equalTo("username", userName)
    }
}
