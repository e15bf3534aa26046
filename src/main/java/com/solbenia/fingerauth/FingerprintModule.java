/*
 * Supplies Dagger with fingerprint and key store objects. Each @Provides method builds its value
 * anew on every request, using the context passed to the constructor. Lookup failures for the key
 * store, key generator or cipher become unchecked RuntimeExceptions that carry the cause, so
 * injection itself fails instead of continuing without the object.
 */
package com.solbenia.fingerauth;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import dagger.Module;
import dagger.Provides;

/**
 * The fingerprint objects MainActivity asks for: the system services, the dialog, and the AES/CBC
 * cipher, key store and key generator of the phone's "AndroidKeyStore".
 */
@Module
public class FingerprintModule {

    /**
     * The context handed in by the Application; both system services are looked up from it.
     */
    private final Context mContext;

    public FingerprintModule(Context context) {
        mContext = context;
    }

    @Provides
    FingerprintManager providesFingerprintManager() {
        return mContext.getSystemService(FingerprintManager.class);
    }

    @Provides
    KeyguardManager providesKeyguardManager() {
        return mContext.getSystemService(KeyguardManager.class);
    }

    @Provides
    FingerprintAuthenticationDialogFragment providesDialogFragment() {
        return new FingerprintAuthenticationDialogFragment();
    }

    @Provides
    KeyStore providesKeystore() {
        try {
            // The key store comes back unloaded; callers must call load on it before reading or
            // writing keys.
            return KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    @Provides
    KeyGenerator providesKeyGenerator() {
        try {
            // Keys made by this generator are created and held inside AndroidKeyStore rather than
            // in app memory.
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
    }

    @Provides
    Cipher providesCipher() {
        try {
            // The transformation resolves to AES/CBC/PKCS7Padding. The cipher still has to be
            // initialised with a key before it can be used.
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }
}
