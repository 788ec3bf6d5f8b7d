/*
 * Limits a Realm FASlug query to records with the same slugId as the wrapped slug.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FASlug
import io.realm.RealmQuery

class UpdateDbSlugQuery(private val slug: FASlug) : (RealmQuery<FASlug>) -> Unit {
    override fun invoke(query: RealmQuery<FASlug>) {
        query.equalTo("slugId", slug.slugId)

    }
}
