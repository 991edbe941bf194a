/*
 * Stand-in for the app's com.fennoria.review.ReviewHelper (review/** stays out of the build: it
 * asks the Play In-App Review API, which no registry here serves, and opens a review dialog whose
 * classes no file holds). It never shows a review: the store review can't be had, so a request
 * reports false, as the real helper does when the review info can't be fetched.
 */
package com.fennoria.review;

import android.app.Activity;
import java.util.function.Consumer;

public class ReviewHelper {

    public ReviewHelper(Activity activity, Object logger) {
    }

    public void showReviewDialog(Consumer<Boolean> onComplete) {
        onComplete.accept(false);
    }

    public void showReviewDialogIfNeeded(Object firebaseAnalytics) {
    }
}
