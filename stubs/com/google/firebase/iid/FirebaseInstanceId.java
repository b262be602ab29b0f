// Stand-in for Firebase's FirebaseInstanceId. No Google server is reachable, so the token is the
// one the host sets with setToken; without one there is none (null).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current token, or null when the host has set none. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            // Firebase's getToken would also start fetching a missing token, and this one never
            // does.
            return token;
        }
    }

    /** Host side: sets (or with null clears) the token Firebase would have issued. */
    public static synchronized void setToken(String newToken) {
        token = newToken;
    }
}
