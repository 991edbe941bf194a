/*
 * Holds the icon, color and label for one tab entry in the side navigation, and turns clicks and
 * long clicks into one-shot events that an observer consumes.
 */
package com.fennoria.side_navigation;

import android.graphics.drawable.Drawable;

import com.fennoria.shared_core.lifecycle.SingleLiveEvent;

import g.r.ViewModel;

import jp.quasatro.util.MyLog;

import n.Unit;
import n.a0.d.Checks;

public final class TabListItemViewModel extends ViewModel {

    public Drawable tabIcon;
    public int color;
    public String text = "";
    /**
     * Carries Unit as its payload because only the fact of the click matters, not any value.
     */
    public final SingleLiveEvent<Unit> clickEvent = new SingleLiveEvent<>();
    public final SingleLiveEvent<Unit> longClickEvent = new SingleLiveEvent<>();

    public final Drawable getTabIcon() {
        return this.tabIcon;
    }

    public final int getColor() {
        return this.color;
    }

    public final String getText() {
        return this.text;
    }

    public final SingleLiveEvent<Unit> getClickEvent() {
        return this.clickEvent;
    }

    public final SingleLiveEvent<Unit> getLongClickEvent() {
        return this.longClickEvent;
    }

    public final void onClicked() {
        MyLog.dd("clicked " + this.text);
        this.clickEvent.call();
    }

    /**
     * Returns true so the long click counts as handled, following the OnLongClickListener
     * convention.
     */
    public final boolean onLongClicked() {
        MyLog.dd("long clicked " + this.text);
        this.longClickEvent.call();
        return true;
    }

    public final void setTabIcon(Drawable tabIcon) {
        this.tabIcon = tabIcon;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setText(String text) {
        // Rejects null, so text is never null, starting from its default of "".
        Checks.checkNotNullParameter(text, "<set-?>");
        this.text = text;
    }
}
