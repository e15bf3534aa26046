// Stand-in for the Facebook SDK's user profile (sign-in service, not served here).
// No profile is ever fetched here, so none exists.
package com.facebook;

public final class Profile {

    private Profile() {
    }
}
