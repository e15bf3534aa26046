/*
 * Walks the wallet behind its PIN with MainActivity under Robolectric, against the in-memory data
 * that AppHost.server keeps. setUp unlocks the wallet with PIN 1234, so every test begins on the
 * wallet menu. Helpers find rows by label in lists, read and confirm the latest alert, and bring
 * up the activities MainActivity asks to start. Forms are driven by faking their activity results,
 * such as a scanned card, a photo Uri or a scanner's text. Outcomes are checked both on screen and
 * in the server's JSON records, which tests also edit directly to set up cases. Card's static paid
 * flag is switched by reflection and reset in tearDown.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Card;
import com.quaratra.group.R;
import com.solbenia.fragments.LoyaltyFragment;
import com.solbenia.fragments.MyWallets;
import com.solbenia.payment.PaymentThanks;
import com.solbenia.payment.SecurePaymentNow;
import com.solbenia.payment.SelectPayment;
import com.solbenia.util.FileCache;
import com.solbenia.wallet.AddCreditCard;
import com.solbenia.wallet.AddIDActivity;
import com.solbenia.wallet.AddLoyaltyActivity;
import com.solbenia.wallet.CardDetailActivity;
import com.solbenia.wallet.IdInfoActivity;
import com.solbenia.wallet.LoyaltyInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * The wallet behind its PIN: the menu and its lists, payment cards, IDs, loyalty cards and a store's card, and
 * the passes; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    /**
     * Kept so passesAreShownBoughtInStoreFormAndStamped can run the activity through pause, stop
     * and restart to reload a list.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
        // The host is started and logged in before the activity is built, and the wallet is then
        // opened with PIN 1234 through the same screen WalletGateTest covers.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("restart", "0")).setup();
        main = controller.get();
        main.findViewById(R.id.wallets).performClick();
        idle();
        ((EditText) view(R.id.pin)).setText("1234");
        view(R.id.btn_loginWallet).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof MyWalletsList;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Card's paid flag is static, so a test that set it would leave it set for the tests that
        // follow; it is cleared before the host stops.
        setPaid(false);
        AppHost.stop();
    }

    // ---- the host's hands

    private static void idle() {
        // Runs everything queued on the main looper, which is where fragment transactions and
        // posted clicks complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Looks only inside the fragment in the frame container; it throws if that fragment has no
     * view yet.
     */
    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void back() {
        // Idling after onBackPressed lets the back-stack pop finish, so the next shown() sees the
        // previous screen.
        main.onBackPressed();
        idle();
    }

    /** Back from a row's detail to its list, which loads again, and on to the menu. */
    private void backToMenu() throws Exception {
        back();
        final ListView list = (ListView) view(R.id.myListView);
        // The second back is held until the reloaded list has an adapter, so it leaves the list
        // screen rather than acting while the list is still loading.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        back();
    }

    /** Opens a wallet kind from the menu and waits for its rows. */
    private ListView open(int kind, int rows) throws Exception {
        view(kind).performClick();
        idle();
        return list(rows);
    }

    /** The list on screen once it shows the rows. */
    private ListView list(final int rows) throws Exception {
        final ListView list = (ListView) view(R.id.myListView);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must equal rows exactly, so a list that loads with a different number
                // never satisfies the wait.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    /** Taps the label of the row that shows the text. */
    private void tap(ListView list, String label) {
        // Each row view is built fresh with getView(i, null, list) instead of taking ListView
        // children, so rows that are not laid out can still be matched; the click lands on the
        // matching TextView itself.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView found = find(list.getAdapter().getView(i, null, list), label);
            if (found != null) {
                found.performClick();
                idle();
                return;
            }
        }
        // Reaching here means no row holds a TextView whose text equals the label exactly.
        throw new AssertionError("no row " + label);
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose whole text equals
     * label; for example "Lemon" does not match "Lemon cake".
     */
    private static TextView find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i), label) != null)
                return find(((ViewGroup) view).getChildAt(i), label);
        return null;
    }

    private static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed alert counts as none, so a message confirmed earlier cannot satisfy a later
        // waitForAlert.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    private static void waitForAlert(final String message) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(alert());
            }
        });
    }

    private static void ok() {
        // Precondition: an alert has been shown; the positive button's handler runs during the
        // idle that follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The screen MainActivity was asked to start, brought up as the phone would. */
    private <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be brought up only once.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        AppHost.waitFor(condition);
    }

    private static JSONArray records(String name) throws Exception {
        // These are the live arrays of the server's data, so put and remove calls here change what
        // the app loads next.
        return AppHost.server.data.getJSONArray(name);
    }

    private static String sellerPin(int store) throws Exception {
        // Seller PINs are keyed by the store id written as a string, such as "1".
        return AppHost.server.data.getJSONObject("sellerpins").getString(String.valueOf(store));
    }

    /** Only test code may set the billing stand-in to paid. */
    private static void setPaid(boolean paid) throws Exception {
        // Passing null to setBoolean sets the flag on the class rather than on an instance.
        Field field = Card.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    private static void scan(Activity screen, CreditCard card) {
        // The tap starts an activity for a result; the test answers that same intent with
        // RESULT_OK and a CreditCard under card.io's scan-result extra.
        screen.findViewById(R.id.profile_pic_edit).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
    }

    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared by that class itself,
        // not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static File picture(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // A real 60×40 PNG is written so that code decoding the file gets a valid image.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The phone's media store as far as the camera hand-over asks it: scanning a file gives its Uri back. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- jobs

    @Test
    public void walletListsShowEachKindAndItsDetail() throws Exception {
        // The seeded account has one payment card; its detail masks all but the last four digits.
        tap(open(R.id.credit_cards, 1), "Dana Demo");
        assertTrue(shown() instanceof CardDetailActivity);
        assertEquals("**** **** **** 1111", text(R.id.cardNumber));
        assertEquals("DELETE CARD", text(R.id.delete));
        backToMenu();

        tap(open(R.id.id_cards, 1), "Dana Demo");
        assertTrue(shown() instanceof IdInfoActivity);
        assertEquals("Driving Licence", text(R.id.card_type_name));
        assertEquals("DL-4471", text(R.id.cardNumber));
        backToMenu();

        // Search covers both outcomes: a term with no match raises the alert, while a match closes
        // the search panel.
        open(R.id.id_cards, 1);
        view(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_search).getVisibility());
        EditText keywords = (EditText) view(R.id.search_keywords);
        keywords.setText("passport");
        view(R.id.butn_search).performClick();
        waitForAlert("There are currently no id card is available for the search term. Please search for another id card. Thanks");
        ok();
        keywords.setText("licence");
        view(R.id.butn_search).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.lay_search).getVisibility() == View.GONE;
            }
        });
        back();

        // The seeded loyalty list has three rows, as the loyalty test's open(..., 3) shows;
        // appending this record makes the four waited for next.
        records("loyaltycards").put(new JSONObject("{id: 2, user_id: 1, nameOnCard: '', cardNumber: '5566', expiry: '',"
                + " type: '1', data: '', image: ''}"));
        tap(open(R.id.loyality_cards, 4), "Book club");
        assertTrue(shown() instanceof LoyaltyInfoActivity);
        assertEquals("778899", text(R.id.cardNumber));
        assertEquals(View.VISIBLE, view(R.id.img_back).getVisibility());
        backToMenu();

        // A food order placed at the bakery and ready to collect.
        AppHost.server.data.put("foodorders", new JSONArray("[{order_id: 9, user_id: 1, store_id: 1, status: '7', qty: '2',"
                + " grand_total: '7.70', tax_amount: '0.70', discount: '0', created_at: '2026-05-02 10:15',"
                + " item: [{name: 'Chocolate cake'}, {name: 'Lemon cake'}]}]"));
        // The food row joins the order's item names with ", " into one label.
        ListView food = open(R.id.food, 1);
        assertTrue(find(food.getAdapter().getView(0, null, food), "Chocolate cake, Lemon cake") != null);
    }

    @Test
    @Config(instrumentedPackages = "io.card.payment") // card.io ships without stack map frames; instrumenting adds them
    public void paymentCardIsScannedAddedUpdatedAndDeleted() throws Exception {
        open(R.id.credit_cards, 1);
        view(R.id.wallet_add).performClick();
        final AddCreditCard add = started(AddCreditCard.class);
        // Polls until the form's private mBraintreeFragment is set, because adding a card needs
        // it; scanning earlier would run against a form not ready to add.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(add, "mBraintreeFragment") != null;
            }
        });
        // card.io hands back an Amex; the form takes it as American Express with 15 digits and a 4-digit CVV.
        scan(add, new CreditCard("378282246310005", 12, 2035, "", "", "Sam Payer"));
        assertEquals("American Express", ((TextView) add.findViewById(R.id.cardType)).getText().toString());
        assertEquals("12/2035", ((TextView) add.findViewById(R.id.expiry_date)).getText().toString());
        ((EditText) add.findViewById(R.id.cvv)).setText("1234");
        // Billing answers unpaid: no nonce, so nothing is sent and no card is kept; each tap says so.
        for (int tap = 0; tap < 2; tap++) {
            add.findViewById(R.id.add).performClick();
            idle();
            assertEquals("Unable to add this card. Please check the details and try again.", alert());
            ok();
        }
        // The record count is still the seeded one after both failed taps.
        assertEquals(1, records("paymentcards").length());

        setPaid(true);
        // This form is built directly, not from the list, so it is created after paid was switched
        // on.
        final AddCreditCard paid = Robolectric.buildActivity(AddCreditCard.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(paid, "mBraintreeFragment") != null;
            }
        });
        scan(paid, new CreditCard("378282246310005", 12, 2035, "", "", "Sam Payer"));
        ((EditText) paid.findViewById(R.id.cvv)).setText("1234");
        paid.findViewById(R.id.add).performClick();
        waitForAlert(paid.getString(R.string.wallet_success));
        ok();
        // Confirming the success alert finishes the form.
        assertTrue(paid.isFinishing());
        // The new card is appended after the seeded one, at index 1.
        JSONObject added = records("paymentcards").getJSONObject(1);
        assertEquals("Sam Payer", added.getString("cardholderName"));
        // The card's details reach the backend through the billing nonce.
        assertEquals("American Express ************0005 12/2035",
                added.getString("cardType") + " " + added.getString("maskedNumber") + " " + added.getString("expirationDate"));
        back();

        // Update the saved Visa: the form shows its type; a new CVV is asked for.
        tap(open(R.id.credit_cards, 2), "Dana Demo");
        view(R.id.edit).performClick();
        idle();
        final AddCreditCard edit = started(AddCreditCard.class);
        assertEquals("Visa", ((TextView) edit.findViewById(R.id.cardType)).getText().toString());
        // The update is held until the form's cardData list has three entries.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((java.util.List<?>) field(edit, "cardData")).size() == 3;
            }
        });
        ((EditText) edit.findViewById(R.id.card_number)).setText("4012888888881881");
        ((EditText) edit.findViewById(R.id.cvv)).setText("123");
        edit.findViewById(R.id.update).performClick();
        waitForAlert(edit.getString(R.string.wallet_update));
        // The stored mask keeps the first six and last four digits: 4012888888881881 becomes
        // 401288******1881.
        assertEquals("401288******1881", records("paymentcards").getJSONObject(0).getString("maskedNumber"));

        ok();
        // The card added earlier is deleted, leaving the count back at one.
        tap(list(2), "Sam Payer");
        view(R.id.delete).performClick();
        waitForAlert(main.getString(R.string.wallet_delete));
        ok();
        assertEquals(1, records("paymentcards").length());
    }

    @Test
    public void idIsAddedShownUpdatedAndDeleted() throws Exception {
        open(R.id.id_cards, 1);
        view(R.id.wallet_add).performClick();
        final AddIDActivity add = started(AddIDActivity.class);
        final Spinner types = (Spinner) add.findViewById(R.id.card_type);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return types.getAdapter() != null;
            }
        });
        // Position 1 of the type spinner is the type later shown as "Passport".
        types.setSelection(1);
        ((EditText) add.findViewById(R.id.name)).setText("Dana Traveller");
        ((EditText) add.findViewById(R.id.card_number)).setText("P998877");
        ((TextView) add.findViewById(R.id.expiry_date)).setText("2035-03");
        add.findViewById(R.id.front_photo).performClick();
        // The front photo is answered with a file Uri of a generated PNG in the cache directory,
        // as a gallery pick would be.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(new File(app.getCacheDir(), "passport.png")))));
        add.findViewById(R.id.id_add).performClick();
        waitForAlert(add.getString(R.string.wallet_success));
        ok();
        assertTrue(add.isFinishing());
        back();

        tap(open(R.id.id_cards, 2), "Dana Traveller");
        assertEquals("Passport", text(R.id.card_type_name));
        assertEquals(View.VISIBLE, view(R.id.img_front).getVisibility());
        // With no back photo given, the back label stays hidden while the front image shows.
        assertEquals(View.GONE, view(R.id.txt_back).getVisibility());
        view(R.id.edit).performClick();
        idle();
        AddIDActivity edit = started(AddIDActivity.class);
        assertEquals("UPDATE ID", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        // The edit form preselects the saved type asynchronously, so the update waits for position
        // 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) edit.findViewById(R.id.card_type)).getSelectedItemPosition() == 1;
            }
        });
        ((EditText) edit.findViewById(R.id.card_number)).setText("P112233");
        edit.findViewById(R.id.id_update).performClick();
        waitForAlert(edit.getString(R.string.wallet_update));
        JSONObject saved = records("ids").getJSONObject(1);
        assertEquals("P112233", saved.getString("cardNumber"));
        // The server keeps the uploaded front image under an /images/ path.
        assertTrue(saved.getString("front").contains("/images/"));
        ok();

        tap(list(2), "Dana Traveller");
        view(R.id.id_delete).performClick();
        waitForAlert(main.getString(R.string.wallet_delete));
        ok();
        assertEquals(1, records("ids").length());
    }

    @Test
    public void loyaltyCardIsAddedWithPhotoAndQrThenUpdatedAndDeleted() throws Exception {
        // Camera and storage permissions are granted and the media store provider registered
        // before the form runs, because the camera hand-over asks both.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        open(R.id.loyality_cards, 3);
        view(R.id.wallet_add).performClick();
        final AddLoyaltyActivity add = started(AddLoyaltyActivity.class);
        // The front photo: the camera writes the picture, the crop overlay cuts it.
        add.findViewById(R.id.front_photo).performClick();
        // Item 0 of the photo source chooser starts the capture intent that is read next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written at the capture intent's EXTRA_OUTPUT path, which the form reads
        // back after RESULT_OK.
        picture(new File(output.getPath()));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, add.findViewById(R.id.crop_lay).getVisibility());
        ((ViewGroup) add.findViewById(R.id.crop_buttons)).getChildAt(1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !"".equals(add.findViewById(R.id.img_front).getTag());
            }
        });
        // The QR code: the scanner hands back its content, the server draws it.
        add.findViewById(R.id.back_photo).performClick();
        Intent scanner = shadowOf(add).getNextStartedActivityForResult().intent;
        // The back photo button starts a scanner by this action, and its result carries
        // SCAN_RESULT and SCAN_RESULT_FORMAT extras.
        assertEquals("eu.michalu.SCAN", scanner.getAction());
        shadowOf(add).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "GYM-4455")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Once the QR content is drawn, the back button's label changes to "Barcode".
                return "Barcode".equals(((TextView) add.findViewById(R.id.back_photo)).getText().toString());
            }
        });
        ((EditText) add.findViewById(R.id.name)).setText("gym");
        ((TextView) add.findViewById(R.id.expiry_date)).setText("2035-02");
        add.findViewById(R.id.loyalty_add).performClick();
        waitForAlert(add.getString(R.string.wallet_success));
        ok();
        JSONObject card = records("loyaltycards").getJSONObject(1);
        // The name typed as "gym" is stored as "Gym", and the QR text is stored as the card's data
        // with type "0".
        assertEquals("Gym", card.getString("nameOnCard"));
        assertEquals("GYM-4455", card.getString("data"));
        assertEquals("0", card.getString("type"));
        back();

        tap(open(R.id.loyality_cards, 4), "Gym");
        assertEquals("Exp: 2035-02", text(R.id.expirytop));
        assertEquals(View.VISIBLE, view(R.id.img_back).getVisibility());
        view(R.id.edit).performClick();
        idle();
        final AddLoyaltyActivity edit = started(AddLoyaltyActivity.class);
        // The saved photo is fetched again to be sent with the update, and its cached copy is dropped after it.
        final File cached = new FileCache(app).getFile("http://127.0.0.1:" + AppHost.port + "/SweetSpotV2/api/web/loyaltycardImage/card2.png");
        // Advances the main looper's clock by a second so delayed work from the edit form runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !"".equals(edit.findViewById(R.id.img_front).getTag()) && cached.exists();
            }
        });
        // In the edit form the image tag holds a local file path, and that file must hold bytes.
        assertTrue(new File((String) edit.findViewById(R.id.img_front).getTag()).length() > 0);
        ((EditText) edit.findViewById(R.id.card_number)).setText("4455");
        edit.findViewById(R.id.id_update).performClick();
        waitForAlert(edit.getString(R.string.wallet_update));
        assertFalse(cached.exists());
        assertEquals("4455", records("loyaltycards").getJSONObject(1).getString("cardNumber"));
        ok();

        tap(list(4), "Gym");
        view(R.id.id_delete).performClick();
        waitForAlert(main.getString(R.string.wallet_delete));
        ok();
        assertEquals(1, records("loyaltycards").length());
    }

    @Test
    public void storeLoyaltyCardEarnsPointsThatAPointsDealSpends() throws Exception {
        // A food order's payment screen is shown first and left unpaid; the redeem below is still paid as points.
        main.onOrder(null);
        // Starts an order from the first of three order rows through to the payment screen and
        // checks $8.50 there, then backs out without paying.
        AppHost.waitWithClock(() -> main.findViewById(R.id.orderList) != null && ((ListView) main.findViewById(R.id.orderList)).getCount() == 3);
        shadowOf((ListView) main.findViewById(R.id.orderList)).performItemClick(0);
        AppHost.dialogWith(R.id.add_another).findViewById(R.id.finalize_order).performClick();
        AppHost.dialogWith(R.id.buy_inapp).findViewById(R.id.buy_inapp).performClick();
        AppHost.waitWithClock(() -> shown() instanceof SelectPayment && shown().getView() != null);
        assertEquals("$8.50", text(R.id.grossTotal));
        back();

        // The store's loyalty card as the wallet's store row opens it, with the store's details.
        HashMap<String, String> store = new HashMap<String, String>();
        JSONObject bakery = records("stores").getJSONObject(0);
        // The map mirrors a store row: listed fields copied as strings, the address as its JSON
        // text, isSelected "0".
        for (String key : new String[]{"id", "firstName", "lastName", "orgName", "email", "phone", "dob", "latitude", "longitude"})
            store.put(key, bakery.getString(key));
        store.put("address", bakery.getJSONObject("address").toString());
        store.put("isSelected", "0");
        Bundle args = new Bundle();
        args.putString("id", "1");
        args.putString("name", "Corner Bakery");
        args.putSerializable("store_detail", store);
        main.launchFragment(new LoyaltyFragment(), args);
        idle();
        // The member's points at this store load as 40.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.points).equals("40");
            }
        });
        // The stamp button stays hidden on this card.
        assertEquals(View.GONE, view(R.id.add_stamp).getVisibility());

        view(R.id.add_loyalty).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.amount)).setText("3050");
        ((EditText) dialog.findViewById(R.id.seller_pin)).setText("000000");
        ((EditText) dialog.findViewById(R.id.transaction_id)).setText("T-77");
        dialog.findViewById(R.id.sellet_confirm).performClick();
        // A wrong seller PIN only raises an alert; the same dialog is used again with the store's
        // real PIN.
        waitForAlert("The seller PIN is incorrect.");
        ((EditText) dialog.findViewById(R.id.seller_pin)).setText(sellerPin(1));
        dialog.findViewById(R.id.sellet_confirm).performClick();
        waitForAlert("You have earned 30 points at Corner Bakery.");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.points).equals("70");
            }
        });

        // Redeem: the store's points deal meets the member's points there, and paying it with points spends them.
        view(R.id.redeem).performClick();
        idle();
        ListView deals = list(1);
        deals.getAdapter().getView(0, null, deals).findViewById(R.id.redeem).performClick();
        Dialog redeem = ShadowDialog.getLatestDialog();
        // The deal costs all 70 points, so the dialog predicts 0.0 left.
        assertEquals("You'll have 0.0 points left!", ((TextView) redeem.findViewById(R.id.points)).getText().toString());
        redeem.findViewById(R.id.redeem).performClick();
        // Paying the redeem goes back through the wallet PIN screen, which must be unlocked again.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof MyWallets && shown().getView() != null;
            }
        });
        ((EditText) view(R.id.pin)).setText("1234");
        view(R.id.btn_loginWallet).performClick();
        // The array carries the match out of the poll; each call takes one started intent and
        // skips any that is not SecurePaymentNow.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(main).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(SecurePaymentNow.class.getName()))
                    next[0] = intent;
                return next[0] != null;
            }
        });
        final Activity pay = Robolectric.buildActivity(SecurePaymentNow.class, next[0]).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The payment screen shows the total in points, 70 pts, not dollars.
                return ((TextView) pay.findViewById(R.id.grossTotal)).getText().toString().equals("70 pts");
            }
        });
        pay.findViewById(R.id.secure_pay).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof PaymentThanks;
            }
        });
        // After paying, the store's points record is down to 0.
        assertEquals("0", records("loyaltypoints").getJSONObject(0).getString("points"));
    }

    @Test
    public void passesAreShownBoughtInStoreFormAndStamped() throws Exception {
        tap(open(R.id.passes, 2), "Two cakes for one");
        Dialog pass = ShadowDialog.getLatestDialog();
        assertEquals("MY PASS", ((TextView) pass.findViewById(R.id.heading)).getText().toString());
        assertEquals("$3.50", ((TextView) pass.findViewById(R.id.newPrice)).getText().toString());
        assertEquals(View.VISIBLE, pass.findViewById(R.id.buy_inapp).getVisibility());
        pass.findViewById(R.id.buy_instore).performClick();
        assertEquals(View.VISIBLE, pass.findViewById(R.id.layout_offline).getVisibility());
        EditText amount = (EditText) pass.findViewById(R.id.amount);
        amount.setText("1250");
        // The amount field formats its digits as dollars and cents as typed, so 1250 shows as
        // $12.50.
        assertEquals("$12.50", amount.getText().toString());
        ((EditText) pass.findViewById(R.id.seller_pin)).setText("2468");
        pass.findViewById(R.id.sellet_confirm).performClick();
        assertEquals("Please enter your seller 6-digit PIN.", alert());
        pass.dismiss();
        back();

        tap(open(R.id.tickets, 1), "Summer concert ticket");
        Dialog ticket = ShadowDialog.getLatestDialog();
        assertEquals("Springfield Park", ((TextView) ticket.findViewById(R.id.itemName)).getText().toString());
        ticket.dismiss();
        back();

        tap(open(R.id.redeemed_passes, 1), "Shoe care week");
        Dialog redeemed = ShadowDialog.getLatestDialog();
        assertEquals("MY REDEEMED PASS", ((TextView) redeemed.findViewById(R.id.heading)).getText().toString());
        assertEquals(View.GONE, redeemed.findViewById(R.id.lay_buy).getVisibility());
        redeemed.dismiss();
        back();

        // The stamp card: two of ten used; the seller stamps the third, then the last completes the card.
        tap(open(R.id.stamps, 1), "Tenth coffee free");
        final Dialog stamps = ShadowDialog.getLatestDialog();
        ViewGroup slots = (ViewGroup) stamps.findViewById(R.id.lay_btns);
        // One slot per stamp on the ten-stamp card.
        assertEquals(10, slots.getChildCount());
        // Slot index 2 is the third stamp, after the two already used.
        slots.getChildAt(2).findViewById(R.id.background).performClick();
        ((EditText) stamps.findViewById(R.id.seller_pin)).setText(sellerPin(2));
        stamps.findViewById(R.id.sellet_confirm).performClick();
        waitForAlert("You have successfully stamped your digital stamp card.");
        ok();
        // The server's count of used stamps rises from 2 to 3.
        assertEquals("3", records("passes").getJSONObject(1).getJSONObject("workorderpopup").getString("Stampcardused"));
        // Slot index 9 is the last stamp; stamping it completes the card, which closes the dialog
        // and marks the pass redeemed.
        slots.getChildAt(9).findViewById(R.id.background).performClick();
        ((EditText) stamps.findViewById(R.id.seller_pin)).setText(sellerPin(2));
        stamps.findViewById(R.id.sellet_confirm).performClick();
        waitForAlert("Your stamp card is complete. Enjoy your free reward!");
        assertFalse(stamps.isShowing());
        assertTrue(records("passes").getJSONObject(1).getBoolean("redeemed"));
        // Cycling the lifecycle reloads the stamp list, which is then empty and shows the no-data
        // view.
        controller.pause().stop().restart().start().resume();
        list(0);
        assertEquals(View.VISIBLE, view(R.id.no_data).getVisibility());
    }

    // ---- rules

    @Test
    public void cardFormChecksNumberAndCvvByTypeAndTheServerTheExpiry() throws Exception {
        final AddCreditCard form = Robolectric.buildActivity(AddCreditCard.class).setup().get();
        ((EditText) form.findViewById(R.id.name_on_card)).setText("Dana Demo");
        ((TextView) form.findViewById(R.id.expiry_date)).setText("12/2035");
        form.findViewById(R.id.add).performClick();
        // With number and CVV still empty, the form asks for all fields before it checks any
        // format.
        assertEquals("Please complete all fields.", alert());
        // Each row gives a card type, number, CVV and the expected alert; Visa needs 16 digits and
        // a 3-digit CVV, American Express 15 and 4, and each row breaks just one of the two rules.
        String[][] cases = {
                {"Visa", "411111111111111", "123", "Invalid card number. Please enter valid 16 digit card number."},
                {"Visa", "4111111111111111", "1234", "Invalid CVV. Please enter valid 3 digit CVV number."},
                {"American Express", "3782822463100050", "1234", "Invalid card number. Please enter valid 15 digit card number."},
                {"American Express", "378282246310005", "123", "Invalid CVV. Please enter valid 4 digit CVV number."}};
        for (String[] row : cases) {
            ((TextView) form.findViewById(R.id.cardType)).setText(row[0]);
            ((EditText) form.findViewById(R.id.card_number)).setText(row[1]);
            ((EditText) form.findViewById(R.id.cvv)).setText(row[2]);
            form.findViewById(R.id.add).performClick();
            // The row's type labels any failure, so the failing row is named.
            assertEquals(row[0], row[3], alert());
        }

        // The map mirrors a saved list row whose expiry month is already past; the form accepts it
        // locally and the server's answer carries the expiry error, which is why waitForAlert is
        // used.
        HashMap<String, String> visa = new HashMap<String, String>();
        visa.put("id", "1");
        visa.put("cardType", "Visa");
        visa.put("nameOnCard", "Dana Demo");
        visa.put("cardNumber", "411111******1111");
        visa.put("expiry", "01/2020");
        final AddCreditCard edit = Robolectric.buildActivity(AddCreditCard.class, new Intent(app, AddCreditCard.class)
                .putExtra("credit_data", visa)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((java.util.List<?>) field(edit, "cardData")).size() == 3;
            }
        });
        ((EditText) edit.findViewById(R.id.cvv)).setText("123");
        edit.findViewById(R.id.update).performClick();
        waitForAlert("Expiry date must be a month to come as yyyy/mm.");
    }

    @Test
    public void idAndLoyaltyFormsNeedOneDetailAComingExpiryAndTheIdName() throws Exception {
        AddIDActivity id = Robolectric.buildActivity(AddIDActivity.class).setup().get();
        final Spinner types = (Spinner) id.findViewById(R.id.card_type);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return types.getAdapter() != null;
            }
        });
        id.findViewById(R.id.id_add).performClick();
        // With every field empty, the ID form asks for one detail before it checks anything else.
        assertEquals("Please complete one other field to create this ID.", alert());
        ((TextView) id.findViewById(R.id.expiry_date)).setText("2020-05");
        id.findViewById(R.id.id_add).performClick();
        assertEquals("Please ensure expiry date is after today's date.", alert());
        // An ID needs the name that its list row is labelled by.
        int ids = records("ids").length();
        ((TextView) id.findViewById(R.id.expiry_date)).setText("2035-03");
        ((EditText) id.findViewById(R.id.card_number)).setText("DL-55120");
        id.findViewById(R.id.id_add).performClick();
        assertEquals("Please enter the name on this ID.", alert());
        // After pending work settles the record count is unchanged, so the rejected form sent
        // nothing.
        AppHost.settle();
        assertEquals(ids, records("ids").length());

        // The loyalty card's expiry counts the year too: last December is past, next January is to come.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        AddLoyaltyActivity loyalty = Robolectric.buildActivity(AddLoyaltyActivity.class).setup().get();
        loyalty.findViewById(R.id.loyalty_add).performClick();
        assertEquals("Please complete one other field to create this ID.", alert());
        ((EditText) loyalty.findViewById(R.id.name)).setText("Gym");
        ((TextView) loyalty.findViewById(R.id.expiry_date)).setText((year - 1) + "-12");
        loyalty.findViewById(R.id.loyalty_add).performClick();
        assertEquals("Please ensure expiry date is after today's date.", alert());
        ((TextView) loyalty.findViewById(R.id.expiry_date)).setText((year + 1) + "-01");
        loyalty.findViewById(R.id.loyalty_add).performClick();
        waitForAlert(loyalty.getString(R.string.wallet_success));
    }

    @Test
    public void deleteOfAnItemAlreadyGoneShowsTheError() throws Exception {
        tap(open(R.id.loyality_cards, 3), "Book club");
        // The record is removed on the server after its detail opened, so the delete asks for an
        // item already gone and gets the generic error.
        records("loyaltycards").remove(0);
        view(R.id.id_delete).performClick();
        waitForAlert("Unable to execute your process. Please try after sometime.");
        ok();
        backToMenu();
        tap(open(R.id.id_cards, 1), "Dana Demo");
        records("ids").remove(0);
        view(R.id.id_delete).performClick();
        waitForAlert("Unable to execute your process. Please try after sometime.");
    }

    @Test
    public void passVideoForTheBrowserOpensThePassOwnLink() throws Exception {
        JSONObject popup = records("passes").getJSONObject(0).getJSONObject("workorderpopup");
        // With browsercheck set to "1", play opens the pass's own videokey link as the data of a
        // started activity.
        popup.put("browsercheck", "1");
        popup.put("videokey", "https://video.example/cakes");
        tap(open(R.id.passes, 2), "Two cakes for one");
        ShadowDialog.getLatestDialog().findViewById(R.id.play_pause).performClick();
        assertEquals("https://video.example/cakes", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
