/*
 * This activity is the app's main screen. It swaps numbered screens into one frame container,
 * drives a left side drawer menu and ranges nearby BLE beacons. While sendbeacondetectflag is
 * armed, the first beacon seen is posted to the server with the device id. The server's answer
 * opens a popup activity, and the popup's result (request code 4951) leads to cart, wallet, store
 * or payment screens. Push messages arrive on the launching intent or through a broadcast and open
 * the same popups or an order dialog. A fingerprint-bound keystore key gates the purchase button,
 * and onPurchased then routes by the wallet JSON handed in through passData.
 */
package com.solbenia;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.BeaconAPIComplete;
import com.solbenia.apis.BeaconGEOAPICall;
import com.solbenia.apis.DataPass;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fingerauth.FingerprintAuthenticationDialogFragment;
import com.solbenia.fingerauth.InjectedApplication;
import com.solbenia.fragments.BookMarkedDeals;
import com.solbenia.fragments.Help;
import com.solbenia.fragments.MyAccount;
import com.solbenia.fragments.MyDeals;
import com.solbenia.fragments.MyOrders;
import com.solbenia.fragments.MyStores;
import com.solbenia.fragments.MyWallets;
import com.solbenia.fragments.SweetShop;
import com.solbenia.gcm.PushNotificationService;
import com.solbenia.payment.OrderSummary;
import com.solbenia.payment.SecurePaymentNow;
import com.solbenia.payment.SelectPayment;
import com.solbenia.services.CoordinateTrack;
import com.solbenia.util.ImageLoader;
import com.solbenia.view.BoldButton;
import com.navdrawer.SimpleSideDrawer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.inject.Inject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header views, fragmentManager and the beacon flags are static, so every instance shares them
 * and they keep their last value after the activity is destroyed until something reassigns them.
 */
public class MainActivity extends FragmentActivity implements OnClickListener, AsyncTaskCompleteListener, BeaconConsumer, DataPass {
    BluetoothAdapter mBluetoothAdapter;
    /**
     * This runs at construction, before onCreate, with the activity passed as the context for the
     * application-wide beacon manager.
     */
    private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
    /**
     * Refilled on each armed ranging callback; only its first element is ever read.
     */
    private ArrayList<Beacon> rangedBeacons = new ArrayList<Beacon>();
    public static final int NOTIFICATION_ID = 1;
    public static FragmentManager fragmentManager;
    public static TextView title, cancel;
    public static BoldButton btn;
    public static ImageView left_button, bookmark;
    /**
     * When true, the next ranging callback that sees a beacon logs it and sets the flag false at
     * once. It becomes true again only through enableDisableBeaconFlag, one minute after the call.
     * isFoodOrder is cleared before the secure payment screen opens.
     */
    public static boolean sendbeacondetectflag = false, isFoodOrder;
    SimpleSideDrawer slide_me;
    AlertManager alertManager;
    HashMap<String, String> userInfo;
    InternetReachability internet;
    SessionManager session;
    TextView myDeals, myStores, myWallet, myPreferences, sweetshop, help, about, orders, myAccount, user, logout,
            bookmarkedDeals, bookMarkDeal;
    ImageView profilePic;
    /**
     * Written only by setTitle, which is reached only from position 9 of displayView.
     */
    public static String visibleFragment = "";
    public static boolean hasBack = false;
    ImageLoader imgLoader;
    Bundle bundle = null;
    /**
     * Replaced by passData and read by showConfirmation, displayWallet and
     * displaySecurePaymentScreen. If passData is never called, it stays empty, showConfirmation
     * picks displayWallet(11), and the missing "title" key ends that call without changing the
     * screen.
     */
    JSONObject walletData = new JSONObject();
    /* Beacon values kept while the phone state permission is requested
     * */
    String majorValue;
    String minorValue;
    String UUID;

    /**
     * The alias shared by createKey, which generates the key, and initCipher, which loads it. Both
     * must use the same name.
     */
    private static final String KEY_NAME = "my_key";

    @Inject
    FingerprintManager mFingerprintManager;
    @Inject
    KeyguardManager mKeyguardManager;
    @Inject
    FingerprintAuthenticationDialogFragment mFragment;
    /**
     * Cipher used to encrypt the secret message.
     */
    @Inject
    Cipher mCipher;
    @Inject
    KeyStore mKeyStore;
    @Inject
    KeyGenerator mKeyGenerator;
    /**
     * A fixed plaintext that tryEncrypt encrypts only to prove the authenticated key works. The
     * ciphertext is checked for non-null and otherwise ignored.
     */
    private static final String SECRET_MESSAGE = "Very secret message";
    /**
     * Holds the order popup. Each showOrderPopup call builds a new dialog and stores it here for
     * the close and OK handlers.
     */
    Dialog mDialog;
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((InjectedApplication) getApplication()).inject(this);
        // The injection just above fills mFingerprintManager, mCipher, mKeyStore and the other
        // injected fields before initFingerModule uses them. The layout must be set before init()
        // looks up header views by id.
        setContentView(R.layout.activity_main);
        // mReceiver is a field, so it already exists here. It is unregistered and set to null in
        // onDestroy.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        fragmentManager = getSupportFragmentManager();
        // init must run before anything below, because it creates session, alertManager and the
        // header views that displayView and initFingerModule use.
        init(); // initialize all variables
        btn = (BoldButton) findViewById(R.id.purchase_button);

        // checkOS is true only on API 23 or later with fingerprint hardware and at least one
        // enrolled finger. Otherwise the purchase button gets no listener here.
        if (checkOS()) {
            initFingerModule();
        }

        // LoginActivity and SplashActivity pass the first screen to show as "restart".
        if (getIntent().hasExtra("restart")) {
            // The stored position is a string. The next line parses it, so a non-numeric value
            // throws NumberFormatException. For example, "restart"="2" saves "2", and MyWallets is
            // shown.
            session.savePosition(getIntent().getStringExtra("restart"));
        }
        // Positions 0 to 8 come from the drawer, 10 and 20 to 22 are other screens, and 9 only
        // sets the header title.
        displayView(Integer.parseInt(session.getPosition())); // Default Screen
        // The same service is stopped in onDestroy and after a successful logout.
        startService(new Intent(getApplicationContext(), CoordinateTrack.class));
        // Pushes reach this receiver only between here and the unregister in onDestroy.
        registerReceiver(pushReceiver, new IntentFilter(PushNotificationService.NotifyActivity));
        // Handles the extras of the intent that launched the activity, such as a notification tap.
        openPushMessage();
        // Reads the package's build time. Any failure is swallowed inside the method.
        readBuildTime();
    }

    /**
     * Opens the popup of a push message whose extras are on the current intent: the notification's
     * tap, or a push received in the foreground (pushReceiver).
     */
    private void openPushMessage() {
        // A work order id takes precedence over an order id when both extras are present.
        if (getIntent().hasExtra("workorderId")) {
            // An empty work order id opens nothing.
            if (getIntent().getStringExtra("workorderId").isEmpty()) {
                return;
            }
            // The intent is read again when the runnable runs one second later. If pushReceiver
            // calls setIntent in between, the newer id is the one fetched.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetGEOData(getIntent().getStringExtra("workorderId"));
                }
            }, 1000);
        } else if (getIntent().hasExtra("order_id")) {
            // After one second, plays the beacon sound and shows the "message" extra in the order
            // dialog. The dialog's OK button later reads storeID and order_id from the same
            // intent.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound();
                    showOrderPopup(getIntent().getStringExtra("message"));
                }
            }, 1000);
        }
    }

    // PushNotificationService broadcasts a push received while the app is in front.
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes the broadcast the activity's current intent. openPushMessage and
            // displayView(22) read their extras from getIntent, so they see this push's values.
            setIntent(intent);
            openPushMessage();
        }
    };

    /**
     * The player is created once in init() and reused; on completion it is rewound to the start.
     */
    private void playSound() {
        // Playback errors are printed and do not stop the listener from being set.
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is set again on every call and replaces the previous one. It runs only
        // after playback ends.
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinding lets the next start() play the sound from the beginning.
                mp.seekTo(0);
            }
        });
    }

    /**
     * Generates the keystore key on each call, which here means on every onCreate that passes
     * checkOS. The button's listener then decides which authentication stage to show.
     */
    private void initFingerModule() {
        createKey();
        btn.setEnabled(true);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enrollment is checked again at click time, because fingers can be removed after
                // onCreate.
                if (!mFingerprintManager.hasEnrolledFingerprints()) {
                    alertManager.showAlert("Alert!", "Please enable fingerprint security from \n'Settings -> Security -> Fingerprint' to set up a fingerprint", false, false);
                } else {
                    // initCipher returns false only when the key has been permanently invalidated.
                    // Its other failures throw, so this else branch covers that one case.
                    if (initCipher()) {
                        // Proceed with purchase
                        mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                        boolean useFingerprintPreference = true;
                        if (useFingerprintPreference) {
                            mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
                        } else {
                            mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.PASSWORD);
                        }
                        // The dialog is shown on the shared fragmentManager with a fixed tag. The
                        // cipher travels inside the CryptoObject so a successful fingerprint scan
                        // unlocks it.
                        mFragment.show(fragmentManager, "PLATINUM CLUB");
                    } else {
                        // This happens if the lock screen has been disabled or or a fingerprint got enrolled. Thus show the dialog to authenticate with their password first and ask the user if they want to authenticate with fingerprints in the future
                        mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                        mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
                        mFragment.show(fragmentManager, "PLATINUM CLUB");
                    }
                }
            }
        });
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()} method.
     *
     * @return {@code true} if initialization is successful
     */
    private boolean initCipher() {
        // Returns false when the key has been permanently invalidated; every other listed failure
        // is rethrown as RuntimeException.
        try {
            // Loading with a null parameter reads the Android keystore's entries. This must happen
            // before getKey.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            // The key requires user authentication, so this cipher can finish an encryption only
            // after the fingerprint scan that carries it through the CryptoObject succeeds.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Proceed the purchase operation
     *
     * @param withFingerprint {@code true} if the purchase was made by using a fingerprint
     */
    public void onPurchased(boolean withFingerprint) {
        // With a fingerprint, tryEncrypt must succeed before any screen opens. With a password,
        // the fixed message bytes are passed directly, so showConfirmation always gets a non-null
        // array.
        if (withFingerprint) {
            // If the user has authenticated with fingerprint, verify that using cryptography and then show the confirmation message.
            tryEncrypt();
        } else {
            // Authentication happened with backup password. Just show the confirmation message.
            showConfirmation(SECRET_MESSAGE.getBytes());
        }
    }

    // Show confirmation, if fingerprint was used show crypto information.
    private void showConfirmation(byte[] encrypted) {
        if (encrypted != null) {
            // The order of checks decides the route. With "nothing", the wallet list (10) opens,
            // even if "loyalty" is also present. With "loyalty" only, SecurePaymentNow opens.
            // Otherwise, a detailed wallet screen (11) is built from walletData's other keys.
            if (walletData.has("nothing")) {
                displayWallet(10);
            } else if (walletData.has("loyalty")) {
                displaySecurePaymentScreen();
            } else {
                displayWallet(11);
            }
        }
    }


    private void tryEncrypt() {
        try {
            // Uses the platform default charset for the message bytes. A failed final step leaves
            // the screen unchanged and shows a toast.
            byte[] encrypted = mCipher.doFinal(SECRET_MESSAGE.getBytes());
            showConfirmation(encrypted);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, "Failed to encrypt the data with the generated key. Retry the purchase", Toast.LENGTH_LONG).show();
            Log.e("PLATINUM CLUB", "Failed to encrypt the data with the generated key." + e.getMessage());
        }
    }

    /**
     * Generates a unique key for encryption and decryption
     */
    public void createKey() {
        // The enrolling flow for fingerprint. This is where you ask the user to set up fingerprint for your flow. Use of keys is necessary if you need to know if the set of enrolled fingerprints has changed.
        try {
            // The key is CBC with PKCS7 padding and needs user authentication for every use. Any
            // listed failure is wrapped in RuntimeException and propagates out of onCreate.
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear and the constrains (purposes) in the constructor of the Builder
            mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use of the key.
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            // Generates the key under KEY_NAME in the Android keystore, where initCipher later
            // reads it.
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Public with a single View parameter, the form android:onClick handlers take. It shows the
     * orders screen (7).
     */
    public void onOrder(View view) {
        displayView(7);
    }

    /**
     * Opens the drawer if it is closed and closes it if it is open.
     */
    public void onLogo(View view) {
        slide_me.toggleLeftDrawer();
    }

    public void onAccount(View view) {
        displayView(8);
    }

    public void setData() {
        // Needs a non-null "firstName" in the stored user details. For example, "jo" becomes
        // "HELLO, JO".
        user.setText("HELLO, " + userInfo.get("firstName").toUpperCase());
        imgLoader.DisplayImage(userInfo.get("image"), profilePic);
    }

    /* This method is used to initialize all the variables with screen content
     * */
    private void init() {
        // Order matters here: session must exist before userInfo is read, and slide_me must get
        // its behind view before the drawer items are looked up in it.
        alertManager = new AlertManager(this);
        session = new SessionManager(this);
        internet = new InternetReachability(this);
        userInfo = session.getUserDetails();
        slide_me = new SimpleSideDrawer(this);
        imgLoader = new ImageLoader(this);
        // The player is created once per activity, reused by playSound and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.beacon);
        // Binds to the beacon service only if BLE is usable now. Otherwise mBluetoothAdapter stays
        // null and the ranging callback skips logging.
        initBeaconObjects();
        slide_me.setLeftBehindContentView(R.layout.left_menu);
        // Header views come from the activity layout, and the drawer items below come from
        // slide_me's left menu layout.
        cancel = (TextView) findViewById(R.id.cancel);
        left_button = (ImageView) findViewById(R.id.left_buton);
        left_button.setOnClickListener(onLeftButtonClick);
        bookmark = (ImageView) findViewById(R.id.bookmark);
        bookmark.setOnClickListener(this);
        myDeals = (TextView) slide_me.findViewById(R.id.deals);
        profilePic = (ImageView) slide_me.findViewById(R.id.profile_pic);
        myStores = (TextView) slide_me.findViewById(R.id.stores);
        myWallet = (TextView) slide_me.findViewById(R.id.wallets);
        myPreferences = (TextView) slide_me.findViewById(R.id.preferences);
        sweetshop = (TextView) slide_me.findViewById(R.id.sweetshop);
        help = (TextView) slide_me.findViewById(R.id.help);
        about = (TextView) slide_me.findViewById(R.id.about);
        bookmarkedDeals = (TextView) slide_me.findViewById(R.id.bookmarked_deal);
        orders = (TextView) slide_me.findViewById(R.id.orders);
        myAccount = (TextView) slide_me.findViewById(R.id.account);
        user = (TextView) slide_me.findViewById(R.id.usr);
        logout = (TextView) slide_me.findViewById(R.id.logout);
        title = (TextView) findViewById(R.id.title);
        enableClickListeners();
    }

    /**
     * Initialize the beacon objects which are required to detect deals around the area
     */
    private void initBeaconObjects() {
        // Both conditions come from isBLEAvailable: the BLE feature must exist and the default
        // adapter must be enabled.
        if (isBLEAvailable()) {
            beaconManager.bind(this);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /* This method is used to enable all click events for Custom Menu
     * */
    private void enableClickListeners() {
        myDeals.setOnClickListener(this);
        myStores.setOnClickListener(this);
        myWallet.setOnClickListener(this);
        myPreferences.setOnClickListener(this);
        sweetshop.setOnClickListener(this);
        help.setOnClickListener(this);
        about.setOnClickListener(this);
        bookmarkedDeals.setOnClickListener(this);
        orders.setOnClickListener(this);
        myAccount.setOnClickListener(this);
        user.setOnClickListener(this);
        logout.setOnClickListener(this);
    }

    /*
     * This is on click event for Custom Menu Clicks
     * */
    @Override
    public void onClick(View v) {
        // The header bookmark icon opens bookmarked deals (6) without touching the drawer. Every
        // drawer item toggles the drawer to close it after its action. "account" and "usr" both
        // open MyAccount (8), and preferences open as a separate activity with inside="0".
        switch (v.getId()) {
            case R.id.bookmark:
                displayView(6);
                break;
            case R.id.deals:
                displayView(0);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.stores:
                displayView(1);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.wallets:
                displayView(2);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.preferences:
                startActivity(new Intent(getApplicationContext(), PreferenceActivity.class).putExtra("inside", "0"));
                slide_me.toggleLeftDrawer();
                break;
            case R.id.sweetshop:
                displayView(3);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.help:
                displayView(4);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.about:
                displayView(5);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.bookmarked_deal:
                displayView(6);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.orders:
                displayView(7);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.account:
                displayView(8);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.usr:
                displayView(8);
                slide_me.toggleLeftDrawer();
                break;
            case R.id.logout:
                showLogoutDialog();
                slide_me.toggleLeftDrawer();
                break;
            default:
                break;
        }

    }

    /* This is the listener event of left button of header
     * according to the possition of left button(to open the Side Menu or back) of headerview the functionality is changes.
     * */
    public View.OnClickListener onLeftButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag of the fragment in the container picks the branch. displayView tags its
            // fragments with this activity's class name, launchFragment tags with the fragment's
            // own class name, and displayWallet uses "wallet". getVisibleFragment must return a
            // fragment, or getTag fails.
            if (getVisibleFragment().getTag().equals(MainActivity.class.getName())) {
                fragmentManager.popBackStack(MainActivity.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                slide_me.toggleLeftDrawer();
            } else if (getVisibleFragment().getTag().equals(SecurePaymentNow.class.getName())) {
                // For a SecurePaymentNow fragment added by launchFragment, the stores screen (1)
                // is shown after the pop.
                fragmentManager.popBackStack(MainActivity.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                displayView(1);
            } else {
                onBackPressed();
            }
        }
    };


    @Override
    public void onBackPressed() {
        // A screen tagged with this activity's name counts as top level and asks to quit. An
        // OrderSummary added by launchFragment first deletes the server cart. OrderSummary opened
        // through displayView(22) carries this activity's tag, so back from it asks to quit
        // instead.
        if (getVisibleFragment().getTag().equalsIgnoreCase(getClass().getName()))
            showExitDialog();
        else if (getVisibleFragment().getTag().equalsIgnoreCase("com.solbenia.payment.OrderSummary")) {
            deleteSessionKey();
            getSupportFragmentManager().popBackStack();
        } else
            getSupportFragmentManager().popBackStack();
    }

    public void onFrame(View view) {

    }

    /**
     * Set before a request whose result arrives in onTaskComplete. parseResponse branches on it
     * and resets it to "" afterward. doLogout does not set it, so its reply takes the JSON branch.
     */
    String type = "";  // type of request we send to API... used on parseResponse() method

    private void deleteSessionKey() {
        type = "key";
        // The cart is addressed by the session key. On a 204 reply, parseResponse clears that key.
        String url = "/api/v1/carts/" + session.getSessionKey();
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, "DELETE", this, null);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
        }
    }


    /**
     * The fragment is tagged with its class name, which onBackPressed and onLeftButtonClick
     * compare against. The back stack entry itself is unnamed. commitAllowingStateLoss lets this
     * run from network callbacks after the state is saved, at the cost of losing the change if the
     * activity is restored.
     */
    public void launchFragment(Fragment fragment, Bundle bundle) {
        String backStateName = fragment.getClass().getName();
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commitAllowingStateLoss();
    }

    private Fragment getVisibleFragment() {
        // Returns null when nothing has been put in the container yet.
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return frg;
    }

    /**
     * Diaplaying fragment view for selected nav drawer list item
     */
    private void displayView(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        // Each fragment built here is tagged below with this activity's class name, so back treats
        // it as a top-level screen. Unknown positions and position 9 leave fragment null.
        switch (position) {
            case 0:
                fragment = new MyDeals();
                break;
            case 1:
                fragment = new MyStores();
                break;
            case 2:
                fragment = new MyWallets();
                // MyWallets gets an empty argument bundle rather than none.
                fragment.setArguments(new Bundle());
                break;
            case 3:
                fragment = new SweetShop();
                break;
            case 4:
                fragment = new Help();
                break;
            case 5:
                fragment = new AboutUsActivity();
                break;
            case 6:
                fragment = new BookMarkedDeals();
                break;
            case 7:
                fragment = new MyOrders();
                break;
            case 8:
                fragment = new MyAccount();
                break;
            case 9:
                setTitle("MY STORE");
                break;
            case 10:
                fragment = new MyWalletsList();
                break;
            case 20:
                fragment = new WalletListActivity();
                Bundle args = new Bundle();
                args.putString("title", "My Tickets");
                fragment.setArguments(args);
                break;
            case 21:
                fragment = new StoreInfoActivity();
                Bundle arg = new Bundle();
                // Reads "store_id" from the current intent, which pushReceiver may have replaced.
                arg.putString("id", getIntent().getStringExtra("store_id"));
                fragment.setArguments(arg);
                break;
            case 22:
                fragment = new OrderSummary();
                Bundle bundle = new Bundle();
                // This case reads "storeID", a different key from the "store_id" used by case 21,
                // together with "order_id", and marks the summary as "collect".
                bundle.putString("store_id", getIntent().getStringExtra("storeID"));
                bundle.putString("order_id", getIntent().getStringExtra("order_id"));
                bundle.putString("orders", "collect");
                fragment.setArguments(bundle);
                break;
            default:
                break;
        }
        String backStateName = MainActivity.this.getClass().getName();
        fragmentManager
                .beginTransaction()
                .replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * This method is start the security activity
     */

    private void displaySecurePaymentScreen() {
        try {
            // Points and value are sent as zero, with useLoyalty true. If walletData lacks
            // store_id or workorder_id, the JSONException is printed and no screen opens.
            isFoodOrder = false;
            Intent intent = new Intent(getApplicationContext(), SecurePaymentNow.class);
            intent.putExtra("store_id", walletData.getString("store_id"));
            intent.putExtra("workorder_id", walletData.getString("workorder_id"));
            intent.putExtra("points", 0.0);
            intent.putExtra("loyalty", "");
            intent.putExtra("value", 0.0);
            intent.putExtra("useLoyalty", true);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Diaplaying fragment view for selected nav drawer list item
     * related with wallet (passes, stamp cards, store credit, tickets)
     */
    private void displayWallet(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        // Fragments from this method carry the tag "wallet", so back simply pops them and never
        // asks to quit or delete the cart.
        switch (position) {
            case 10:
                Bundle args2 = new Bundle();
                fragment = new MyWalletsList();
                fragment.setArguments(args2);
                break;
            case 11:
                try {
                    Bundle args1 = new Bundle();
                    // The "title" key is required. Without it the catch below returns before any
                    // transaction.
                    args1.putString("title", walletData.getString("title"));
                    if (walletData.has("store_id"))
                        args1.putString("store_id", walletData.getString("store_id"));
                    // The key checks run in order: stamp, then pass, then ticket, then
                    // redeem_pass, and only then store credit. For example,
                    // {"title":"T","ticket":1,"workorderId":"7"} gives the args title "T", ticket
                    // "", and workorderId "7".
                    if (walletData.has("stamp"))
                        args1.putString("stamp", "");
                    else if (walletData.has("pass") || walletData.has("redeem_pass") || walletData.has("ticket")) {
                        if (walletData.has("pass"))
                            args1.putString("pass", "");
                        else if (walletData.has("ticket"))
                            args1.putString("ticket", "");
                        else if (walletData.has("redeem_pass"))
                            args1.putString("redeem_pass", "");
                        args1.putString("workorderId", walletData.getString("workorderId"));
                    } else {    // only for store credit
                        // The credit branch needs "useLoyalty", "points" and "value" in
                        // walletData. A missing one throws JSONException, and nothing is shown.
                        args1.putString("credit", "use");
                        args1.putBoolean("useLoyalty", walletData.getBoolean("useLoyalty"));
                        args1.putDouble("points", walletData.getDouble("points"));
                        args1.putDouble("value", walletData.getDouble("value"));
                    }
                    fragment = new WalletListActivity();
                    fragment.setArguments(args1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                break;
            default:
                break;
        }
        String backStateName = "wallet";
        fragmentManager
                .beginTransaction()
                .replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * The String parameter makes a string literal call resolve to this overload rather than
     * Activity.setTitle(CharSequence). It updates both the static visibleFragment and the header
     * text.
     */
    private void setTitle(String title2) {
        visibleFragment = title2;
        title.setText(title2);
    }


    // START : logout handler
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!");
        builder.setMessage("Are you sure you want to log out?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Logout only starts a request. The session is cleared in parseResponse after a
                // 200 reply.
                doLogout();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onTaskComplete(String result) {
        // Only requests created with this activity as listener (cart delete and logout) arrive
        // here.
        parseResponse(result);
    }

    private void doLogout() {
        HashMap<String, String> params = new HashMap<>();
        String url = "/api/v1/users/logout";
        // The token travels as the "access-token" form field, and an empty auth string is passed
        // to execute.
        params.put("access-token", userInfo.get("auth_key"));
        if (internet.isConnected()) {    // checking for internet connectivity
            RestAPICall mobileAPI = new RestAPICall(this, "POST", this, params);
            mobileAPI.execute(url, "");
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }


    private void parseResponse(String result) {
        JSONObject outterJson;   // Main Json Object
        // For these types the result is an HTTP status code as a string, so parseInt throws on
        // anything else. Codes other than 204 and 404 are ignored.
        if (type.equals("delete") || type.equals("key")) {
            if (Integer.parseInt(result) == 204) {
                if (!sendbeacondetectflag) {
                    // A 204 reply re-arms beacon logging one minute later if it is off. Only the
                    // "key" request clears the stored session key.
                    enableDisableBeaconFlag(true);
                }
                if (type.equals("key")) {
                    session.saveSessionKey("");
                }
            } else if (Integer.parseInt(result) == 404) {
                alertManager.showAlert("Alert!", "Unable to execute your process. Please try again after sometime", false, false);
            }
        } else {
            try {
                // Any non-delete reply must be JSON with an integer "status", or the JSONException
                // is printed and nothing happens.
                outterJson = new JSONObject(result);
                int response = outterJson.getInt("status");
                if (response == 200) {
                    // A 200 reply with any type other than "add", including the empty type left by
                    // doLogout, takes the logout path.
                    if (type.equals("add")) {
                        bookMarkDeal.setText("Unbookmark this deal");
                        bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);
                        alertManager.showAlert("Alert!", "This deal has been bookmarked successfully.", false, false);
                    } else {
                        // Update session
                        session.saveToken("");
                        // Delete from table
                        new DatabaseHelper(this).deleteAllData();
                        stopService(new Intent(this, CoordinateTrack.class));
                        // CLEAR_TOP and finish together leave the login screen with the "verify"
                        // extra in front.
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("verify", "");
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Error replies must carry a "data" array whose first object has a "message".
                    // Otherwise the JSONException is printed.
                    alertManager.showAlert("Alert!", outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset so the next reply is not read with this request's type.
        type = "";
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title));
        builder.setMessage("Are you sure you want to quit the application?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Local data is wiped before the activity finishes. System.exit then ends the
                // whole process, so no other activity stays alive.
                new DatabaseHelper(MainActivity.this).deleteAllData();
                finish();
                System.exit(0);
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onBeaconServiceConnect() {
        // The beacon service calls this after bind. BLE is checked again because it can be
        // switched off in between.
        if (isBLEAvailable()) {
            beaconManager.setRangeNotifier(new RangeNotifier() {

                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    if (beacons.size() > 0) {
                        final Beacon beacon = beacons.iterator().next();
                    }
                    // While the flag is false, ranging results are discarded.
                    if (sendbeacondetectflag == true) {
                        if (mBluetoothAdapter != null) {
                            // Replaced rather than appended, so the list holds only this
                            // callback's beacons.
                            rangedBeacons.clear();
                            rangedBeacons.addAll(beacons);
                            System.out.println("ArrayList empty:-" + String.valueOf(rangedBeacons));
                            if (!rangedBeacons.isEmpty()) {
                                if (rangedBeacons.get(0).getId1() != null) {
                                    // Cleared before the request starts, so callbacks arriving
                                    // during the request do not post again. Re-arming happens
                                    // through enableDisableBeaconFlag.
                                    sendbeacondetectflag = false;
                                    final String major_value = String.valueOf(rangedBeacons.get(0).getId2());
                                    final String minor_value = String.valueOf(rangedBeacons.get(0).getId3());
                                    // The major and minor values are sent in their String.valueOf
                                    // form, and the proximity id as hex.
                                    final String beaconProximityUuid = rangedBeacons.get(0).getId1().toHexString();
                                    final SessionManager session = new SessionManager(MainActivity.this);

                                    // Only a logged-in session with a non-empty token is logged.
                                    // Otherwise the flag just stays false until something re-arms
                                    // it.
                                    if (!session.getToken().equals("")) {
                            /*
                              To get the IMEI number need to request for the permissions.
                              **/
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // On API 23 and later, getIMEI needs READ_PHONE_STATE.
                                            // The values wait in fields until
                                            // onRequestPermissionsResult. If the user denies,
                                            // nothing is posted and the flag stays false.
                                            if (!checkPhoneStatePermission()) {
                                                majorValue = major_value;
                                                minorValue = minor_value;
                                                UUID = beaconProximityUuid;
                                                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                                        PERMISSIONS_REQUEST_READ_PHONE_STATE);
                                            } else {
                                                doAddToBeaconLog(major_value, minor_value, beaconProximityUuid);
                                            }
                                        } else {
                                            doAddToBeaconLog(major_value, minor_value, beaconProximityUuid);
                                        }

                                    }
                                } else {
                                    System.out.println("else part");
                                }
                            } else {
                                System.out.println("ArrayList empty");
                            }
                        }
                    }
                }
            });

            try {
                // The string is the region's unique id. With all three identifiers null, the
                // region matches every beacon in range.
                beaconManager.startRangingBeaconsInRegion(new Region("23A01AF0-232A-4518-9C0E-323FB773F5EF", null, null, null));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }


    }

    private void doGetGEOData(String workorderID) {
        String url = "/api/v1/payloadmessages/" + workorderID + "?expand=workorderpopup";
        if (internet.isConnected()) {
            // The callback's type code selects the screen: "1" is a work order popup, "2" a PSA
            // popup, "101" a food popup, and "4" an error alert. Other codes are ignored. Every
            // popup uses request code 4951, so onActivityResult handles them together.
            BeaconGEOAPICall mobileAPI = new BeaconGEOAPICall(this, "GET", new BeaconAPIComplete() {
                @Override
                public void onComplete(String type, HashMap<String, String> values) {
                    switch (type) {
                        case "1":
                            // The HashMap of values is put in the intent as a Serializable extra
                            // under "data".
                            startActivityForResult(new Intent(getApplicationContext(), WorkorderBeaconPopup.class).putExtra("data", values), 4951);
                            break;
                        case "2":
                            startActivityForResult(new Intent(getApplicationContext(), PSABeaconPopup.class).putExtra("data", values), 4951);
                            break;
                        case "101":
                            startActivityForResult(new Intent(getApplicationContext(), BuyFoodPopup.class).putExtra("data", values), 4951);
                            break;
                        case "4":
                            alertManager.showAlert("Error!", values.get("error"), false, false);
                            break;
                    }
                }
            }, null);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Add bluetooth detected beacon value to beacon log in the server
     *
     */

    private void doAddToBeaconLog(String majorValue, String minorValue, String UUID) {
        // The device id comes from getIMEI at call time, so READ_PHONE_STATE must already be
        // granted on API 23 and later.
        HashMap<String, String> params = new HashMap<>();
        params.put("minorValue", minorValue);
        params.put("majorValue", majorValue);
        params.put("beaconUUID", UUID);
        params.put("deviceID", getIMEI());
        String url = "/api/v1/beacondetects?expand=workorderpopup";
        // Without a connection nothing is sent or shown, and the flag stays false until something
        // re-arms it.
        if (internet.isConnected()) {
            BeaconGEOAPICall mobileAPI = new BeaconGEOAPICall(this, "POST", new BeaconAPIComplete() {
                @Override
                public void onComplete(String type, HashMap<String, String> values) {
                    switch (type) {
                        case "1":   // workorder popup
                            startActivityForResult(new Intent(getApplicationContext(), WorkorderBeaconPopup.class).putExtra("data", values), 4951);
                            break;
                        case "2":   // PSA popup
                            startActivityForResult(new Intent(getApplicationContext(), PSABeaconPopup.class).putExtra("data", values), 4951);
                            break;
                        case "5":   // notify work order
                            doNotifyWordorder(values.get("notify"));
                            break;
                        case "3":    // no data
                            // For "3" and "4", logging re-arms one minute later. After "1", "2" or
                            // "101", it is re-armed in onActivityResult once the popup returns
                            // RESULT_OK.
                            if (!sendbeacondetectflag)
                                enableDisableBeaconFlag(true);
                            break;
                        case "4":    // api error
                            alertManager.showAlert("Error!", values.get("error"), false, false);
                            if (!sendbeacondetectflag)
                                enableDisableBeaconFlag(true);
                            break;
                        case "101":
                            startActivityForResult(new Intent(getApplicationContext(), BuyFoodPopup.class).putExtra("data", values), 4951);
                            break;
                        default:
                            break;
                    }
                }
            }, params);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        }

    }

    private void doNotifyWordorder(String payload) {
        // The payload is appended to the path as is. The reply is ignored by the empty listener.
        String url = "/api/v1/beacondetects/" + payload;

        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, "GET", new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {

                }
            }, null);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background mode makes the library scan less often while the screen is not visible, and
        // onResume switches back.
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The user details are reloaded and the drawer header redrawn on every start.
        userInfo.clear();
        userInfo = session.getUserDetails();
        setData();
        if (isBLEAvailable()) {
            // If BLE is usable, the activity binds to the beacon service again on every start.
            beaconManager.bind(this);
        }

        // Each start while the flag is off queues one more one-minute re-arm, and each such
        // runnable sets the flag true when it runs.
        if (!sendbeacondetectflag) {
            enableDisableBeaconFlag(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Everything started in onCreate and init is undone here: the beacon binding, the player,
        // both receivers and the tracking service.
        if (beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            // Set to null so the check above skips a second unregister.
            mReceiver = null;
        }
        unregisterReceiver(pushReceiver);
        stopService(new Intent(this, CoordinateTrack.class));
        super.onDestroy();
    }


    /**
     * Checks whether the phone state permission, needed to read the IMEI, is granted.
     **/

    private boolean checkPhoneStatePermission() {
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        // Only PERMISSION_GRANTED counts. A denied result returns false.
        return result == PackageManager.PERMISSION_GRANTED;
    }

    //set request code for phone state permission here

    int PERMISSIONS_REQUEST_READ_PHONE_STATE = 111;

    /**
     * If the phone state permission is accepted, the detected beacon is logged.
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as not granted, so no beacon is posted.
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the beacon values saved in the fields when the permission was requested.
            doAddToBeaconLog(majorValue, minorValue, UUID);
        }
    }

    //Get Device Unique Id

    public String getIMEI() {
        TelephonyManager mngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The call needs READ_PHONE_STATE, which the beacon flow checks before calling this on API
        // 23 and later.
        return mngr.getDeviceId();
    }

    /**
     * This method is to check whether bluetooth is available or not.
     **/
    public boolean isBLEAvailable() {
        boolean hasBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // A local adapter shadows the field, so this check never sets mBluetoothAdapter.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean BluetoothEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        return hasBLE && BluetoothEnabled;
    }


    // BroadcastReceiver for bluetooth state changes (10: off, 12: on).

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The state is read with -1 as the default, so an intent without the extra matches
                // neither branch.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    if (beaconManager.isBound(MainActivity.this)) {
                        beaconManager.unbind(MainActivity.this);
                    }
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    // Re-reads the adapter into mBluetoothAdapter and binds if BLE is usable. The
                    // next lines check availability and bind again.
                    initBeaconObjects();
                    if (isBLEAvailable()) {
                        beaconManager.bind(MainActivity.this);
                    }
                }
            }
        }
    };

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Compares class names against every running service and returns true on the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown as the notification's number. Each createNotification uses the current value and then
     * adds one.
     */
    private int notificationCount = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4951 is the request code shared by all beacon popups. Any other result than RESULT_OK
        // leaves beacon logging as it is.
        if (requestCode == 4951) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK reply must carry an "action" extra. Unknown actions open nothing but
                // still re-arm beacon logging below.
                String action = data.getStringExtra("action");
                if (action.equals("buy_now")) {
                    final HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("data");
                    // Looks up the product by the popup's "workorder_id" and, on a 200 reply, adds
                    // it to the local cart.
                    String endPoing = "/api/v1/products/" + map.get("workorder_id");
                    if (internet.isConnected()) {
                        RestAPICall mConn = new RestAPICall(this, "GET", new AsyncTaskCompleteListener() {
                            @Override
                            public void onTaskComplete(String result) {
                                try {
                                    JSONObject outterJson = new JSONObject(result);
                                    if (outterJson.getInt("status") == 200) {
                                        JSONObject innerJSON = outterJson.getJSONObject("data");
                                        // Prices are parsed from toString(), so both numbers and
                                        // numeric strings are accepted. For example, 4.5 or "4.5"
                                        // gives 4.5, and "id" "12" gives 12. The effected price
                                        // fills both price slots.
                                        new DatabaseHelper(getApplicationContext()).addToCart(userInfo.get("id"),
                                                map.get("workorder_id"), Integer.parseInt(innerJSON.getString("id")),
                                                innerJSON.has("name") ? innerJSON.getString("name") : "",
                                                innerJSON.has("description") ? innerJSON.getString("description") : "",
                                                innerJSON.getString("qty"), Double.parseDouble(innerJSON.get("effectedtprice").toString()),
                                                Double.parseDouble(innerJSON.get("effectedtprice").toString()),
                                                innerJSON.has("image") ? innerJSON.getString("image") : "",
                                                innerJSON.has("store_id") ? innerJSON.getString("store_id") : "",
                                                innerJSON.getString("brandName"), innerJSON.getString("brandLogo"), "",
                                                Double.parseDouble(innerJSON.get("discountprice").toString()),
                                                Double.parseDouble(innerJSON.get("price").toString()),
                                                Double.parseDouble(innerJSON.get("actualprice").toString()),
                                                innerJSON.get("dealCount").toString(), innerJSON.get("offertitle").toString());
                                        // A combo product adds a second cart row for the combo
                                        // product, marked "combo".
                                        if (innerJSON.has("comboProduct") && innerJSON.get("comboProduct") instanceof JSONObject) {
                                            // bundle available product
                                            JSONObject comboJSON = innerJSON.getJSONObject("comboProduct");
                                            // Every combo field is required, unlike the main
                                            // product's optional name, description, image and
                                            // store_id. The row reuses the main product's
                                            // dealCount and gets a fixed title.
                                            new DatabaseHelper(getApplicationContext()).addToCart(userInfo.get("id"),
                                                    map.get("workorder_id"), Integer.parseInt(comboJSON.getString("id")),
                                                    comboJSON.getString("name"), comboJSON.getString("description"),
                                                    comboJSON.getString("qty"), Double.parseDouble(comboJSON.get("effectedtprice").toString()),
                                                    Double.parseDouble(comboJSON.get("effectedtprice").toString()),
                                                    comboJSON.getString("image"),
                                                    comboJSON.getString("store_id"),
                                                    comboJSON.getString("brandName"), comboJSON.getString("brandLogo"), "combo",
                                                    Double.parseDouble(comboJSON.get("discountprice").toString()),
                                                    Double.parseDouble(comboJSON.get("price").toString()),
                                                    Double.parseDouble(comboJSON.get("actualprice").toString()),
                                                    innerJSON.get("dealCount").toString(), "Combo Product");
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putString("store_id", innerJSON.getString("store_id"));
                                        // launchFragment tags OrderSummary with its class name, so
                                        // pressing back from it deletes the server cart first.
                                        launchFragment(new OrderSummary(), bundle);
                                    } else {
                                        alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
                        mConn.execute(endPoing, userInfo.get("auth_key"));
                    } else {
                        alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
                    }
                } else if (action.equals("passes")) {
                    HashMap<String, String> passMap = (HashMap<String, String>) data.getSerializableExtra("data");
                    Bundle bundle = new Bundle();
                    // Type "1" or "4" titles the list as passes, and "2" as stamp cards. Any other
                    // type leaves the bundle without a title.
                    if (data.getStringExtra("type").equals("1") || data.getStringExtra("type").equals("4"))
                        bundle.putString("title", "My Passes");
                    else if (data.getStringExtra("type").equals("2"))
                        bundle.putString("title", "My Stamp Cards");
                    bundle.putSerializable("pass_data", passMap);
                    launchFragment(new WalletListActivity(), bundle);
                } else if (action.equals("store")) {
                    Bundle bundle = new Bundle();
                    // The store id arrives in the "type" extra.
                    bundle.putString("id", data.getStringExtra("type"));
                    launchFragment(new StoreInfoActivity(), bundle);
                } else if (action.equals("foodorder")) {
                    Bundle bundle = data.getExtras().getBundle("data");
                    launchFragment(new SelectPayment(), bundle);
                }
                // Every RESULT_OK popup re-arms beacon logging one minute later, whichever action
                // it carried.
                if (!sendbeacondetectflag) {
                    enableDisableBeaconFlag(true);
                }
            }
        } else if (requestCode == 1) {
            // Request code 1 forwards a result with "list_position" to the visible deal list, if
            // it is one of these three fragment types.
            if (data != null) {
                if (data.hasExtra("list_position")) {
                    Fragment f = fragmentManager.findFragmentById(R.id.frame_container);
                    if (f instanceof MyDeals) {
                        ((MyDeals) f).deals(data);
                    } else if (f instanceof BookMarkedDeals) {
                        ((BookMarkedDeals) f).deals(data);
                    } else if (f instanceof CurrentDealsList) {
                        ((CurrentDealsList) f).deals(data);
                    }
                }
            }
        }
    }

    /**
     * Showing Notification Message
     */
    private void createNotification(String msg) {
        // All notifications share NOTIFICATION_ID, so each new one replaces the previous one and
        // only the count grows.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setNumber(notificationCount++)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setSmallIcon(R.drawable.app_icon);

        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Tapping the notification opens this activity through a task stack built by
        // TaskStackBuilder.
        stackBuilder.addNextIntent(new Intent(getApplicationContext(), MainActivity.class));

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code 0.
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
        if (!sendbeacondetectflag) {
            enableDisableBeaconFlag(true);
        }
    }

    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // True only for a process named like this package whose importance is foreground.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void enableDisableBeaconFlag(final boolean flag) {
        // The Handler binds to the calling thread's looper, so callers need one, which the main
        // thread has. The flag changes 60000 ms, one minute, after the call, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendbeacondetectflag = flag;
            }
        }, 60000);
    }

    /**
     * Does blocking network I/O, so it must run off the main thread. Only a 200 reply is read,
     * with lines joined without newline characters. Any other code or any exception returns "".
     */
    public String performPostCall(String requestURL,
                                  HashMap<String, String> postDataParams) {
        String response = "";
        try {
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The stored auth key is sent as a bearer token on every call.
            conn.addRequestProperty("Authorization", "Bearer " + userInfo.get("auth_key"));
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // With null params, the request is sent with no body.
            if (postDataParams != null) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();
            }
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line = "";
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            } else {
                response = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    private String getPostDataString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        // Builds a form body in the HashMap's iteration order, which is unspecified. For example,
        // {"a":"1 2"} gives "a=1+2", and a second entry is joined with "&".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    public boolean checkOS() {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(this);
        // The SDK check runs first. A device without hardware, or with no enrolled finger, returns
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    @Override
    public void passData(JSONObject data) {
        // Must be called before the purchase completes, because showConfirmation routes by this
        // object's keys.
        this.walletData = data;
    }


    private void readBuildTime() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            // Opens the installed package file as a zip and takes the modification time of its
            // manifest entry.
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
            long time = ze.getTime();
            SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getInstance();
            // Formats the time in GMT with the default locale's short date and time pattern. Any
            // failure, such as a missing entry, is swallowed by the empty catch.
            formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
            String lastModifiedDate = formatter.format(new Date(time));
            zf.close();
        } catch (Exception e) {
        }
    }

    private void showOrderPopup(final String msg) {
        mDialog = new Dialog(this, R.style.DialogSlideAnim);
        mDialog.setCancelable(true);
        // The no-title feature is requested before setContentView, the order the Dialog API
        // requires.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent drawable lets the layout's own shape show instead of the default dialog
        // frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setContentView(R.layout.dialog_order);
        ImageView close = (ImageView) mDialog.findViewById(R.id.close);
        TextView message = (TextView) mDialog.findViewById(R.id.message);
        TextView Ok = (TextView) mDialog.findViewById(R.id.ok);
        message.setText(msg);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        Ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // A message containing "Thanks" only closes the dialog. Any other message also
                // opens the order summary (22), built from the intent's storeID and order_id.
                if (!msg.contains("Thanks")) {
                    displayView(22);
                }
            }
        });

        mDialog.show();
    }
}
