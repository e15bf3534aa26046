/*
 * Checks where SplashActivity sends the user, building a fresh splash three times in one test: to
 * ExploreActivity with no login, to MainActivity once AppHost.login has run, and back to
 * ExploreActivity after the saved token is replaced with an empty one.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solbenia.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void newUserSeesTheIntroMemberTheMainScreenAndLoggedOutMemberTheIntro() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());

        // AppHost.login puts a member session in place, so the next splash routes to the main
        // screen.
        AppHost.login();
        splash = Robolectric.setupActivity(SplashActivity.class);
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("MY DEALS", MainActivity.title.getText().toString());

        // Saving an empty token makes the next splash route to the intro again, as it does for a
        // new user.
        new SessionManager(splash).saveToken("");
        next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());
    }
}
