package com.fennoria.pf_core

import android.app.Application
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Where a timeline scrolls back to after a restart: the row it was on, else the nearest id.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RestorePositionDetectorTest {

    private class Row(id: String) : ListData(Type.TW_STATUS, DataId(id))

    private val logger = MyLogger("[test]")
    private val list = LinkedList<ListData>(listOf(Row("500"), Row("400"), Row("300"), Row("200")))

    @Test
    fun theSavedRowIsFoundByItsId() {
        assertEquals(2, RestorePositionDetector.findRestorePosition(list, "300", logger))
    }

    @Test
    fun aRowNoLongerListedGivesTheNearestIdAndAPinnedTweetTheTop() {
        // 320 was dropped (deleted, or muted away): 300 is the closest
        assertEquals(2, RestorePositionDetector.findRestorePosition(list, "320", logger))
        // "0" is what is saved while the pinned tweet is the top row
        assertEquals(0, RestorePositionDetector.findRestorePosition(list, "0", logger))
        // an id that is no number can't be placed
        assertEquals(-1, RestorePositionDetector.findRestorePosition(list, "abc", logger))
    }
}
