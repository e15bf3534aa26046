/*
 * Dagger component that fills MainActivity's injected fields from FingerprintModule.
 */
package com.solbenia.fingerauth;

import com.solbenia.MainActivity;

import dagger.Component;

@Component(modules = FingerprintModule.class)
public interface FingerprintComponent {

    void inject(MainActivity activity);
}
