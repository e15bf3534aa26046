// Stand-in for the Facebook SDK's app-events logger (an analytics service, not served here).
// It sends nothing anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
