/*
 * Fetches the Twitter user lists of one account through the v1 API, showing a progress dialog
 * while the request runs on the IO dispatcher. Any failure is shown to the user and yields an
 * empty list.
 */
package com.fennoria.tab_edit.usecase

import android.content.Context
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.UserList

class LoadUserListsUseCase {
    suspend fun getAsync(context: Context, id: AccountId): List<UserList> {
        return try {
            CoroutineUtil.progressDialog(context, "Loading...") {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(id)
                    val gate = TPTwitterAPIGate()
                    // Whatever gate.call returns for this labelled request becomes the value of
                    // the withContext block, and so of getAsync.
                    gate.call("v1.getUserLists") {
                        // The account's own numeric id selects whose lists are fetched.
                        twitter.v1.getUserLists(id.valueAsLong)
                    }
                }
            }
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            listOf()
        }
    }
}
