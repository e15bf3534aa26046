/*
 * Drives the sign-up flow under Robolectric, one screen at a time, against a host that is started
 * before each test and stopped after it. No activity launches on its own here: each one is built
 * from the intent its predecessor left with getNextStartedActivity, so the same intent carries the
 * data forward to the next screen. The first test walks the whole path from the login screen's
 * register button to MainActivity. The other two check the order in which the register form and
 * the PIN screen report problems. Typing, alert reading and waiting for a start come from
 * LoginActivityTest, and the text helper reads views from either an activity or a dialog.
 */
package com.solbenia;

import static com.solbenia.LoginActivityTest.alertMessage;
import static com.solbenia.LoginActivityTest.type;
import static com.solbenia.LoginActivityTest.waitForAlert;
import static com.solbenia.LoginActivityTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratra.group.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Scanner;

/** Registration: form, server checks, terms, PIN, welcome, first preferences, main screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Runs before each test, so every test gets its own AppHost.start and AppHost.stop pair.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void newMemberRegistersSetsPinAndPicksCategories() throws Exception {
        LoginActivity login = LoginActivityTest.loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        // The register screen is built from the intent the login button started, so whatever
        // extras login put on it reach RegisterActivity.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.firstName, "Robin");
        type(register, R.id.lastName, "Reed");
        type(register, R.id.username, "robin");
        type(register, R.id.email, "robin@example.com");
        register.findViewById(R.id.gender_female).performClick();

        register.findViewById(R.id.dob).performClick();
        // Runs the main looper's pending tasks so the date dialog opened by the tap is showing
        // before getLatestDialog is read.
        shadowOf(register.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May, which the field shows as
        // 1995-05-07.
        picker.updateDate(1995, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(register.getMainLooper()).idle();
        assertEquals("1995-05-07", text(register, R.id.dob));

        register.findViewById(R.id.btn_terms).performClick();
        Terms terms = Robolectric.buildActivity(Terms.class, shadowOf(register).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/legal.html",
                shadowOf((WebView) terms.findViewById(R.id.textterm)).getLastLoadedUrl());
        InputStream page = terms.getAssets().open("legal.html");
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token before the substring check.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Terms of use"));
        terms.findViewById(R.id.done).performClick();
        assertTrue(terms.isFinishing());

        ((CheckBox) register.findViewById(R.id.accept)).setChecked(true);
        register.findViewById(R.id.btn_continue).performClick();
        // Continue with the terms box ticked leads to CreatePinActivity, and the register screen
        // is expected to finish itself, so back does not return to the form.
        Intent next = waitForStart(register, CreatePinActivity.class);
        assertTrue(register.isFinishing());

        CreatePinActivity createPin = Robolectric.buildActivity(CreatePinActivity.class, next).setup().get();
        // A confirmation that swaps two digits is rejected first; the second attempt retypes only
        // the confirmation field, so the PIN field keeps 2468.
        type(createPin, R.id.pin, "2468");
        type(createPin, R.id.confirm_pin, "2486");
        createPin.findViewById(R.id.btn_createac).performClick();
        assertEquals("Your PIN and confirmation PIN do not match. Please try again.", alertMessage());
        type(createPin, R.id.confirm_pin, "2468");
        createPin.findViewById(R.id.btn_createac).performClick();
        next = waitForStart(createPin, WelcomeActivity.class);
        // Once the PIN is accepted, the session already holds the username typed on the register
        // form.
        assertEquals("robin", LoginActivityTest.session().getUserDetails().get("username"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals("Welcome, Robin!", text(welcome, R.id.welcome));
        welcome.findViewById(R.id.next).performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        // The welcome screen marks the intent as a first visit; the preference screen below is
        // built from this same intent.
        assertTrue(next.hasExtra("first_time"));

        final PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, next).setup().get();
        final LinearLayout tree = (LinearLayout) preferences.findViewById(R.id.linear_ListView);
        // The category tree fills in asynchronously, so the test polls until its three top-level
        // rows exist before ticking any of them.
        AppHost.waitFor(() -> tree.getChildCount() == 3);
        PreferenceActivityTest.topBox(tree, 0).setChecked(true);
        PreferenceActivityTest.topBox(tree, 2).setChecked(true);
        preferences.findViewById(R.id.btn_view_deal).performClick();
        // Saving is asynchronous too; the wait ends only when the newest dialog has a conti
        // button, which is the confirmation dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.conti) != null);
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals("Preferences saved", text(saved, R.id.title));
        saved.findViewById(R.id.conti).performClick();
        next = shadowOf(preferences).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, next).setup();
        // MainActivity.title is static, so the check reads the title of the instance that setup
        // just built.
        assertEquals("MY DEALS", MainActivity.title.getText().toString());
    }

    /** The local checks in their order, then the server's 422 answers to the focus checks. */
    @Test
    public void formChecksAndServerChecksOfUsernameAndEmail() throws Exception {
        // The screen is built with no intent, so every field starts empty.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row types one field and taps continue, and expects the check that now fails first.
        // The rows fill the form in order, so the table is also the order of the checks: after row
        // 1 leaves the first name empty, row 2 fills it and the next failure is the empty last
        // name.
        String[][] steps = {
                {"firstName", "", "Please enter first name."},
                {"firstName", "Robin", "Please enter last name."},
                {"lastName", "Reed", "Please enter user name."},
                {"username", "robin", "Please enter valid email."},
                {"email", "robin@example", "Invalid email! Please enter valid email."},
                {"email", "robin@example.com", "Please enter valid date of birth."},
                {"dob", (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-01",
                        "Date of birth should be less than or equal to the current date."},
                {"dob", "1995-05-07", "Please accept the terms and conditions first."}};
        for (String[] step : steps) {
            // The field name in the table is turned into its view id at run time through
            // getIdentifier.
            type(register, register.getResources().getIdentifier(step[0], "id", register.getPackageName()), step[1]);
            register.findViewById(R.id.btn_continue).performClick();
            assertEquals(step[2], alertMessage());
        }

        EditText username = (EditText) register.findViewById(R.id.username);
        EditText email = (EditText) register.findViewById(R.id.email);
        // Moving focus from username to email triggers the server check of the username; "demo" is
        // already taken, and focus is expected to return to the username field.
        username.setText("demo");
        username.requestFocus();
        email.requestFocus();
        waitForAlert("Username \"demo\" has already been taken.");
        assertTrue(username.hasFocus());

        // The alert is dismissed before the next check, which expects no message to be reported.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        username.setText("robin");
        email.requestFocus();
        // With a free username the check only sets flagEmail, and focus stays on the email field.
        AppHost.waitFor(() -> register.flagEmail);
        assertTrue(email.hasFocus());
        assertNull(alertMessage());

        email.setText("demo@example.com");
        // Leaving the email field triggers the email check in the same way; the form stays open
        // after the rejection.
        register.findViewById(R.id.phone).requestFocus();
        waitForAlert("Email \"demo@example.com\" has already been taken.");
        assertTrue(email.hasFocus());
        assertFalse(register.isFinishing());
    }

    /** PIN rules in their order; nothing is sent until they pass. */
    @Test
    public void pinChecks() {
        // An empty profile bundle is enough here, because none of these attempts gets past the
        // local checks.
        Bundle profile = new Bundle();
        CreatePinActivity createPin = Robolectric.buildActivity(CreatePinActivity.class,
                new Intent().putExtra("bundle", profile)).setup().get();
        // The message for a short PIN differs from the one for an empty PIN by its trailing " OK".
        String[][] steps = {
                {"", "", "Please add a 4 Digit PIN"},
                {"123", "", "Please add a 4 Digit PIN. OK"},
                {"1234", "", "Please confirm your PIN"},
                {"1234", "1243", "Your PIN and confirmation PIN do not match. Please try again."}};
        for (String[] step : steps) {
            type(createPin, R.id.pin, step[0]);
            type(createPin, R.id.confirm_pin, step[1]);
            createPin.findViewById(R.id.btn_createac).performClick();
            assertEquals(step[2], alertMessage());
        }
        // No attempt passes the checks, so no screen is started.
        assertNull(shadowOf(createPin).getNextStartedActivity());
    }

    /**
     * Takes either a Dialog or an Activity; any other object fails the cast to Activity, and the
     * view must be a TextView.
     */
    static String text(Object screen, int id) {
        TextView view = (TextView) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
                : ((android.app.Activity) screen).findViewById(id));
        return view.getText().toString();
    }
}
