/*
 * Drives the settings screen under Robolectric, opening the mute and search pages from the main
 * list and working their preferences and dialogs by clicks. It then checks the results through
 * TwMuteChecker, MuteConfig, TPConfig and SearchUtil. The helpers share one flow: open clicks a
 * row on the main list and returns the page now in the nav host, while latestDialog, tapRow and
 * enter act on whichever AlertDialog was shown last. Each of those must therefore follow the click
 * that shows its dialog. The mute lists and the muted-status cache are static, so tearDown empties
 * them after every test.
 */
package com.fennoria.config_impl

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.config_impl.ui.SearchSettingsFragment
import com.fennoria.core_tw.usecase.TwMuteChecker
import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SearchUtil
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import twitter4j.TwitterObjectFactory

/**
 * The mute and search pages opened from the settings list: what they change is what the app's
 * mute check (the timeline renderer's TwMuteChecker) and search queries then follow.
 */
@RunWith(RobolectricTestRunner::class)
class MuteSearchSettingsTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    /**
     * One logger is shared by every TwMuteChecker and TPConfig built in these tests.
     */
    private val logger = MyLogger("[test]")

    @After
    fun tearDown() {
        // users is cleared together with usersSet so the two stay in step for the next test.
        MuteConfig.users.clear()
        MuteConfig.usersSet.clear()
        MuteConfig.words.clear()
        MuteConfig.apps.clear()
        // Clears the cache keyed by status id, so a verdict stored in one test cannot carry over
        // to the same id (30, 31, 40, 41) in another.
        SharedAppCache.sMuteStatusIdCache.evictAll()
    }

    /**
     * Clicks the main list's top-level entry whose title equals getString(titleRes), then returns
     * the fragment that replaced the list. first throws if no title matches, and the cast fails if
     * the main list is not the current page.
     */
    private fun ConfigActivity.open(titleRes: Int): PreferenceFragmentCompat {
        val main = supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == getString(titleRes) }.performClick()
        // The click only posts the navigation, so the looper must run before the nav host holds
        // the new page.
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.main_nav_host) as PreferenceFragmentCompat
    }

    /**
     * Idles first so a dialog posted by the preceding click is already shown; the result may be a
     * dialog that has since closed.
     */
    private fun latestDialog(): AlertDialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun tapRow(index: Int) {
        val dialog = latestDialog()
        // Builds the row from the dialog's list adapter, then clicks the first view with a click
        // listener, checking the row itself before its children depth-first, so taps go through
        // the row's own listeners.
        val row = dialog.listView.adapter.getView(index, null, dialog.listView)
        fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }
        // The !! fails the test when a row holds no clickable view.
        clickable(row)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Types the text into the edit dialog and presses OK; true if the dialog closed. */
    private fun enter(text: String): Boolean {
        // Finds the first EditText in the dialog's decor view depth-first, fills it and presses
        // OK. A refused entry leaves the dialog showing, so the result is false.
        val dialog = latestDialog()
        fun edit(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return !dialog.isShowing
    }

    /**
     * Builds a twitter4j Status with the user id equal to the tweet id; text and screenName go
     * into the JSON unescaped, so they must not contain quotes or backslashes.
     */
    private fun tweet(id: Long, screenName: String, text: String) = TwitterObjectFactory.createStatus(
        """{"id":$id,"text":"$text","source":"<a href=\"https://example.com\">Web</a>","created_at":"Wed Aug 27 13:08:45 +0000 2008",""" +
            """"user":{"id":$id,"screen_name":"$screenName","name":"$screenName"}}"""
    )

    /** The mute check the timeline renderer makes for a tweet. */
    private fun muteOf(id: Long, screenName: String, text: String) =
        TwMuteChecker(logger).isMuteTweet(tweet(id, screenName, text), AccountId("10"))

    @Test
    fun aUserMutedOnTheMutePageIsMutedInTheTimelinesUntilDeleted() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // Entry 0 is the user list; its title carries the count in brackets, "[0]" while empty.
        val users = activity.open(R.string.config_mute_settings_category).preferenceScreen.getPreference(0)
        assertEquals(app.getString(R.string.config_mute_users) + "[0]", users.title)

        users.performClick()
        // The list dialog's positive button adds an entry by opening the edit dialog.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // Add
        assertTrue(enter("@carol"))
        assertEquals(app.getString(R.string.config_mute_users) + "[1]", users.title)
        // Reloading TPConfig reads the stored settings back into MuteConfig.users.
        TPConfig(logger).load() // as the app reads the settings on its next start
        assertEquals(listOf("@carol"), MuteConfig.users)
        // Screen name carol matches the stored "@carol", so the check reports User.
        assertEquals(MuteCheckResult.User, muteOf(30, "carol", "hello"))

        // the list shows carol; her item menu's second entry deletes her
        tapRow(0)
        // Row 1 of carol's item menu is the delete entry; the count drops back to "[0]".
        tapRow(1)
        assertEquals(app.getString(R.string.config_mute_users) + "[0]", users.title)
        assertEquals(MuteCheckResult.None, muteOf(30, "carol", "hello"))
        // A new id, 31, is also unmuted, so the result does not rest on the id seen before.
        assertEquals(MuteCheckResult.None, muteOf(31, "carol", "hello again"))
    }

    /**
     * The edit dialog stays open for an entry it refuses: a comma, a user without '@', or a word
     * already listed; an edited word replaces the old one in the word check.
     */
    @Test
    fun theEditDialogRefusesBadEntriesAndAnEditReplacesTheWord() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val screen = activity.open(R.string.config_mute_settings_category).preferenceScreen
        screen.getPreference(0).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // "carol" lacks the '@', so the dialog refuses it and stays open.
        assertTrue(!enter("carol"))
        assertTrue(!enter("@carol,@dave"))
        // Both entries were refused, so nothing reached the user list.
        assertEquals(emptyList<String>(), MuteConfig.users)

        val words = screen.getPreference(1)
        words.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The first "spoiler" is accepted; the second, a duplicate, is refused and the list keeps
        // one copy.
        assertTrue(enter("spoiler"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(!enter("spoiler"))
        assertEquals(listOf("spoiler"), MuteConfig.words)
        // The refused edit dialog is still open; clicking the words entry again makes the word
        // list the latest dialog for tapRow.
        words.performClick()

        tapRow(0) // spoiler's item menu
        tapRow(0) // edit
        assertTrue(enter("leak"))
        // "leak" now mutes "a LEAK ahead", so the word check here ignores case, and "spoiler" no
        // longer mutes anything.
        assertEquals(MuteCheckResult.Word, muteOf(40, "bob", "a LEAK ahead"))
        assertEquals(MuteCheckResult.None, muteOf(41, "bob", "a spoiler ahead"))
    }

    @Test
    fun theSearchPageSetsTheQueryLanguageRetweetsAndFollowCounts() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val page = activity.open(R.string.config_search_category)
        // With the defaults the query carries no language filter and does exclude native retweets.
        assertEquals("cats exclude:nativeretweets", SearchUtil.makeRealQueryText("cats"))

        val lang = page.findPreference<ListPreference>("SearchLang")!!
        // callChangeListener runs the page's listener as a real choice would and must accept "ja";
        // setting value stores it.
        assertTrue(lang.callChangeListener("ja"))
        lang.value = "ja"
        // The summary shows the chosen entry's name, not its value "ja".
        assertEquals(lang.entry.toString(), lang.summary.toString()) // the chosen language's name
        // Retweet exclusion starts on (see the default query), so this click turns it off and
        // "exclude:nativeretweets" disappears.
        page.findPreference<CheckBoxPreference>("ExcludeRTFromSearch")!!.performClick()
        assertEquals("cats lang:ja", SearchUtil.makeRealQueryText("cats"))

        // The default is read first so the test passes whichever way the flag starts.
        val followCountBefore = TPConfig.showFollowCountOnSearchResult.value
        page.findPreference<CheckBoxPreference>(TPConfig.showFollowCountOnSearchResult.prefKey)!!.performClick()
        TPConfig(logger).load()
        assertEquals(!followCountBefore, TPConfig.showFollowCountOnSearchResult.value)

        // ConfigMode 3 opens the search page directly
        val direct = Robolectric.buildActivity(ConfigActivity::class.java, Intent(app, ConfigActivity::class.java).putExtra("ConfigMode", 3)).setup().get()
        // The direct page is added by a posted transaction, so the looper must run first.
        ShadowLooper.idleMainLooper()
        assertTrue(direct.supportFragmentManager.findFragmentById(R.id.main_nav_host) is SearchSettingsFragment)
    }
}
