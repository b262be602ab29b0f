// Stand-in for Play in-app review's ReviewInfo: the opaque token handed from requestReviewFlow to
// launchReviewFlow. There is no store here, so it carries nothing.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
