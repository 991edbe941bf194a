/*
 * Opens the media viewer for one attachment of a Mastodon status chosen from a timeline row. The
 * ListData overload unwraps the row to a status, either directly or through a notification, and
 * passes it to the Status overload. That overload asks the dispatcher for the status's renderable
 * media entities, picks the one at the index, builds a save-file display name for each entity, and
 * passes them all to the presenter's openMedia.
 */
package com.fennoria.pf_fediverse

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.core_fediverse.util.SaveFileDisplayNameFediverseProvider
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import mastodon4j.api.entity.Status

class MediaUrlPresenterMastodonWrapper(private val mediaUrlPresenter: MediaUrlPresenter) {
    /**
     * The cast throws ClassCastException at construction unless the presenter is a
     * MediaUrlPresenterImpl; openMedia relies on the same cast.
     */
    private val mediaUrlDispatcher = (mediaUrlPresenter as MediaUrlPresenterImpl).mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    fun openMediaForMastodon(
        activity: FragmentActivity,
        fragment: Fragment?,
        listData: ListData,
        index: Int
    ) {
        // Any other ListData kind, or a row whose status is null, opens nothing.
        when (listData) {
            is MstStatusListData -> {
                listData.status?.let {
                    // The safe cast turns a fragment that is not a PagerFragmentImpl into null, so
                    // the display names get no instance name.
                    openMediaForMastodon(activity, fragment as? PagerFragmentImpl, it, index)
                }
            }
            is MstNotificationListData -> {
                listData.notification?.status?.let {
                    openMediaForMastodon(activity, fragment as? PagerFragmentImpl, it, index)
                }
            }
        }
    }

    fun openMediaForMastodon(
        activity: FragmentActivity,
        fragment: PagerFragmentImpl?,
        status: Status,
        index: Int
    ) {
        val targetEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
        // An index at or beyond the entity count, including any index when there are no entities,
        // opens nothing.
        if (index < targetEntities.size) {
            // 1つでもマッチした
            val target = targetEntities[index]
            logger.dd { "index[$index], target[$target]" }
            // Names cover every entity and not only the target; for example, 3 attachments give
            // names for positions 0, 1 and 2, matched by position to targetEntities.
            val displayNameList = List(targetEntities.size) {
                SaveFileDisplayNameFediverseProvider.createDisplayNameOfToot(status, fragment?.tabAccountIdWIN?.instanceName, it)
            }
            (mediaUrlPresenter as MediaUrlPresenterImpl).openMedia(activity, fragment, target.url, targetEntities, displayNameList)
        }
    }

}
