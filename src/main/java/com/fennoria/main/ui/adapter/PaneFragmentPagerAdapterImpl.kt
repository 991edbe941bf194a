package com.fennoria.main.ui.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.fennoria.core.FennoRiaInterface
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.pf_api.PagerFragment
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The pager's pages: one fragment per tab of the activity's deck, created by the pane type's use
 * case (through the FragmentProvider). The fragments the pager holds are kept by position, so the
 * activity can reach the one at a tab.
 */
@Suppress("DEPRECATION")
class PaneFragmentPagerAdapterImpl(
    private val tp: FennoRiaInterface,
    fragmentManager: FragmentManager,
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), KoinComponent {

    // injected by PaneFragmentPagerAdapterImpl_MembersInjector, or else taken from Koin
    lateinit var createFragmentByPaneTypeUseCase: CreateFragmentByPaneTypeUseCase

    private val fragments = SparseArray<Fragment>()

    override fun getCount(): Int = tp.viewModel.tabCount

    override fun getItem(position: Int): Fragment {
        if (!::createFragmentByPaneTypeUseCase.isInitialized) {
            createFragmentByPaneTypeUseCase = get()
        }
        val paneInfo = tp.viewModel.paneInfo(position)
        tp.logger.dd { "getItem[$position][${paneInfo.type}]" }
        return createFragmentByPaneTypeUseCase.create(tp.fragmentProvider, position, paneInfo)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    /**
     * A page stays while the deck holds its pane at its place (a tab's title or settings changed);
     * pages are made anew after the deck changed (notifyDataSetChanged).
     */
    override fun getItemPosition(obj: Any): Int {
        val position = fragments.keyAt(fragments.indexOfValue(obj as Fragment).takeIf { it >= 0 } ?: return POSITION_NONE)
        return if (obj is PagerFragment && position < count && tp.viewModel.paneInfo(position) == obj.paneInfo) POSITION_UNCHANGED else POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? =
        tp.viewModel.getTabTitle(position)?.title

    /**
     * The fragment the pager holds at the position, or null when it holds none there.
     */
    fun getFragment(position: Int): Fragment? = fragments.get(position)
}
