/*
 * Signs a user in by username and 4-digit PIN or through Facebook, or requests a PIN reset by
 * email, then stores the session and opens MainActivity. Each path sets the type field before
 * sending a POST through RestAPICall. The reply arrives in onTaskComplete, and parseResponse uses
 * type to choose which fields to read and what to show. onCreate sets up the Facebook SDK, checks
 * Bluetooth and BLE support and takes a GPS fix that doLogin sends along. onStart skips the screen
 * when a session token already exists.
 */
package com.solbenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.services.GPSTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoginActivity extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener {
    /**
     * These text views act as buttons, and all of them route to onClick.
     */
    TextView login, forgotPin, register;
    EditText userName, pin, email_id;
    private TextView loginBtn;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions",
            "publish_stream", "email", "user_groups", "read_stream",
            "user_about_me", "offline_access");

    /**
     * Holds the kind of the last request: "login", "forgot" or "fb_login", and stays empty until
     * the first action. parseResponse branches on it, so it must be set before a request goes out.
     */
    String type = "";
    HashMap<String, String> data;
    SessionManager session;
    InternetReachability internet;
    AlertManager alertManager;
    ImageView cancel;
    Dialog mDialog;

    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;

    private AccessTokenTracker accessTokenTracker;
    /**
     * Creates the callback manager that onActivityResult feeds, starts the token and profile
     * trackers with empty handlers and registers the login callback. A successful Facebook login
     * passes its access token string to doFacebookLogin, which posts it to the server.
     */
    private void initFacebook(){
        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };
        accessTokenTracker.startTracking();
        profileTracker.startTracking();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) { doFacebookLogin(loginResult.getAccessToken().getToken()); }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("error", exception.getMessage());
                Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();

                // An authorization failure while a Facebook token is current logs out of Facebook,
                // so the next attempt starts with no current token.
                if(exception instanceof FacebookAuthorizationException){
                    if(AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();

                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the token and profile tracking that initFacebook started.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login comes back as an activity result, and forwarding it to callbackManager is
        // what fires onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle state) {
        // The SDK is initialised before super.onCreate and initFacebook, because the callback
        // manager and LoginManager depend on it.
        FacebookSdk.sdkInitialize(getApplication());
        super.onCreate(state);
        initFacebook();
        setContentView(R.layout.activity_login);
        // A "verify" extra skips the Bluetooth and BLE checks entirely.
        if (!getIntent().hasExtra("verify"))
            verifyBluetooth();
        // init must run before the GPS read because it creates gps. Without a fix, latitude and
        // longitude keep their default of 0.0, and doLogin then sends "0.0" for each.
        init();
        if(gps.canGetLocation()){
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }else{
            gps.dialogforFirstLogin(this,"");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A non-empty stored token means a user is already signed in, so the login screen is
        // replaced by MainActivity with "restart" set to "0".
        if (!session.getToken().isEmpty()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("restart", "0"));
            finish();
        }
    }

    GPSTracker gps;
    private void init() {
        alertManager = new AlertManager(this);
        session = new SessionManager(this);
        internet = new InternetReachability(this);
        gps = new GPSTracker(this);

        login = (TextView) findViewById(R.id.btn_login);
        forgotPin = (TextView) findViewById(R.id.btn_forgot);
        register = (TextView) findViewById(R.id.btn_register);
        loginBtn = (TextView) findViewById(R.id.fb_login_button);
        loginBtn.setOnClickListener(this);
        userName = (EditText) findViewById(R.id.username);
        pin = (EditText) findViewById(R.id.pin);

        setListenInterface();
    }

    private void setListenInterface() {
        login.setOnClickListener(this);
        forgotPin.setOnClickListener(this);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Forgot sets type before opening the dialog, so its reply is parsed as a reset reply. The
        // Facebook button asks for read permissions, and the result returns through
        // onActivityResult.
        switch (v.getId()) {
            case R.id.btn_login:
                if (isFormValid()) {
                    type = "login";
                    doLogin();
                }
                break;
            case R.id.btn_forgot:
                type = "forgot";
                showForgotPinDialog();
                break;

            case R.id.btn_register:
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                break;

            case R.id.fb_login_button:
                type = "fb_login";
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email","user_birthday","user_friends"));
                break;
        }
    }


    /**
     * Checks only for empty fields and a minimum PIN length: "123" gets the 4-digit alert, while
     * "1234" and "12345" both pass. The first rule that fails shows its alert and returns false.
     */
    private boolean isFormValid() {
        boolean validated = false;
        if (userName.getText().toString().isEmpty() || pin.getText().toString().isEmpty()) {
            alertManager.showAlert("Alert!", "Please enter your username or email and your 4 digit PIN!", false, false);
        } else if (pin.getText().toString().length() < 4) {
            alertManager.showAlert("Alert!", "Pin should be 4 digit! Please enter your 4 digit pin.", false, false);
        } else {
            validated = true;
        }
        return validated;
    }

    private boolean validEmail(String str_newEmail) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return str_newEmail.matches(EMAIL_PATTERN);
    }

    /**
     * RestAPICall hands the raw response body here. mDialog is only ever the forgot-PIN dialog, so
     * a reply closes it, and the null check covers logins made before that dialog was ever built.
     */
    @Override
    public void onTaskComplete(String result) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        parseResponse(result);
    }

    /**
     * Set once in onCreate from GPS, and each stays 0.0 when no fix was available.
     */
    double latitude,longitude;

    /**
     * Sends the PIN as "password" together with the device push key and coordinates. When offline,
     * nothing is sent and only the no-internet alert appears.
     */
    private void doLogin() {
        String url = "/api/v1/users/login";
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", userName.getText().toString());
        data.put("password", pin.getText().toString());
        data.put("device_token", session.getGCMKey());
        data.put("device", "android");
        data.put("latitude",String.valueOf(latitude));
        data.put("longitude",String.valueOf(longitude));
        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(
                    LoginActivity.this, "POST",
                    LoginActivity.this, data);
            connection.execute(url, "");
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Called from the Facebook success callback with the access token. type is already "fb_login"
     * from onClick, so parseResponse treats a reply that is neither 200 nor 500 as a new Facebook
     * user.
     */
    private void doFacebookLogin(String access_token) {
        HashMap<String, String> data = new HashMap<String, String>();
        String url = "/api/v1/users/facebooklogin";
        data.put("token", access_token);
        data.put("device", "android");
        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(
                    LoginActivity.this, "POST",
                    LoginActivity.this, data);
            connection.execute(url, "");
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Reads the address from the forgot dialog's field, so it can run only after
     * showForgotPinDialog has set email_id.
     */
    private void doForgetPin() {
        HashMap<String, String> data = new HashMap<String, String>();
        String url = "/api/v1/users/forgot";
        data.put("email", email_id.getText().toString());
        if (internet.isConnected()) {
            RestAPICall connection = new RestAPICall(
                    LoginActivity.this, "POST",
                    LoginActivity.this, data);
            connection.execute(url, "");
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * A JSONException is printed and the user is shown a general error alert.
     */
    private void parseResponse(String result) {
        try {
            JSONObject outterJson = new JSONObject(result);
            JSONObject innerObject;
            // For reset replies, status 200 means the reset mail went out. Otherwise, the first
            // message in the "data" array is shown, replaced by fixed text when it contains "not
            // register".
            if (type.equals("forgot")) {
                if (outterJson.getInt("status") == 200) {
                    alertManager.showAlert("Success!", "We have sent a reset password link to your email. Please follow the steps.", false, false);
                } else {
                    if (outterJson.getJSONArray("data").getJSONObject(0).getString("message").contains("not register"))
                        alertManager.showAlert("Error!", "This email address has not been registered. Please enter a registered email address.", false, false);
                    else
                        alertManager.showAlert("Error!", outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
                }
            } else {
                // Status is read as a string and parsed here, but with getInt below; org.json's
                // getInt accepts both a number and a numeric string, so 200 and "200" both match.
                if (Integer.parseInt(outterJson.getString("status")) == 200) {
                    innerObject = outterJson.getJSONObject("data");
                    // Every listed key must be present in "data", or getString throws and the
                    // generic alert appears instead of a partly filled session. The last argument
                    // is always passed empty.
                    session.createLoginSession(
                            innerObject.getString("id"),
                            innerObject.getString("email"),
                            innerObject.getString("image"),
                            innerObject.getString("auth_key"),
                            innerObject.getString("firstName"),
                            innerObject.getString("lastName"),
                            innerObject.getString("sex"),
                            innerObject.getString("phone"),
                            innerObject.getString("fullName"),
                            innerObject.getString("username"),
                            innerObject.getString("dob"),
                            "");
                    // The local database is cleared before MainActivity opens, so rows stored for
                    // an earlier user are not shown to this one.
                    new DatabaseHelper(this).deleteAllData();
                    startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("restart", "0"));
                    finish();
                } else if (outterJson.getInt("status") == 500) {
                    alertManager.showAlert("Alert!", "The server is temporarily unable to service your request. Please try again later.", false, false);
                } else {
                    // For a Facebook login, the whole response string goes to FBRegisterActivity
                    // as "fb_data"; other logins show the server's first error message.
                    if(type.equals("fb_login")){
                        startActivity(new Intent(getApplicationContext(), FBRegisterActivity.class).putExtra("fb_data",result));
                    }else
                        alertManager.showAlert("Error!", outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alertManager.showAlert("Alert!", "The server is temporarily unable to service your request. Please try again later.", false, false);
        }
    }

    /**
     * The dialog is not cancelable, so the back key leaves it open; only the cancel icon or a
     * reply reaching onTaskComplete closes it.
     */
    private void showForgotPinDialog() {
        data = session.getUserDetails();
        mDialog = new Dialog(this, R.style.DialogSlideAnim);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_forgot_pin);
        email_id = (EditText) mDialog.findViewById(R.id.email_id);
        cancel = (ImageView) mDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting type to "login" makes any later reply parse as a login reply. Hiding
                // the keyboard keeps it from staying over the login form.
                type = "login";
                mDialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(email_id.getWindowToken(), 0);
            }
        });
        email_id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's Done action submits. An invalid address shows an alert and
                // leaves the dialog open, and returning false lets the editor also handle the
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validEmail(email_id.getText().toString())) {
                        doForgetPin();
                    } else {
                        alertManager.showAlert("Alert!", "This email address is invalid. Please enter valid email address.", false, false);
                    }
                }
                return false;
            }
        });
        mDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back on this screen asks whether to quit instead of simply closing it.
        showLogoutDialog();
    }

    private void showLogoutDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title));
        builder.setMessage("Are you sure you want to quit the application?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoginActivity.this.finish();
                // System.exit(0) ends the whole process after finish, not just this screen.
                System.exit(0);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shared by the Bluetooth and BLE dialogs, and set back to null once the shown dialog is
     * dismissed.
     */
    AlertDialog.Builder builder = null;

    /**
     * Shows one dialog at a time. With Bluetooth off, the BLE notice waits until that dialog's OK
     * is pressed; with Bluetooth on, only missing BLE support is reported.
     * BluetoothAdapter.getDefaultAdapter returns null on a device without Bluetooth, so isEnabled
     * throws a NullPointerException, which is caught here and reported as no BLE.
     */
    private void verifyBluetooth() {
        try {
            if (!isBluetoothEnabled()) {
                builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Bluetooth not enabled!");
                builder.setMessage("Please enable bluetooth in settings and restart this application.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        builder = null;
                        if (!isBLEAvailable()) {
                            showDialog();
                        }
                    }
                });
                builder.show();
            } else if (!isBLEAvailable()) {
                showDialog();
            }
        } catch (RuntimeException ignored) {
            showDialog();
        }
    }

    private void showDialog() {
        builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Bluetooth LE not available");
        builder.setMessage("Sorry, this device does not support Bluetooth LE.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                builder = null;
            }
        });
        builder.show();
    }

    public boolean isBLEAvailable() {
        // Asks the package manager whether the device declares the Bluetooth LE feature.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

}
