// Stand-in for Play in-app review's ReviewManager: no store is reachable, so requestReviewFlow
// always succeeds with a ReviewInfo and launchReviewFlow shows nothing, completes, and is counted
// so a host can see that the review flow was launched.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * This is a class here, while in Play Core ReviewManager is an interface.
 */
public class ReviewManager {
    private static int launchCount;
    private static Activity lastLaunchActivity;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Task<ReviewInfo> task = new Task<>();
        task.setResult(new ReviewInfo());
        return task;
    }

    /** Completes whether or not anything was shown, as the real flow does. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            throw new IllegalArgumentException("reviewInfo must come from requestReviewFlow");
        }
        synchronized (ReviewManager.class) {
            launchCount++;
            lastLaunchActivity = activity;
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** Host side: how many review flows were launched. */
    public static synchronized int getLaunchCount() {
        return launchCount;
    }

    /** Host side: the activity the last review flow was launched over. */
    public static synchronized Activity getLastLaunchActivity() {
        return lastLaunchActivity;
    }

    /** Host side: forgets earlier launches. */
    public static synchronized void resetLaunches() {
        launchCount = 0;
        lastLaunchActivity = null;
    }
}
