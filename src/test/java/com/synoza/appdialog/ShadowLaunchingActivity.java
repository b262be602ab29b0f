/*
 * Makes Activity.startActivityIfNeeded start its intent through the real activity's startActivity,
 * which Robolectric records, and always answer true. The caller therefore takes the launch as
 * done, and the requestCode is ignored.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric has no system server to start an activity for startActivityIfNeeded (IntentHandler's
 * launcher path); this host part starts it the way startActivity does, so it is recorded.
 */
@Implements(Activity.class)
public class ShadowLaunchingActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activity.startActivity(intent);
        return true;
    }
}
