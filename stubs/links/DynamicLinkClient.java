// Stand-in for Play in-app review's ReviewManager: no store is reachable, so requestLinkData
// (requestReviewFlow) always succeeds with a LinkData and launch (launchReviewFlow) shows nothing,
// completes, and is counted so a host can see that the review flow was launched.
package links;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class DynamicLinkClient {
    private static int launchCount;
    private static Activity lastLaunchActivity;

    DynamicLinkClient() {
    }

    /** requestReviewFlow */
    public Task<LinkData> requestLinkData() {
        Task<LinkData> task = new Task<>();
        task.setResult(new LinkData());
        return task;
    }

    /** launchReviewFlow: completes whether or not anything was shown, as the real flow does. */
    public Task<Void> launch(Activity activity, LinkData linkData) {
        if (linkData == null) {
            throw new IllegalArgumentException("linkData must come from requestLinkData");
        }
        synchronized (DynamicLinkClient.class) {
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
