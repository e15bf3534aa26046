// Stand-in for the Facebook SDK's profile tracker (sign-in service, not served here).
// No profile is fetched here, so a tracker is never called.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
