/*
 * Checks the logged-in main screen: the drawer entries, the header logo, the bottom bar, the
 * screens that open in the frame container, the help answers with the contact intents, and the
 * About pages. setUp starts AppHost, logs in, builds MainActivity with the "restart" extra set to
 * "0", and drains the main looper so the first screen is in place. The helpers find the fragment
 * currently in frame_container, tell whether the drawer is open by whether its deals entry is
 * shown, find views without ids by their text or description, and click list rows by label. Most
 * checks run idle after a click because screen changes are queued on the main looper rather than
 * applied at once.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.fragments.BookMarkedDeals;
import com.solbenia.fragments.Help;
import com.solbenia.fragments.MyAccount;
import com.solbenia.fragments.MyDeals;
import com.solbenia.fragments.MyOrders;
import com.solbenia.fragments.MyStores;
import com.solbenia.fragments.MyWallets;
import com.solbenia.fragments.SweetShop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * Job 1: the main screen's drawer, header and bottom bar, and back on a top screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The activity under test, built anew in setUp for each test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("restart", "0")).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and click handling
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean drawerOpen() {
        // The drawer counts as open when its deals item is on screen; isShown also requires every
        // parent to be visible.
        return main.findViewById(R.id.deals).isShown();
    }

    private Object screen() {
        // Returns the fragment currently in frame_container, or null; callers then call getClass
        // on it, which throws on null.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The view without an id that shows the given text or description (the header logo, the bottom bar). */
    private View unnamed(String text, int flags) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches case-insensitively on contained text, so several views can
        // match the same word.
        main.getWindow().getDecorView().findViewsWithText(found, text, flags);
        for (View view : found) {
            // The first match without an id wins, which passes over any view with an id that shows
            // the same text.
            if (view.getId() == View.NO_ID) {
                return view;
            }
        }
        throw new AssertionError(text);
    }

    private static void tapRow(ListView list, String label) {
        // populateItems makes the ListView build its rows from the adapter, since no real layout
        // pass creates them.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row must hold a textItem TextView, and the label must match it exactly.
            if (label.equals(((TextView) row.findViewById(R.id.textItem)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // No row with the label fails the test and names the label.
        throw new AssertionError(label);
    }

    private void openFromDrawer(int item, Class<?> screen) {
        // The left button opens the drawer; clicking an item must close it again and put the given
        // screen in the frame.
        main.findViewById(R.id.left_buton).performClick();
        assertTrue(drawerOpen());
        main.findViewById(item).performClick();
        idle();
        assertFalse(drawerOpen());
        assertEquals(screen, screen().getClass());
    }

    @Test
    public void drawerHeaderAndBackOpenTheirScreens() throws Exception {
        // The first screen is MyDeals, and the header greets the logged-in member in capitals.
        assertEquals(MyDeals.class, screen().getClass());
        assertEquals("HELLO, DANA", ((TextView) main.findViewById(R.id.usr)).getText().toString());

        openFromDrawer(R.id.stores, MyStores.class);
        openFromDrawer(R.id.wallets, MyWallets.class);
        openFromDrawer(R.id.sweetshop, SweetShop.class);
        openFromDrawer(R.id.help, Help.class);
        openFromDrawer(R.id.about, AboutUsActivity.class);
        openFromDrawer(R.id.bookmarked_deal, BookMarkedDeals.class);
        openFromDrawer(R.id.orders, MyOrders.class);
        openFromDrawer(R.id.account, MyAccount.class);
        // The header name usr opens MyAccount, just like the account item does.
        openFromDrawer(R.id.usr, MyAccount.class);
        openFromDrawer(R.id.deals, MyDeals.class);

        main.findViewById(R.id.left_buton).performClick();
        main.findViewById(R.id.preferences).performClick();
        Intent preferences = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), preferences.getComponent().getClassName());
        // Preferences opens as a separate activity with inside set to "0" rather than as a
        // fragment, and the drawer closes.
        assertEquals("0", preferences.getStringExtra("inside"));
        assertFalse(drawerOpen());

        // The header logo has no id and is found by its content description; each click toggles
        // the drawer.
        unnamed("Logo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertTrue(drawerOpen());
        unnamed("Logo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertFalse(drawerOpen());
        // The bottom bar labels have no id, so they are found by their text.
        unnamed("ORDERS", View.FIND_VIEWS_WITH_TEXT).performClick();
        idle();
        assertEquals(MyOrders.class, screen().getClass());
        unnamed("ACCOUNT", View.FIND_VIEWS_WITH_TEXT).performClick();
        idle();
        assertEquals(MyAccount.class, screen().getClass());

        // From a screen opened inside a top screen, the left button goes back.
        tapRow((ListView) main.findViewById(R.id.list), "My Profile");
        // The My Profile row of MyAccount's list puts UserProfileActivity into frame_container as
        // a fragment.
        assertEquals(UserProfileActivity.class, screen().getClass());
        main.findViewById(R.id.left_buton).performClick();
        idle();
        assertEquals(MyAccount.class, screen().getClass());
        assertFalse(drawerOpen());

        // Back on a top screen asks before quitting; the negative button keeps the activity open.
        main.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to quit the application?", shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
    }
    @Test
    public void eachHelpQuestionShowsItsAnswerAndSupportIsReached() {
        // Each row holds a question's view id, its title string and its answer string. The loop
        // expects every question to open HelpActivity showing both strings, and the left button to
        // lead back to Help.
        int[][] questions = {
                {R.id.deal_1, R.string.title_deal_1, R.string.ans_deal_1}, {R.id.deal_2, R.string.title_deal_2, R.string.ans_deal_2},
                {R.id.deal_3, R.string.title_deal_3, R.string.ans_deal_3}, {R.id.deal_4, R.string.title_deal_4, R.string.ans_deal_4},
                {R.id.store_1, R.string.title_store_1, R.string.ans_store_1}, {R.id.store_2, R.string.title_store_2, R.string.ans_store_2},
                {R.id.store_3, R.string.title_store_3, R.string.ans_store_3}, {R.id.wallet_1, R.string.title_wallet_1, R.string.ans_wallet_1},
                {R.id.wallet_2, R.string.title_wallet_2, R.string.ans_wallet_2}, {R.id.sweetshop_1, R.string.title_sweetshop, R.string.ans_sweetshop},
                {R.id.order_1, R.string.title_order_1, R.string.ans_order_1}, {R.id.order_2, R.string.title_order_2, R.string.ans_order_2},
                {R.id.acc_1, R.string.title_account, R.string.ans_account}, {R.id.faq_1, R.string.title_faq_1, R.string.ans_faq_1},
                {R.id.faq_2, R.string.title_faq_2, R.string.ans_faq_2}, {R.id.faq_3, R.string.title_faq_3, R.string.ans_faq_3},
                {R.id.faq_4, R.string.title_faq_4, R.string.ans_faq_4}};
        openFromDrawer(R.id.help, Help.class);
        for (int[] question : questions) {
            main.findViewById(question[0]).performClick();
            idle();
            assertEquals(HelpActivity.class, screen().getClass());
            assertEquals(main.getString(question[1]), ((TextView) main.findViewById(R.id.header)).getText().toString());
            assertEquals(main.getString(question[2]), ((TextView) main.findViewById(R.id.answer)).getText().toString());
            // The left button on an answer returns to the Help list, ready for the next question.
            main.findViewById(R.id.left_buton).performClick();
            idle();
            assertEquals(Help.class, screen().getClass());
        }

        // The email entry starts a view intent with a mailto URI, and the contact entry starts a
        // call intent with a tel URI.
        main.findViewById(R.id.email_us).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@support.example", mail.getDataString());
        main.findViewById(R.id.contact_us).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01234567890", call.getDataString());
    }

    @Test
    public void aboutOpensThePrivacyPageAndTheTerms() {
        openFromDrawer(R.id.about, AboutUsActivity.class);
        // The shared static title shows ABOUT once the About screen is in the frame.
        assertEquals("ABOUT", MainActivity.title.getText().toString());

        tapRow((ListView) main.findViewById(R.id.list), "Privacy Policy");
        assertEquals(PrivacyPolicy.class, screen().getClass());
        assertEquals("Privacy Policy", MainActivity.title.getText().toString());
        // The privacy page loads a bundled asset into its WebView, and the shadow records the last
        // URL loaded.
        assertEquals("file:///android_asset/privacypolicy1.html",
                shadowOf((WebView) main.findViewById(R.id.textView1)).getLastLoadedUrl());
        // The done button puts AboutUsActivity back in the frame.
        main.findViewById(R.id.done).performClick();
        idle();
        assertEquals(AboutUsActivity.class, screen().getClass());

        tapRow((ListView) main.findViewById(R.id.list), "Terms & Conditions");
        // The terms open as a separate activity rather than a fragment, so the page is built from
        // the started intent; its done button finishes it.
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Terms.class.getName(), terms.getComponent().getClassName());
        Terms page = Robolectric.buildActivity(Terms.class, terms).setup().get();
        assertEquals("file:///android_asset/legal.html", shadowOf((WebView) page.findViewById(R.id.textterm)).getLastLoadedUrl());
        page.findViewById(R.id.done).performClick();
        assertTrue(page.isFinishing());
    }
}
