/*
 * Renders single timeline rows through the adapter from the TimelineAdapterProvider in the global
 * Koin context and checks the bound views. setUp loads the theme, builds an activity, and gives a
 * RecyclerView parent a Material theme. adapterOf builds an adapter for given rows, config and
 * account, and bind creates and binds one holder. Rows come from JSON text parsed by the Mastodon
 * and Misskey object factories, with helper templates supplying the fields every object needs.
 * Some tests set global state before binding: the mute cache, the blur setting and a cached
 * instance-info file.
 */
package com.fennoria.timeline_renderer_impl

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.SharedAppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.theme.load
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.LinkedList

/**
 * Timeline rows as the app's adapter draws them (the TimelineAdapterProvider bound in the app's
 * Koin module): boosts and renotes, quotes, content warnings, mutes and pictures.
 */
@RunWith(RobolectricTestRunner::class)
class TimelineRowRenderingTest {
    private val logger = MyLogger("TimelineRowRenderingTest")
    /**
     * The default account for adapterOf: id 1 on the mastodon.example instance.
     */
    private val account = AccountId("1").withInstance(InstanceName("mastodon.example"))
    private lateinit var activity: AppCompatActivity
    private lateinit var parent: RecyclerView

    @Before
    fun setUp() {
        // The theme as the app loads it at its start (here, the stored defaults).
        Theme.currentTheme = Theme().apply { load() }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The parent gets a Material Components theme so that views inflated against it can
        // resolve that theme's attributes.
        val themed = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        parent = RecyclerView(themed).apply { layoutManager = LinearLayoutManager(themed) }
    }

    private fun adapterOf(rows: List<ListData>, config: TimelineAdapterConfig = TimelineAdapterConfig(), account: AccountIdWIN = this.account): TimelineAdapter {
        // The config passed in is changed in place. The default argument gives each call a new
        // config, but a caller's own config gets myUserId set too.
        config.myUserId = account.accountId
        // The rows are copied into a LinkedList before they reach the adapter.
        return GlobalContext.get().get<TimelineAdapterProvider>()
            .createTimelineAdapter(activity, null, account, LinkedList(rows), config, logger, Theme.currentTheme)
    }

    private fun bind(adapter: TimelineAdapter, position: Int = 0): TimelineAdapterViewHolder {
        // Every holder is created with view type 0, and the cast fails if the adapter returns
        // another holder class.
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, position)
        return holder as TimelineAdapterViewHolder
    }

    private fun toot(json: String) = MstStatusListData(MastodonObjectFactory(logger).createStatus(json))

    /**
     * A status's JSON: the texts and lists every status has, then the fields given (which win).
     */
    private fun status(fields: String) =
        """{"content":"","spoiler_text":"","uri":"u","url":"u","created_at":"2024-01-01T00:00:00.000Z","visibility":"public",
           "emojis":[],"media_attachments":[],"mentions":[],"tags":[],"emoji_reactions":[],$fields}"""

    /**
     * display_name is the name followed by " display", which is the text the tests look for in the
     * name line.
     */
    private fun account(id: String, name: String) =
        """{"id":"$id","username":"$name","acct":"$name","display_name":"$name display","note":"","url":"u","avatar":"",
           "emojis":[],"fields":[]}"""

    private fun note(json: String) =
        MisskeyObjectFactory(logger).createNote(json).let { MkyNoteListData(DataId(it.id), it) }

    /**
     * Here the given fields come first and the defaults after, the reverse order of status.
     */
    private fun noteJson(fields: String) = """{$fields,"createdAt":"2024-01-01T00:00:00.000Z","visibility":"public","repliesCount":0,"renoteCount":0,"reactions":{},"files":[],"emojis":[],"tags":[],"mentions":[],"reactionEmojis":[]}"""

    private fun user(id: String, name: String) = """{"id":"$id","username":"$name","name":"$name display","emojis":[]}"""

    @Test
    fun boostShowsTheBoostedTootUnderItsAuthorWithTheBoostLine() {
        val boosted = status(""""id":"10","account":${account("3", "author")},"content":"<p>boosted text</p>"""")
        // The outer status is by "booster" and holds the boosted status in reblog. The row shows
        // the boosted author's name and body.
        val boost = toot(status(""""id":"11","account":${account("2", "booster")},"reblogs_count":3,"reblog":$boosted"""))
        val holder = bind(adapterOf(listOf(boost)))

        assertTrue(holder.binding.nameLineText.text.contains("author display"))
        assertEquals("boosted text", holder.binding.bodyText.text.toString().trim())
        val boostLines = listOf(holder.binding.topRTAreaComposeView, holder.binding.bottomRTAreaComposeView)
        // Exactly one of the top and bottom boost lines is shown.
        assertEquals(1, boostLines.count { it.visibility == View.VISIBLE })

        // Boosts hidden by the tab's setting: the row shows nothing.
        val hidden = bind(adapterOf(listOf(boost), TimelineAdapterConfig().apply { disableRetweets = true }))
        // Both the body and the divider are GONE, so the hidden boost takes no visible space.
        assertEquals(View.GONE, hidden.binding.bodyText.visibility)
        assertEquals(View.GONE, hidden.binding.myListDivider.visibility)
    }

    @Test
    fun renoteShowsTheRenotedNoteAndAQuoteShowsItsQuoteArea() {
        val renoted = noteJson(""""id":"n1","user":${user("u1", "author")},"text":"renoted text"""")
        val renote = note(noteJson(""""id":"n2","user":${user("u2", "renoter")},"renote":$renoted"""))
        val renoteRow = bind(adapterOf(listOf(renote)))
        assertTrue(renoteRow.binding.nameLineText.text.contains("author display"))
        assertEquals("renoted text", renoteRow.binding.bodyText.text.toString().trim())
        // A renote with no text of its own shows the renoted note directly, and the quote area
        // stays hidden.
        assertEquals(View.GONE, renoteRow.binding.quoteAreaComposeView.visibility)

        // A renote with text of its own is a quote: the note itself, with the renoted one quoted.
        val quote = note(noteJson(""""id":"n3","user":${user("u2", "quoter")},"text":"my comment","renote":$renoted"""))
        val quoteRow = bind(adapterOf(listOf(quote)))
        assertTrue(quoteRow.binding.nameLineText.text.contains("quoter display"))
        assertEquals("my comment", quoteRow.binding.bodyText.text.toString().trim())
        // Here the quote area is shown, and the name line and body belong to the quoting note.
        assertEquals(View.VISIBLE, quoteRow.binding.quoteAreaComposeView.visibility)
    }

    @Test
    fun calckeyTootLosesOnlyItsLastParagraph() {
        val calckey = AccountId("1").withInstance(InstanceName("calckey.example"))
        // Instance info for calckey.example is cached under account 0 with this version string,
        // and the row's account is on that same instance. Trace: of the three paragraphs, only
        // "three" is dropped.
        AccountCacheFileDataStore(AccountId("0"), "instance_info_calckey.example.json")
            .saveAsString("""{"uri":"calckey.example","version":"3.0.0 (compatible; Calckey 13.1.0)"}""")
        val toot = toot(status(""""id":"50","account":${account("3", "author")},"content":"<p>one</p><p>two</p><p>three</p>""""))
        val body = bind(adapterOf(listOf(toot), account = calckey)).binding.bodyText.text.toString()

        // The body text is the assertion message, so a failure shows what was drawn.
        assertTrue(body, body.contains("one") && body.contains("two"))
        assertFalse(body, body.contains("three"))
    }

    @Test
    fun pollWithAChoiceWithoutVotesShowsItsResults() {
        // "yes" has 3 votes and "no" has no votes field, so the shares are 3 of 3 = 100% and 0%.
        val poll = note(noteJson(""""id":"n4","user":${user("u1", "author")},"text":"which?",
            "poll":{"choices":[{"text":"yes","votes":3,"isVoted":true},{"text":"no"}]}"""))
        val voteText = bind(adapterOf(listOf(poll))).binding.voteText

        assertEquals(View.VISIBLE, voteText.visibility)
        assertTrue(voteText.text.toString(), voteText.text.contains("yes\n  100%") && voteText.text.contains("no\n  0%"))
    }

    @Test
    fun contentWarningHidesTheBodyUntilItsButtonIsTapped() {
        val cw = toot(status(""""id":"20","account":${account("3", "author")},"content":"<p>hidden body</p>","spoiler_text":"spoiler!""""))
        val adapter = adapterOf(listOf(cw))
        val holder = bind(adapter)
        assertEquals("spoiler!", holder.binding.spoilerText.text.toString().trim())
        assertEquals(View.GONE, holder.binding.bodyText.visibility)
        assertEquals(View.VISIBLE, holder.binding.spoilerButton.visibility)

        // The click toggles the warning, and rebinding position 0 applies the new state to the
        // body.
        holder.binding.spoilerButton.performClick()
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.binding.bodyText.visibility)
    }

    @Test
    fun mutedTootIsHiddenOnlyWhileMuteIsOn() {
        val muted = toot(status(""""id":"30","account":${account("3", "author")},"content":"<p>a muted word</p>""""))
        // The mute result is cached for status id "30" as a word match, so mute handling reads it
        // from the cache.
        SharedAppCache.sMuteStatusIdCache.put("30", MuteCheckResult.Word)

        // The cached result hides the body only when enableMute is set; isMuting reports the same
        // state for the position.
        val on = TimelineAdapterConfig().apply { enableMute = true }
        val onAdapter = adapterOf(listOf(muted), on)
        assertEquals(View.GONE, bind(onAdapter).binding.bodyText.visibility)
        assertTrue(onAdapter.isMuting(0))

        val offAdapter = adapterOf(listOf(muted))
        assertEquals(View.VISIBLE, bind(offAdapter).binding.bodyText.visibility)
        assertFalse(offAdapter.isMuting(0))
    }

    @Test
    fun sensitivePictureIsShownAsItsBlurhashInTheFirstSlot() {
        // A global setting: sensitive images are drawn as their blurhash.
        TPConfig.displaySensitiveImagesAsBlur.value = true
        val withPicture = toot(
            status(
                """"id":"40","account":${account("3", "author")},"content":"<p>a picture</p>","sensitive":true,
                   "media_attachments":[{"id":"m1","type":"image","url":"https://mastodon.example/m1.png",
                   "preview_url":"https://mastodon.example/m1_small.png","blurhash":"LEHV6nWB2yk8pyo0adR*.7kCMdnj"}]"""
            )
        )
        val holder = bind(adapterOf(listOf(withPicture)))
        val first = holder.photoImages[0].photoImage
        // With one attachment only slot 0 is used, and every other slot is GONE.
        holder.photoImages.drop(1).forEach { assertEquals(View.GONE, it.photoImage.visibility) }

        // The blurhash is decoded off the main thread, then drawn; no network load is made.
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds, idling the main looper so the posted draw can run.
        while (first.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(View.VISIBLE, first.visibility)
        // The tag records the preview URL with "(success)", which shows the small preview was the
        // image that was drawn.
        assertEquals("https://mastodon.example/m1_small.png(success)", first.tag)
    }
}
