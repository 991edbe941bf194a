/*
 * Pairs a retweeting user with a status as list data, keyed by the user's ID.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

import twitter4j.Status
import twitter4j.User

class RetweetUserListData(val user: User, val status: Status) : ListData(
    Type.TW_RT_USER, DataId(user.id))
