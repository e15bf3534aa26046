/*
 * Drives the registration of a Facebook login that matches no member, using helpers imported from
 * LoginActivityTest and RegisterActivityTest. Each test gets its form through formFor, which
 * clicks the Facebook button on a fresh login screen, answers the started activity with a token as
 * its result, and builds FBRegisterActivity from the intent the login screen then starts. The
 * first test carries the prefilled form through the terms check, PIN creation and a second
 * Facebook login with the same token. The second test checks how server rejections come back as
 * alerts when focus leaves a field or the form is submitted.
 */
package com.solbenia;

import static com.solbenia.LoginActivityTest.alertMessage;
import static com.solbenia.LoginActivityTest.type;
import static com.solbenia.LoginActivityTest.waitForAlert;
import static com.solbenia.LoginActivityTest.waitForStart;
import static com.solbenia.RegisterActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.quaratra.group.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A Facebook account with no member behind it registers through the prefilled form. */
@RunWith(RobolectricTestRunner.class)
public class FBRegisterActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void newFacebookAccountRegistersWithAPin() throws Exception {
        FBRegisterActivity form = formFor("fb-token-sam");
        // The prefilled texts come from the fb_data extra that formFor receives, so they describe
        // the account behind the token.
        assertEquals("Welcome, Sam Newman !", text(form, R.id.welcome_user));
        assertEquals("sam@example.com", text(form, R.id.email));
        assertEquals("male", text(form, R.id.gender));
        assertEquals("1988-11-03", text(form, R.id.dob));

        form.findViewById(R.id.btn_continue).performClick();
        // Continuing without ticking the accept box raises an alert instead of starting a screen.
        // Dismissing it matters because alertMessage reports only a dialog that is still showing.
        assertEquals("Please accept the terms and conditions first.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((CheckBox) form.findViewById(R.id.accept)).setChecked(true);
        form.findViewById(R.id.btn_continue).performClick();
        Intent next = waitForStart(form, CreatePinActivity.class);
        // The fbidentifier extra handed to CreatePinActivity carries the new member's identifier,
        // here "10002".
        assertEquals("10002", next.getStringExtra("fbidentifier"));

        CreatePinActivity createPin = Robolectric.buildActivity(CreatePinActivity.class, next).setup().get();
        // Both PIN fields get the same four digits, so the create button moves on to
        // WelcomeActivity.
        type(createPin, R.id.pin, "1357");
        type(createPin, R.id.confirm_pin, "1357");
        createPin.findViewById(R.id.btn_createac).performClick();
        next = waitForStart(createPin, WelcomeActivity.class);
        assertEquals("Sam", next.getStringExtra("user"));
        // session() reads the stored session, so the email here shows that the new account was
        // saved.
        assertEquals("sam@example.com", LoginActivityTest.session().getUserDetails().get("email"));

        // The account now answers the same Facebook login.
        LoginActivityTest.session().saveToken("");
        LoginActivity login = LoginActivityTest.loginScreen();
        login.findViewById(R.id.fb_login_button).performClick();
        // The result carries the same token used for registration, and this time the login screen
        // goes straight to MainActivity instead of the registration form.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token-sam"));
        waitForStart(login, MainActivity.class);
    }

    /** The server's 422 answers reach the form by the field that was checked. */
    @Test
    public void serverChecksOfUsernameEmailAndTheWholeForm() throws Exception {
        final FBRegisterActivity form = formFor("fb-token-sam");
        EditText username = (EditText) form.findViewById(R.id.username);
        EditText email = (EditText) form.findViewById(R.id.email);
        username.setText("demo");
        // Only moving focus from the username to the email field triggers the server check of the
        // username, so both requestFocus calls are needed.
        username.requestFocus();
        email.requestFocus();
        waitForAlert("Username \"demo\" has already been taken.");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        email.setText("demo@example.com");
        // Focus again moves on, this time to the phone field, which sends the email for checking.
        form.findViewById(R.id.phone).requestFocus();
        waitForAlert("Email \"demo@example.com\" has already been taken.");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With the username blanked and the terms accepted, continue submits the whole form. The
        // email rejection still comes back, and the form stays open.
        username.setText("");
        ((CheckBox) form.findViewById(R.id.accept)).setChecked(true);
        form.findViewById(R.id.btn_continue).performClick();
        waitForAlert("Email \"demo@example.com\" has already been taken.");
        assertFalse(form.isFinishing());
    }

    /**
     * Requires a token that belongs to no member; for a known token the login screen starts
     * MainActivity, and the wait for FBRegisterActivity is not met.
     */
    private static FBRegisterActivity formFor(String token) throws Exception {
        LoginActivity login = LoginActivityTest.loginScreen();
        login.findViewById(R.id.fb_login_button).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, token));
        Intent next = waitForStart(login, FBRegisterActivity.class);
        // Checks only that the passed data mentions Sam, so both tests assume the token names that
        // account.
        assertTrue(next.getStringExtra("fb_data").contains("Sam"));
        return Robolectric.buildActivity(FBRegisterActivity.class, next).setup().get();
    }
}
