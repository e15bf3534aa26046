// Stand-in for the Facebook SDK's access token (sign-in service, not served here).
// The current token is the one the last completed login handed in; trackers hear each change.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class AccessToken {

    private static AccessToken currentAccessToken;
    static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(TRACKERS)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
        }
    }
}
