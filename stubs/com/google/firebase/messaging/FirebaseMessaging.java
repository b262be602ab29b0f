// Stand-in for Firebase's FirebaseMessaging. No Google server is reachable: getToken answers the
// token the host set with FirebaseInstanceId.setToken, and fails with
// IOException("SERVICE_NOT_AVAILABLE") without one.
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            task.setResult(token);
        } else {
            task.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return task;
    }
}
