/*
 * Misskey counterpart of the Mastodon media opener. A list row of type note, favorite, user
 * reaction or notification resolves to its note, and the Note overload opens the viewer at the
 * requested attachment. That overload gets the note's renderable media entities from the
 * dispatcher and builds one display name per entity. It then calls the presenter's openMedia with
 * the target URL, all entities and all names, so the viewer receives the whole set.
 */
package com.fennoria.pf_fediverse

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core_fediverse.util.SaveFileDisplayNameFediverseProvider
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import misskey4j.entity.Note

class MediaUrlPresenterMisskeyWrapper(private val mediaUrlPresenter: MediaUrlPresenter) {
    private val mediaUrlDispatcher = (mediaUrlPresenter as MediaUrlPresenterImpl).mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    fun openMediaForMisskey(
        activity: FragmentActivity,
        fragment: Fragment?,
        listData: ListData,
        index: Int
    ) {
        // The branch is chosen by the row's type tag, and castAs converts the row to the matching
        // subclass; favorites, reactions and notifications may carry no note.
        val notes = when (listData.type) {
            ListData.Type.MKY_NOTE -> listData.castAs(MkyNoteListData::class.java).note
            ListData.Type.MKY_FAVORITE -> listData.castAs(MkyFavoriteListData::class.java).favorite?.note
            ListData.Type.MKY_USER_REACTION -> listData.castAs(MkyUserReactionListData::class.java).userReaction?.note
            ListData.Type.MKY_NOTIFICATION -> listData.castAs(MkyNotificationListData::class.java).notification?.note
            else -> null
        }
        // A row of any other type, or one without a note, opens nothing.
        if (notes != null) {
            openMediaForMisskey(activity, fragment as? PagerFragmentImpl, notes, index)
        }
    }

    fun openMediaForMisskey(
        activity: FragmentActivity,
        fragment: PagerFragmentImpl?,
        note: Note,
        index: Int
    ) {
        val targetEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
        // Both ends are checked; with 2 entities, index 0 or 1 opens, while -1 or 2 does nothing.
        if (index >= 0 && index < targetEntities.size) {
            // 1つでもマッチした
            val target = targetEntities[index]
            logger.dd { "index[$index], target[$target]" }
            // Each name gets its entity's position, so the names line up one-to-one with
            // targetEntities.
            val displayNameList = List(targetEntities.size) {
                SaveFileDisplayNameFediverseProvider.createDisplayNameOfNote(note, fragment?.tabAccountIdWIN?.instanceName, it)
            }
            (mediaUrlPresenter as MediaUrlPresenterImpl).openMedia(activity, fragment, target.url, targetEntities, displayNameList)
        }
    }
}
