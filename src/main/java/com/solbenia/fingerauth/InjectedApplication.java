package com.solbenia.fingerauth;

import android.app.Application;

import com.solbenia.MainActivity;

/**
 * The Application: it builds the component that hands MainActivity its fingerprint and key store
 * objects.
 */
public class InjectedApplication extends Application {

    private FingerprintComponent mComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        mComponent = DaggerFingerprintComponent.builder()
                .fingerprintModule(new FingerprintModule(this)).build();
    }

    public void inject(MainActivity activity) {
        mComponent.inject(activity);
    }
}
