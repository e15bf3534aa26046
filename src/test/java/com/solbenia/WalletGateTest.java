/*
 * Exercises the wallet's entry gate against a Robolectric-hosted MainActivity. Each test starts
 * AppHost, logs in and gives the phone fingerprint hardware with one enrolled finger. It then
 * builds the activity and clicks the drawer's wallets entry, so the PIN screen fills the frame
 * container. The helpers read whichever fragment fills that container and wrap checks as
 * Callables, which AppHost.waitFor is given for outcomes that depend on a server answer. The cases
 * are rejected and accepted PINs, the forgot-PIN email dialog, a successful fingerprint, and
 * typing the PIN inside the fingerprint dialog instead.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quaratra.group.R;
import com.solbenia.fingerauth.FingerprintAuthenticationDialogFragment;
import com.solbenia.fragments.MyWallets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Callable;

/** The wallet gate: MY WALLET from the drawer, then the wallet PIN, forgot PIN, or the fingerprint dialog. */
@RunWith(RobolectricTestRunner.class)
public class WalletGateTest {

    /**
     * Built fresh in every setUp, so no fragment or dialog state carries from one test to the
     * next.
     */
    private MainActivity main;
    /**
     * Kept as a field so fingerprintOpensTheWalletMenu can make the same shadow report a
     * successful scan after setUp configured it.
     */
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        // The host is started and logged in before MainActivity is built further down.
        AppHost.start();
        AppHost.login();
        Application app = RuntimeEnvironment.getApplication();
        // The host's phone has fingerprint hardware with one enrolled finger.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Shadow.extract returns Robolectric's shadow of the system FingerprintManager, which lets
        // the test set hardware and enrolment state and fire a result later.
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // setup() drives the activity through create, start and resume so its views exist before
        // the drawer click.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("restart", "0")).setup().get();
        main.findViewById(R.id.wallets).performClick();
        // Runs the work the click posted to the main looper, so the fragment transaction has
        // finished before any test reads shown().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Returns null while no fragment is attached to the container.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private Callable<Boolean> alertSays(final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // The check is false while no alert exists and true only when the message matches
                // exactly, so a near match never passes.
                return alert != null && message.equals(shadowOf(alert).getMessage().toString());
            }
        };
    }

    private Callable<Boolean> showing(final Class<?> screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(shown());
            }
        };
    }

    /**
     * Precondition: the current fragment's view holds both the pin field and the wallet login
     * button.
     */
    private void login(String pin) {
        ((EditText) shown().getView().findViewById(R.id.pin)).setText(pin);
        shown().getView().findViewById(R.id.btn_loginWallet).performClick();
    }

    @Test
    public void walletPinOpensTheWalletMenu() throws Exception {
        assertTrue(shown() instanceof MyWallets);
        assertEquals("MY WALLET", MainActivity.title.getText().toString());

        // A two-digit PIN is checked at once without waiting, because its alert is already up
        // after the click; the wrong and the right four-digit PINs go through waitFor because
        // their answer comes back asynchronously.
        login("12");
        assertTrue(alertSays("Invalid pin!. Please try again.").call());
        login("9999");
        AppHost.waitFor(alertSays("The wallet PIN is incorrect."));
        login("1234");
        AppHost.waitFor(showing(MyWalletsList.class));
    }

    @Test
    public void forgotPinSendsTheResetLinkAndThePinStillOpensTheWallet() throws Exception {
        shown().getView().findViewById(R.id.forgot_pin).performClick();
        EditText email = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email_id);
        email.setText("nobody@example.com");
        // IME_ACTION_DONE on the email field submits it, so no button tap is needed; the
        // unregistered address must give its own alert first.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.waitFor(alertSays("This email address has not been registered. Please enter a registered email address."));
        email.setText("demo@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.waitFor(alertSays("We have sent a reset password link to your email. Please follow the steps."));
        // Asking for a reset link leaves the existing PIN working.
        login("1234");
        AppHost.waitFor(showing(MyWalletsList.class));
    }

    @Test
    public void fingerprintOpensTheWalletMenu() throws Exception {
        // MainActivity exposes the fingerprint button as a static field, read here without going
        // through a fragment.
        assertEquals(View.VISIBLE, MainActivity.btn.getVisibility());
        MainActivity.btn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fingerprint dialog is a support fragment found by the tag "PLATINUM CLUB", not a
        // platform Dialog.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PLATINUM CLUB") instanceof FingerprintAuthenticationDialogFragment);

        // Fires the success callback on the shadow's pending authentication; idling then applies
        // the resulting fragment switch.
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof MyWalletsList);
    }

    @Test
    public void fingerprintDialogTakesTheWalletPinInstead() throws Exception {
        MainActivity.btn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = main.getSupportFragmentManager().findFragmentByTag("PLATINUM CLUB").getView();
        // The same second button first reveals the password field and later submits what was typed
        // in it.
        dialog.findViewById(R.id.second_dialog_button).performClick();
        EditText password = (EditText) dialog.findViewById(R.id.password);
        assertEquals(View.VISIBLE, password.getVisibility());

        password.setText("9999");
        dialog.findViewById(R.id.second_dialog_button).performClick();
        final android.widget.TextView status = (android.widget.TextView) dialog.findViewById(R.id.fingerprint_status);
        // A wrong PIN is reported in the dialog's status text (the pin_wrong string), not in an
        // alert, so the poll reads that TextView.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(main.getString(R.string.pin_wrong));
            }
        });
        password.setText("1234");
        dialog.findViewById(R.id.second_dialog_button).performClick();
        AppHost.waitFor(showing(MyWalletsList.class));
    }
}
