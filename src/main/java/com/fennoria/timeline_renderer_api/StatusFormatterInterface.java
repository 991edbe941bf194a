/*
 * Declares one method that fills a TextView with a status text, styled from its entities and extra
 * data and drawn with an image getter and a timing logger.
 */
package com.fennoria.timeline_renderer_api;

import android.text.Html;
import android.widget.TextView;

import jp.quasatro.util.SplitTimeLogger;

import twitter4j.EntitySupport;
import twitter4j.TweetComplementaryData;

public interface StatusFormatterInterface {
    void setTextWithSpans(final TextView text_status, final String orgText, final EntitySupport tweet, final TweetComplementaryData tcd, final Html.ImageGetter imgGetter, final boolean hasMedia, final SplitTimeLogger logger);
}
