/*
 * Holds one FediverseFollowRelationRepository per account in a shared process-wide container that
 * creates them on demand. Lookups resolve the account id through orMainAccountIdWIN first.
 */
package com.fennoria.core_fediverse

import com.fennoria.core_fediverse.repository.FediverseFollowRelationRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.AccountInstanceContainer
import com.fennoria.shared_core.util.orMainAccountIdWIN

object AppCacheFediverse {
    private val sFediverseFollowRelationRepositoryForAccountId =
        AccountInstanceContainer(5, createInstance = { FediverseFollowRelationRepository(it) })

    fun clearFediverseFollowRelationRepository() {
        // Clears the contents of every repository the container currently holds.
        sFediverseFollowRelationRepositoryForAccountId.forEach { _, repository ->
            repository.clear()
        }
    }

    fun getFediverseFollowRelationRepository(accountIdWIN: AccountIdWIN): FediverseFollowRelationRepository {
        // A repository is built by createInstance the first time an account is looked up.
        return sFediverseFollowRelationRepositoryForAccountId.get(accountIdWIN.orMainAccountIdWIN())
    }
}
