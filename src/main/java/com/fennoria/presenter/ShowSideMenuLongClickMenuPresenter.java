/*
 * Builds the long-press menu for a side-menu tab and routes each choice to a rename, keyword or
 * color dialog. show picks the PaneInfo at the given position in the host's mPaneInfoList, and
 * showItemMenu fills two parallel lists of rows and actions. The click handler then maps a row
 * index back to its action. Both edit paths end the same way: they save the tab list when
 * getFennoRiaType() is 0 and then rebuild the side menu, so the change shows at once.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.b.a.a.a.a_2;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.PageConfigActivity;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.DialogHelper;

public final class ShowSideMenuLongClickMenuPresenter {
    /**
     * Host activity: it supplies the Context for every dialog, owns mPaneInfoList, and performs
     * the save and the side-menu rebuild.
     */
    final FennoRia tp;

    public ShowSideMenuLongClickMenuPresenter(FennoRia tp) {
        this.tp = tp;
    }

    /**
     * Saves the tab list only when getFennoRiaType() is 0, then rebuilds the side menu so the new
     * name shows. changeTabColor runs the same steps in its callback, so keep the two in step.
     */
    final void afterTabNameChangedLogic() {
        if (tp.getFennoRiaType() == 0) {
            tp.savePaneInfoList(tp.mPaneInfoList, -1L);
        }
        tp.setupSideMenu();
    }

    /**
     * Opens the color dialog for this tab. The Runnable repeats the save-then-rebuild steps of
     * afterTabNameChangedLogic once the dialog calls it.
     */
    final void changeTabColor(PaneInfo pi) {
        PageConfigActivity.Companion.showTabColorChangeDialog((Context) tp, pi, (Runnable) new Runnable() {
            public final void run() {
                if (ShowSideMenuLongClickMenuPresenter.this.tp.getFennoRiaType() == 0) {
                    ShowSideMenuLongClickMenuPresenter.this.tp.savePaneInfoList(ShowSideMenuLongClickMenuPresenter.this.tp.mPaneInfoList, -1L);
                }
                ShowSideMenuLongClickMenuPresenter.this.tp.setupSideMenu();
            }
        });
    }

    /**
     * Rows go into iconItems and actions in lockstep, so row i triggers actions.get(i). The cancel
     * row is appended to iconItems alone, so its index equals actions.size(). For a LIST tab the
     * rows are 0 rename, 1 color, 2 cancel; a SEARCH tab with no search name gets only 0 color and
     * 1 cancel.
     */
    private void showItemMenu(PaneInfo pi) {
        DialogHelper.Builder dialogBuilder = new DialogHelper.Builder((Context) tp);
        dialogBuilder.setTitle((CharSequence) pi.getDefaultPageTitle((Context) tp));
        List<IconItem> iconItems = new ArrayList<>();
        List<MenuAction> actions = new ArrayList<>();
        // A null type, or any type other than SEARCH and LIST, skips the switch and leaves only
        // the color and cancel rows.
        if (pi.type != null) {
            switch(pi.type) {
                case SEARCH:
                    // The keyword row appears only when the search tab has a name to edit.
                    if (pi.getSearchName() != null) {
                        iconItems.add(IconUtil.createIconItem((Context) tp, R.string.menu_change_keyword, a_2.SEARCH, FuncColor.config));
                        actions.add(MenuAction.CHANGE_TAB_KEYWORD);
                    }

                    break;
                case LIST:
                    iconItems.add(IconUtil.createIconItem((Context) tp, R.string.menu_change_name, a_2.LIST, FuncColor.config));
                    actions.add(MenuAction.CHANGE_TAB_NAME);
                    break;
            }
        }

        // The color row shows the tab's own icon rather than a fixed one.
        iconItems.add(IconUtil.createIconItem((Context) tp, R.string.change_color, pi.getIconId(), FuncColor.config));
        actions.add(MenuAction.CHANGE_TAB_COLOR);
        iconItems.add(IconUtil.createIconItem((Context) tp, R.string.menu_cancel, a_2.STOP, 0));
        dialogBuilder.setAdapter((ListAdapter) IconAlertDialogUtil.createAdapter((Context) tp, (List) iconItems), (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int idx) {
                // An index at or past actions.size() belongs to the cancel row, so tapping it only
                // closes the dialog.
                if (idx < actions.size()) {
                    MenuAction action = (MenuAction) actions.get(idx);
                    switch (action) {
                        case CHANGE_TAB_NAME:
                            // The tab type is checked again before the dialog opens. Both cases
                            // open the same ShowChangeTabNameDialogPresenter dialog and differ
                            // only in which type they accept.
                            if (pi.type == PaneType.LIST) {
                                ShowChangeTabNameDialogPresenter.INSTANCE.show((Context) tp, pi, (Runnable) (new Runnable() {
                                    public final void run() {
                                        afterTabNameChangedLogic();
                                    }
                                }));
                            }
                            break;
                        case CHANGE_TAB_KEYWORD:
                            if (pi.type == PaneType.SEARCH) {
                                ShowChangeTabNameDialogPresenter.INSTANCE.show((Context) tp, pi, (Runnable) (new Runnable() {
                                    public final void run() {
                                        afterTabNameChangedLogic();
                                    }
                                }));
                            }
                            break;
                        case CHANGE_TAB_COLOR:
                            changeTabColor(pi);
                    }

                }
            }

        }));
        dialogBuilder.show();
    }

    public final void show(int position) {
        // Ignored unless getFennoRiaType() is 0 and position lies inside mPaneInfoList. With 3
        // tabs, positions 0 to 2 open the menu, and -1 or 3 do nothing.
        if (tp.getFennoRiaType() == 0 && position >= 0 && position < tp.mPaneInfoList.size()) {
            PaneInfo pi = (PaneInfo) tp.mPaneInfoList.get(position);
            showItemMenu(pi);
        }

    }
}
