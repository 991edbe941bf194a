package com.fennoria.config_impl

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat
import com.fennoria.config_impl.ui.BottomToolbarConfigFragment
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.config_impl.ui.MenuIconColorFragment
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The bottom toolbar page and the menu icon colour page opened from the settings list: what they
 * change is what the main screen's toolbar (BottomToolbarConfig) and the menus' icons (FuncColor)
 * read back.
 */
@RunWith(RobolectricTestRunner::class)
class ToolbarMenuIconSettingsTest {

    private fun ConfigActivity.open(titleRes: Int): Fragment {
        val main = supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == getString(titleRes) }.performClick()
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.main_nav_host)!!
    }

    private fun tapRow(index: Int) {
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val row = dialog.listView.adapter.getView(index, null, dialog.listView)
        fun clickable(v: View): View? = if (v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }
        clickable(row)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun reload() = TPConfig(MyLogger("[test]")).load()

    /**
     * A tap on the preview's first button picks its function (search, the second entry), a long
     * press on the second picks its colour (the first selectable one); the toolbar's slots take
     * both, and the preview shows the new function.
     */
    @Test
    fun theToolbarPageSetsTheButtonsTheMainScreenShows() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val page = activity.open(R.string.config_toolbar) as BottomToolbarConfigFragment
        assertEquals(activity.getString(R.string.config_toolbar), activity.findViewById<android.widget.TextView>(R.id.alternativeTitle)!!.text)
        val root = page.requireView()

        root.findViewById<View>(R.id.button1)!!.performClick()
        tapRow(1)
        root.findViewById<View>(R.id.button2)!!.performLongClick()
        tapRow(0)

        reload()
        assertEquals(BottomToolbarFunction.SEARCH, BottomToolbarConfig.buttons[0].function)
        assertEquals(TPColor.SELECTABLE_COLORS[0], BottomToolbarConfig.buttons[1].color)
        assertEquals(activity.getString(R.string.menu_search), root.findViewById<View>(R.id.button1)!!.contentDescription)
    }

    /**
     * The transparency box and the height dialog are kept by the app's settings; the preview
     * drops its divider when transparent.
     */
    @Test
    fun theToolbarPageKeepsItsHeightAndTransparency() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val root = activity.open(R.string.config_toolbar).requireView()
        val transparentBefore = BottomToolbarConfig.transparent

        root.findViewById<View>(R.id.transparent_toolbar_check)!!.performClick()
        root.findViewById<View>(R.id.toolbar_height_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // 32

        BottomToolbarConfig.height = 0
        reload()
        assertEquals(!transparentBefore, BottomToolbarConfig.transparent)
        assertEquals(32, BottomToolbarConfig.height)
        assertEquals(if (transparentBefore) View.VISIBLE else View.GONE, root.findViewById<View>(R.id.my_list_divider)!!.visibility)
    }

    /**
     * A label colour picked for the tweet actions is what the reply icon of the menus takes;
     * "default colour" gives the default back.
     */
    @Test
    fun theMenuIconColorPageColoursTheMenusIcons() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val page = activity.open(R.string.config_menu_icon_color) as PreferenceFragmentCompat
        val twact = page.preferenceScreen.getPreference(0)
        assertEquals(activity.getString(R.string.config_menu_icon_color_twact), twact.title)

        twact.performClick()
        tapRow(1 + 4) // after "default colour": white, white, black, black, red
        reload()
        assertEquals(ColorLabel.allColorBoxes[4].color, FuncColor.twitterAction)
        assertEquals(TPColor.COLOR_RED1, TPIcons.reply.color)

        twact.performClick()
        tapRow(0)
        reload()
        assertEquals(FuncColor.DEFAULT_TWITTER_ACTION, FuncColor.twitterAction)
    }
}
