// Stand-in for the Facebook SDK's entry point (sign-in service, not served here).
// There is nothing to set up: logins run through LoginManager alone.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
