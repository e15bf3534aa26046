/*
 * Runs the app's entry screens under Robolectric as a user would, and supplies static helpers that
 * the other test classes in this package import. The tests walk the splash and intro pager to the
 * login screen, log in with a username and PIN, ask for a PIN reset through the forgot dialog, log
 * in with a known Facebook token, and log out from the main screen. The helpers read the newest
 * alert, type into fields, and wait through AppHost.waitFor for an alert message or a started
 * screen. They rely on AppHost, which setUp starts and tearDown stops around each test. Stored
 * results are read back through a new SessionManager on the application.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.quaratra.group.R;
import com.solbenia.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start, intro, log in, forgotten PIN and Facebook log in of a known member, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void introPagesLeadToTheLoginScreen() throws Exception {
        // ExploreActivity is built from the intent SplashActivity actually started, so the test
        // follows the real hand-off rather than an intent it makes itself.
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        ActivityController<ExploreActivity> controller = Robolectric.buildActivity(ExploreActivity.class, next).setup();
        ExploreActivity explore = controller.get();
        TextView skip = (TextView) explore.findViewById(R.id.skip);
        ViewPager pager = (ViewPager) explore.findViewById(R.id.viewPager);
        // Six pages, so index 5 is the last one: there the skip label reads DONE, and on an
        // earlier page such as 2 it reads SKIP INTRO.
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        assertEquals("DONE", skip.getText().toString());
        pager.setCurrentItem(2);
        assertEquals("SKIP INTRO", skip.getText().toString());

        // Turned, the page keeps its own slide.
        explore = controller.recreate().get();
        // The tag follows the "android:switcher:" plus pager id plus position form that
        // FragmentPagerAdapter gives its fragments, so this finds page 2 after recreation and
        // compares its title with the third slide's string.
        View slide = explore.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").getView();
        assertEquals(explore.getString(R.string.reg_slide3_title), ((TextView) slide.findViewById(R.id.title)).getText().toString());
        // The skip view is looked up again because recreate built new views, and the old reference
        // belongs to the destroyed activity.
        skip = (TextView) explore.findViewById(R.id.skip);

        skip.performClick();
        assertTrue(explore.isFinishing());
        next = shadowOf(explore).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A LoginActivity built from that intent must not finish on its own, so it really is the
        // screen the user lands on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
    }

    @Test
    public void memberLogsInWithUsernameAndPin() throws Exception {
        LoginActivity login = loginScreen();
        // An empty username with a valid PIN fails a local check, so the alert is read at once
        // without waiting.
        type(login, R.id.username, "");
        type(login, R.id.pin, "1234");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter your username or email and your 4 digit PIN!", alertMessage());

        type(login, R.id.username, "demo");
        // Three digits break the four-digit rule before anything is sent.
        type(login, R.id.pin, "123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Pin should be 4 digit! Please enter your 4 digit pin.", alertMessage());

        type(login, R.id.pin, "9999");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong PIN is judged by the server, so its alert arrives later and is awaited rather
        // than read at once.
        waitForAlert("Incorrect username or PIN.");

        type(login, R.id.pin, "1234");
        login.findViewById(R.id.btn_login).performClick();
        Intent main = waitForStart(login, MainActivity.class);
        assertTrue(login.isFinishing());
        // After login the session holds the member's details; demo with PIN 1234 belongs to Dana.
        assertEquals("Dana", new SessionManager(login).getUserDetails().get("firstName"));

        Robolectric.buildActivity(MainActivity.class, main).setup();
        // MainActivity.title is a static field, so it is read through the class once the main
        // screen is set up.
        assertEquals("MY DEALS", MainActivity.title.getText().toString());
    }

    @Test
    public void forgotPinSendsTheAddressToTheServer() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btn_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = (EditText) dialog.findViewById(R.id.email_id);

        email.setText("not-an-address");
        // Pressing Done on the keyboard submits the address; a malformed one is rejected locally
        // at once.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("This email address is invalid. Please enter valid email address.", alertMessage());

        email.setText("nobody@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForAlert("This email address has not been registered. Please enter a registered email address.");
        // The dialog closes once the server answers, so the forgot button is clicked again below
        // to get a fresh dialog and its email field.
        assertFalse(dialog.isShowing());

        login.findViewById(R.id.btn_forgot).performClick();
        email = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email_id);
        email.setText("demo@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForAlert("We have sent a reset password link to your email. Please follow the steps.");
    }

    @Test
    public void knownFacebookAccountLogsIn() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.fb_login_button).performClick();
        // The Facebook button starts an activity for result with ACTION_LOGIN, and the test
        // answers it itself with receiveResult.
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, facebook.getAction());

        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token-dana"));
        waitForStart(login, MainActivity.class);
        // The token fb-token-dana belongs to the member stored as demo, so the session now holds
        // that username.
        assertEquals("demo", new SessionManager(login).getUserDetails().get("username"));
    }

    @Test
    public void memberLogsOutFromTheDrawer() throws Exception {
        // AppHost.login gives the session a member before MainActivity opens; the "restart" extra
        // is "0", as in MainScreenTest.
        AppHost.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("restart", "0")).setup().get();
        main.findViewById(R.id.logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", String.valueOf(shadowOf(confirm).getMessage()));
        // The positive button confirms the logout.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = waitForStart(main, LoginActivity.class);
        // Logging out starts the login screen with a verify extra, finishes the main screen and
        // empties the saved token.
        assertTrue(next.hasExtra("verify"));
        assertTrue(main.isFinishing());
        assertEquals("", session().getToken());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
    }

    // ---- helpers

    static LoginActivity loginScreen() {
        // Builds a LoginActivity with no intent and runs it through setup, so each call gives a
        // fresh screen.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Replaces the text of the view with the given id; the cast fails if that view is not an
     * EditText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no alert or the newest one is hidden, so a dismissed alert
        // never matches; otherwise it returns the message as a string.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void waitForAlert(final String message) throws Exception {
        // Passes AppHost.waitFor a condition that holds once the newest showing alert has exactly
        // this message.
        AppHost.waitFor(() -> message.equals(alertMessage()));
    }

    /** Waits for the activity to start the given screen and returns the intent. */
    static Intent waitForStart(final Activity activity, final Class<?> screen) throws Exception {
        // A one-element array lets the lambda keep the intent it finds, since a lambda cannot
        // assign a local variable.
        final Intent[] started = new Intent[1];
        AppHost.waitFor(() -> {
            // Each check takes the next intent off the shadow's queue of started activities.
            // Intents for other screens, or without a component, are used up and skipped, so a
            // match is still found after unrelated starts.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                started[0] = next;
            // Once found, started[0] is kept, and later checks never clear it.
            return started[0] != null;
        });
        return started[0];
    }

    static SessionManager session() {
        // A new SessionManager on the application, used by tests to read what the screens saved.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }
}
