package com.fennoria.db_api

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation

/**
 * Follow relations between an account and other fediverse users, keyed by the user's full acct.
 */
interface FediverseRelationDataStore {

    fun deleteRelation(accountIdWIN: AccountIdWIN, userFullAcct: String): Boolean

    /**
     * Puts every stored relation of the account into followRelations, keyed by full acct.
     */
    fun getAllRelations(accountIdWIN: AccountIdWIN, followRelations: HashMap<String, FollowRelation>)

    fun getRelation(accountIdWIN: AccountIdWIN, userFullAcct: String): FediverseRelation?

    fun saveRelation(relation: FediverseRelation): Boolean

    fun saveRelations(relations: List<FediverseRelation>)
}
