// Stand-in for the Facebook SDK's token tracker (sign-in service, not served here).
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!AccessToken.TRACKERS.contains(this)) {
            AccessToken.TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        AccessToken.TRACKERS.remove(this);
    }
}
