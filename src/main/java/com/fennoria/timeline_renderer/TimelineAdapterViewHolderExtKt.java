/*
 * Toggles which child views of a timeline row holder are visible, and puts shared listeners and
 * tags on its image views, through static helpers that take the holder as their first argument.
 * The three showAs methods each choose one row layout (pager, dummy spacer or status) by setting
 * the pager icon, refresh progress, label indicator and spacer. Each of them passes the status
 * block through _showStatusArea, which gives showQuoteArea the same flag. mute hides what the
 * modes hide plus the selected mark and divider, and no showAs method turns those two back on.
 * Visibility 0 is VISIBLE and 8 is GONE, so a hidden view takes no layout space.
 */
package com.fennoria.timeline_renderer;

import android.view.View;

import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder;

public final class TimelineAdapterViewHolderExtKt {
    /**
     * Puts the status block's views in one array so a single flag sets them all: true gives
     * VISIBLE (0) and false gives GONE (8). The quote area then gets the same flag, so showing the
     * status area also shows the quote views, and a row without a quote needs a later
     * showQuoteArea(holder, false). A null from any getter here would throw in the loop.
     */
    public static final void _showStatusArea(TimelineAdapterViewHolder $this$_showStatusArea, boolean visible) {
        View[] views = {$this$_showStatusArea.getStatusAreaLeftTopSpace(), $this$_showStatusArea.getThumbImage(), $this$_showStatusArea.getReplyUserIcon(), $this$_showStatusArea.getNameLineText(), $this$_showStatusArea.getDateText(), $this$_showStatusArea.getBodyText(), $this$_showStatusArea.getPhotoImage1(), $this$_showStatusArea.getPhotoImage1VideoMark(), $this$_showStatusArea.getPhotoImage2(), $this$_showStatusArea.getPhotoImage2VideoMark(), $this$_showStatusArea.getPhotoImage3(), $this$_showStatusArea.getPhotoImage3VideoMark(), $this$_showStatusArea.getPhotoImage4(), $this$_showStatusArea.getPhotoImage4VideoMark(), $this$_showStatusArea.getPhotoImage5(), $this$_showStatusArea.getPhotoImage5VideoMark(), $this$_showStatusArea.getFavoriteSourceLineText(), $this$_showStatusArea.getLinearLayoutForRTLine(), $this$_showStatusArea.getStatusAreaLeftBottomSpace()};
        for (View view : views) {
            view.setVisibility(visible ? 0 : 8);
        }
        showQuoteArea($this$_showStatusArea, visible);
    }

    /**
     * Hides only the five photos and their video marks; the other status views and the quote photo
     * keep their current visibility.
     */
    public static final void hidePhotoArea(TimelineAdapterViewHolder $this$hidePhotoArea) {
        $this$hidePhotoArea.getPhotoImage1().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage2().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage3().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage4().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage5().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage1VideoMark().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage2VideoMark().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage3VideoMark().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage4VideoMark().setVisibility(8);
        $this$hidePhotoArea.getPhotoImage5VideoMark().setVisibility(8);
    }

    /**
     * Differs from showAsDummySpacerMode in also hiding the selected mark and divider and in
     * leaving the dummy spacer GONE, so none of the views handled here stay visible.
     */
    public static final void mute(TimelineAdapterViewHolder $this$mute) {
        $this$mute.getPagerMoreIcon().setVisibility(8);
        $this$mute.getPagerRefreshProgress().setVisibility(8);
        $this$mute.getTweetSelectedMark().setVisibility(8);
        _showStatusArea($this$mute, false);
        $this$mute.getLeftLabelColorIndicator().setVisibility(8);
        $this$mute.getDummySpacer().setVisibility(8);
        $this$mute.getDivider().setVisibility(8);
    }

    /**
     * Gives each photo and its video mark the same tag string: photo 3 and mark 3 both carry
     * "dummy image url3", so reading the tag from either view returns the same value. Visibility
     * and image content are left unchanged.
     */
    public static final void setDummyUrlToPhotoImages(TimelineAdapterViewHolder $this$setDummyUrlToPhotoImages) {
        $this$setDummyUrlToPhotoImages.getPhotoImage1().setTag("dummy image url1");
        $this$setDummyUrlToPhotoImages.getPhotoImage2().setTag("dummy image url2");
        $this$setDummyUrlToPhotoImages.getPhotoImage3().setTag("dummy image url3");
        $this$setDummyUrlToPhotoImages.getPhotoImage4().setTag("dummy image url4");
        $this$setDummyUrlToPhotoImages.getPhotoImage5().setTag("dummy image url5");
        $this$setDummyUrlToPhotoImages.getPhotoImage1VideoMark().setTag("dummy image url1");
        $this$setDummyUrlToPhotoImages.getPhotoImage2VideoMark().setTag("dummy image url2");
        $this$setDummyUrlToPhotoImages.getPhotoImage3VideoMark().setTag("dummy image url3");
        $this$setDummyUrlToPhotoImages.getPhotoImage4VideoMark().setTag("dummy image url4");
        $this$setDummyUrlToPhotoImages.getPhotoImage5VideoMark().setTag("dummy image url5");
    }

    /**
     * One listener serves the thumbnail, reply icon, five photos and five marks, so it has to tell
     * them apart from the View passed to onClick. Passing null clears the click listener on all of
     * them.
     */
    public static final void setImageClickListener(TimelineAdapterViewHolder $this$setImageClickListener, View.OnClickListener imageClickListener) {
        $this$setImageClickListener.getThumbImage().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getReplyUserIcon().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage1().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage2().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage3().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage4().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage5().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage1VideoMark().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage2VideoMark().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage3VideoMark().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage4VideoMark().setOnClickListener(imageClickListener);
        $this$setImageClickListener.getPhotoImage5VideoMark().setOnClickListener(imageClickListener);
    }

    /**
     * Covers the same views as setImageClickListener except the reply user icon, which keeps
     * whatever long-click listener it already had.
     */
    public static final void setImageLongClickListener(TimelineAdapterViewHolder $this$setImageLongClickListener, View.OnLongClickListener longClickListener) {
        $this$setImageLongClickListener.getThumbImage().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage1().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage2().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage3().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage4().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage5().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage1VideoMark().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage2VideoMark().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage3VideoMark().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage4VideoMark().setOnLongClickListener(longClickListener);
        $this$setImageLongClickListener.getPhotoImage5VideoMark().setOnLongClickListener(longClickListener);
    }

    /**
     * Unlike mute, it leaves the selected mark and divider as an earlier call left them.
     */
    public static final void showAsDummySpacerMode(TimelineAdapterViewHolder $this$showAsDummySpacerMode) {
        $this$showAsDummySpacerMode.getPagerMoreIcon().setVisibility(8);
        $this$showAsDummySpacerMode.getPagerRefreshProgress().setVisibility(8);
        _showStatusArea($this$showAsDummySpacerMode, false);
        $this$showAsDummySpacerMode.getLeftLabelColorIndicator().setVisibility(8);
        $this$showAsDummySpacerMode.getDummySpacer().setVisibility(0);
    }

    /**
     * Makes the more icon and the refresh progress VISIBLE together, and hides the status and
     * quote block, the label indicator and the spacer.
     */
    public static final void showAsPagerMode(TimelineAdapterViewHolder $this$showAsPagerMode) {
        $this$showAsPagerMode.getPagerMoreIcon().setVisibility(0);
        $this$showAsPagerMode.getPagerRefreshProgress().setVisibility(0);
        _showStatusArea($this$showAsPagerMode, false);
        $this$showAsPagerMode.getLeftLabelColorIndicator().setVisibility(8);
        $this$showAsPagerMode.getDummySpacer().setVisibility(8);
    }

    /**
     * The only mode that shows the status block (and with it the quote area) and the left label
     * indicator.
     */
    public static final void showAsStatusMode(TimelineAdapterViewHolder $this$showAsStatusMode) {
        $this$showAsStatusMode.getPagerMoreIcon().setVisibility(8);
        $this$showAsStatusMode.getPagerRefreshProgress().setVisibility(8);
        _showStatusArea($this$showAsStatusMode, true);
        $this$showAsStatusMode.getLeftLabelColorIndicator().setVisibility(0);
        $this$showAsStatusMode.getDummySpacer().setVisibility(8);
    }

    /**
     * Called from _showStatusArea, and can also be called on its own afterwards to override only
     * the quote part without touching the status views.
     */
    public static final void showQuoteArea(TimelineAdapterViewHolder $this$showQuoteArea, boolean visible) {
        View[] views = {$this$showQuoteArea.getQuoteAreaBorder(), $this$showQuoteArea.getQuoteNameLineText(), $this$showQuoteArea.getQuoteBodyText(), $this$showQuoteArea.getQuotePhotoImage1(), $this$showQuoteArea.getQuotePhotoImage1VideoMark()};
        for (View view : views) {
            view.setVisibility(visible ? 0 : 8);
        }
    }
}
