/*
 * Card entry screen with three uses: saving a new card through Braintree tokenization, updating a
 * saved card passed in as "credit_data", or forwarding typed card details to SecurePaymentNow when
 * started with "payment". Every server reply arrives in onTaskComplete, and the shared type field
 * tags which request is outstanding so parseResponse can route the reply. Start-up chains two
 * requests: the card types reply fills cardData and, outside update mode, starts the client token
 * request, whose reply creates mBraintreeFragment. Adding then runs generateNonce, which leads to
 * onPaymentMethodNonceCreated and the POST in doAddID. A card.io scan can fill the fields first.
 */
package com.solbenia.wallet;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.MonthYearPickerDialog;
import com.solbenia.payment.SecurePaymentNow;
import com.solbenia.util.RoundedImageView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditCard extends FragmentActivity implements View.OnClickListener, PaymentMethodNonceCreatedListener, AsyncTaskCompleteListener {

    /**
     * Tags stored in type before each request; parseResponse compares against them, so their
     * values only need to differ.
     */
    private static int GET_CARD_TYPES = 49, ADD_CARD = 51, UPDATE_CARD = 50, CLIENT_TOKEN = 52;
    EditText nameOnCard, cardNumber, cvv;
    TextView cardType, expiry, add_card, update_card;
    ImageView back;
    TextView title;
    RoundedImageView scanCreditCard;
    /**
     * Request code used when starting the card.io scan; onActivityResult handles only results
     * carrying it.
     */
    public static int MY_SCAN_REQUEST_CODE = 999;
    /**
     * Tag of the request whose reply comes next; 0 until onCreate sets GET_CARD_TYPES.
     */
    int type = 0;
    HashMap<String, String> userInfo;
    SessionManager session;
    AlertManager alertManager;
    InternetReachability internet;
    ImageView profile_pic;
    /**
     * One map per card type with "id", "name" and "icon", filled from the card types reply and
     * read by getCardTypeID and getCardTypeList.
     */
    ArrayList<HashMap<String, String>> cardData = new ArrayList<HashMap<String, String>>();
    String cardTypeId;
    TextView scanText;
    String tmpStr;
    ArrayList<String> subList;
    /**
     * This is 1 while a tokenize is pending. Further add-card clicks are ignored until the nonce
     * or error callback resets it.
     */
    int isClickInProgress = 0;
    // True while the card types request awaits its reply.
    boolean isLoadPending = false;
    /**
     * Stays null until a client token reply arrives and is accepted; generateNonce refuses to
     * tokenize while it is null.
     */
    BraintreeFragment mBraintreeFragment;
    /**
     * Saved card id from "credit_data", appended to the URL in doUpdateID.
     */
    String id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        // init must run first, because doGetCardTypes reads internet and userInfo, which init
        // sets.
        init();
        // Set before the request so its reply takes the card types branch in parseResponse.
        type = GET_CARD_TYPES;
        doGetCardTypes();
        // A "credit_data" extra means update mode: fields are prefilled, and the add button is
        // swapped for the update button.
        if(getIntent().hasExtra("credit_data")){
            appendData();
        }
        // Relabelling the add button also changes its action, since onClick tokenizes only when
        // the label reads "add credit card".
        if(getIntent().hasExtra("payment")){
            title.setText("CARD DETAILS");
            add_card.setText("PAY WITH THIS CARD");
        }
    }

    /**
     * Creates the Braintree fragment from the server token. A successful tokenize reaches
     * onPaymentMethodNonceCreated, and a failure reaches the error listener added here.
     */
    private void initBraintree(String client_token){
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(this, client_token);
            mBraintreeFragment.addListener(new BraintreeErrorListener() {
                @Override
                public void onError(Exception error) {
                    // Clears the pending flag so the user can press add again after fixing the
                    // details.
                    isClickInProgress = 0;
                    alertManager.showAlert("Alert!", "Unable to add this card. Please check the details and try again.", false, false);
                }
            });
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views and registers this activity as click listener for back, scan, card type,
     * expiry, add and update.
     */
    private void init() {
        alertManager = new AlertManager(this);
        session = new SessionManager(this);
        internet = new InternetReachability(this);
        userInfo = session.getUserDetails();
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title);
        scanCreditCard = (RoundedImageView) findViewById(R.id.profile_pic_edit);
        scanCreditCard.setOnClickListener(this);
        profile_pic = (ImageView) findViewById(R.id.profile_pic);
        cardType = (TextView) findViewById(R.id.cardType);
        cardType.setOnClickListener(this);
        nameOnCard = (EditText) findViewById(R.id.name_on_card);
        cardNumber = (EditText) findViewById(R.id.card_number);
        expiry = (TextView) findViewById(R.id.expiry_date);
        expiry.setOnClickListener(this);
        cvv = (EditText) findViewById(R.id.cvv);
        add_card = (TextView) findViewById(R.id.add);
        add_card.setOnClickListener(this);
        update_card = (TextView) findViewById(R.id.update);
        update_card.setOnClickListener(this);
        // Runs on both focus gain and loss; a non-empty name is rewritten by toTitleCase, e.g.
        // "card  holder" becomes "Card Holder".
        nameOnCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(nameOnCard.getText().toString().length()>0) {
                    nameOnCard.setText(toTitleCase(nameOnCard.getText().toString()));
                }
            }
        });
    }

    /**
     * Copies the passed card map into the fields. The map must contain "expiry" and "nameOnCard",
     * because equals is called on their values directly.
     */
    private void appendData(){
        if(getIntent().hasExtra("credit_data")){
            HashMap<String, String> data = (HashMap<String, String>) getIntent().getSerializableExtra("credit_data");
            cardTypeId = data.get("cardType");
            cardType.setText(data.get("cardType"));
            id = data.get("id");
            // A blank or literal "null" expiry shows an empty field, which isFormValidate then
            // rejects until a date is chosen.
            if(data.get("expiry").equals("") || data.get("expiry").equals("null")){
                expiry.setText("");
            } else {
                expiry.setText(data.get("expiry"));
            }
            if(!data.get("nameOnCard").equals("")){
                nameOnCard.setText(data.get("nameOnCard"));
            }
            cardNumber.setText(data.get("cardNumber"));
            cvv.setText(data.get("cvv"));
        }
        // Update mode shows only the update button, so the add path and its token are never used.
        add_card.setVisibility(View.GONE);
        title.setText("UPDATE CARD");
        update_card.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the card type list; onCreate has already set type to GET_CARD_TYPES.
     */
    private void doGetCardTypes() {
        String url = "/api/v1/paymentcardtypes";
        if(internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(AddCreditCard.this, "GET", this, null);
            // Marked pending only when the request is really sent; offline it stays false, so the
            // update button is not blocked.
            isLoadPending = true;
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Requests the Braintree client token with no parameters; parseResponse reads the token from
     * the reply's "data" string.
     */
    private void doGetClientToken() {
        String url = "/api/v1/paymentcards/token";
        if(internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(AddCreditCard.this, "POST", this, null);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Sets the input length caps: 15-digit number and 4-digit CVV for "American Express" in any
     * case, otherwise 16 and 3. Each call replaces the whole filter array.
     */
    public void updateUI(String cardType){
        if(cardType.equalsIgnoreCase("American Express")){
            cardNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
            cvv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        } else {
            cardNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
            cvv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        }
    }

    /**
     * Shows at most one alert, for the first failing rule, and returns true only when every rule
     * for the chosen card type passes.
     */
    private boolean isFormValidate() {
        boolean isFormValid = false;
        // CVV is not in this emptiness check, but an empty CVV still fails the length rules below.
        if (nameOnCard.getText().toString().trim().isEmpty() || cardNumber.getText().toString().trim().isEmpty() || cardType.getText().toString().trim().isEmpty() || expiry.getText().toString().trim().isEmpty()) {
            alertManager.showAlert("Alert!", "Please complete all fields.", false, false);
        } else if(!cardType.getText().toString().equalsIgnoreCase("American Express")) {
            if(cardNumber.getText().toString().length()<16){
                alertManager.showAlert("Alert!", "Invalid card number. Please enter valid 16 digit card number.", false, false);
            } else if(cvv.getText().toString().length()<3){
                alertManager.showAlert("Alert!", "Invalid CVV. Please enter valid 3 digit CVV number.", false, false);
            } else if(cvv.getText().toString().length()>3){
                alertManager.showAlert("Alert!", "Invalid CVV. Please enter valid 3 digit CVV number.", false, false);
            } else {
                isFormValid = true;
            }
        } else if(cardType.getText().toString().equalsIgnoreCase("American Express")) {
            if(cardNumber.getText().toString().length()<15){
                alertManager.showAlert("Alert!", "Invalid card number. Please enter valid 15 digit card number.", false, false);
            } else if(cardNumber.getText().toString().length()>15){
                alertManager.showAlert("Alert!", "Invalid card number. Please enter valid 15 digit card number.", false, false);
            } else if(cvv.getText().toString().length()<4){
                alertManager.showAlert("Alert!", "Invalid CVV. Please enter valid 4 digit CVV number.", false, false);
            } else {
                isFormValid = true;
            }
        }
        return isFormValid;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.profile_pic_edit:
                openCardIOCamera();
                break;
            case R.id.cardType:
                showCardTypeDialog();
                break;
            case R.id.expiry_date:
                showDatePicker();;
                break;
            case R.id.add:
                // The label picks the path: "add credit card" in any case tokenizes, and any other
                // label, as set in payment mode, forwards the details.
                if(add_card.getText().toString().equalsIgnoreCase("add credit card")){
                    // Validation runs before the pending check, so an invalid form still shows its
                    // alert while a tokenize is running.
                    if (isFormValidate() && isClickInProgress == 0) {
                        generateNonce();
                    }

                } else {
                    if (isFormValidate()) {
                        // Uses the same keys that appendData reads from "credit_data", and passes
                        // along the store and loyalty extras this activity received.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("nameOnCard", nameOnCard.getText().toString());
                        map.put("cardNumber", cardNumber.getText().toString());
                        map.put("expiry", expiry.getText().toString());
                        map.put("cvv", cvv.getText().toString());
                        Intent intent = new Intent(getApplicationContext(), SecurePaymentNow.class);
                        intent.putExtra("store_id", getIntent().getStringExtra("store_id"));
                        intent.putExtra("credit", "");
                        intent.putExtra("useLoyalty", getIntent().getBooleanExtra("useLoyalty", false));
                        intent.putExtra("points", getIntent().getDoubleExtra("points", 0));
                        intent.putExtra("credit_data", map);
                        startActivity(intent);
                        // Finishes this screen so going back from the payment screen does not
                        // return to the form.
                        finish();
                    }
                }
                break;
            case R.id.update:
                // Set only when no card types reply is pending and the check passes, so each
                // reply is routed by its own tag.
                if(!isLoadPending && isFormValidate()){
                    type = UPDATE_CARD;
                    doUpdateID();
                }
                break;
        }
    }

    /**
     * The scan requires expiry and cardholder name, but not CVV or postal code; the result returns
     * to onActivityResult under MY_SCAN_REQUEST_CODE.
     */
    private void openCardIOCamera(){
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra("io.card.payment.requireCardholderName", true);
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_SCAN_REQUEST_CODE){
            // A cancelled scan gives no scan result extra, and the fields are left as they were.
            if(data!=null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)){
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                nameOnCard.setText(scanResult.cardholderName);
                cardNumber.setText(scanResult.cardNumber);
                // card.io names an Amex "AmEx"; the form and the card types call it "American Express".
                cardType.setText(scanResult.getCardType() == io.card.payment.CardType.AMEX ? "American Express" : scanResult.getCardType()+"");
                // The month is not zero-padded, so month 3 gives "3/" followed by the year.
                // generateNonce still splits this at the slash.
                String selectedCurrencyNumber = scanResult.expiryMonth+"/"+scanResult.expiryYear;
                expiry.setText(selectedCurrencyNumber);
            }
        }
    }

    /**
     * Case-insensitive scan of cardData in which a later duplicate name overwrites an earlier one.
     * Returns null when there is no match or the types never loaded.
     */
    public String getCardTypeID(String name) {
        String id = null;
        for(int i = 0; i<cardData.size(); i++ ){
            if(name.equalsIgnoreCase(cardData.get(i).get("name"))){
                id = cardData.get(i).get("id");
            }
        }
        return id;
    }

    /**
     * Sends the Braintree nonce and cardholder name to save the card. type is already ADD_CARD
     * when this runs.
     */
    private void doAddID(String nonce) {
        String url = "/api/v1/paymentcards";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("nonce", nonce);
        params.put("cardholderName", nameOnCard.getText().toString());
        if(internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(AddCreditCard.this, "POST", this, params);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * Uppercases only the first character; an empty input makes charAt(0) throw.
     */
    public String makeFirstLetterCapitel(String input) {
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    /**
     * Splits on single spaces and uppercases the first letter of each word, leaving the rest as
     * typed. For "  ab  cd", the empty parts are skipped and the result is "Ab Cd".
     */
    public static String toTitleCase(String givenString) {
        String[] arr = givenString.split(" ");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            // repeated or leading spaces leave empty parts
            if (arr[i].isEmpty()) {
                continue;
            }
            sb.append(Character.toUpperCase(arr[i].charAt(0)))
                    .append(arr[i].substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Reorders "MM/yyyy" into "yyyy/MM", e.g. "07/YYYY" becomes "YYYY/07". Text that does not
     * parse is returned unchanged after the stack trace.
     */
    public String convertMMYYToYYMM(String input)
    {
        SimpleDateFormat originalFormat = new SimpleDateFormat("MM/yyyy");
        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy/MM");
        try {
            // The parser is lenient by default, so a month of 13 rolls over into January of the
            // following year.
            Date date = originalFormat.parse(input);
            System.out.println("Old  :   " + originalFormat.format(date));
            System.out.println("New  :   " + targetFormat.format(date));
            input = targetFormat.format(date);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return input;
    }

    /**
     * Inverse of convertMMYYToYYMM: "yyyy/MM" becomes "MM/yyyy", and text that does not parse is
     * returned unchanged.
     */
    public String convertYYMMToMMYY(String input)
    {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MM");
        SimpleDateFormat targetFormat = new SimpleDateFormat("MM/yyyy");
        try {
            Date date = originalFormat.parse(input);
            System.out.println("Old  :   " + originalFormat.format(date));
            System.out.println("New  :   " + targetFormat.format(date));
            input = targetFormat.format(date);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return input;
    }

    /**
     * Sends the whole form to the saved card's URL. The card type goes as the server id looked up
     * by name, and the expiry is converted to year-first order.
     */
    private void doUpdateID() {
        String url = "/api/v1/paymentcards/"+id;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cardType", getCardTypeID(cardType.getText().toString()));
        params.put("nameOnCard", nameOnCard.getText().toString());
        params.put("cardNumber", cardNumber.getText().toString());
        String expirydate = expiry.getText().toString();
        expirydate = convertMMYYToYYMM(expirydate);
        params.put("expiry", expirydate);
        params.put("cvv", cvv.getText().toString());
        if(internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(AddCreditCard.this, "PUT", this, params);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else {
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    /**
     * The picker reports the chosen month and year to onDateListen.
     */
    private void showDatePicker(){
        MonthYearPickerDialog pd = new MonthYearPickerDialog();
        pd.setListener(onDateListen);
        pd.show(getSupportFragmentManager(), "MonthYearPickerDialog");
    }

    DatePickerDialog.OnDateSetListener onDateListen =
            new DatePickerDialog.OnDateSetListener() {

                // Pads months below 10 with a zero, so 7 gives "07" and 11 stays "11". The result
                // is "MM/year", which generateNonce and convertMMYYToYYMM expect.
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    String m;
                    if(monthOfYear<10){
                        m = "0"+monthOfYear;
                    } else {
                        m = String.valueOf(monthOfYear);
                    }
                    expiry.setText(m+"/"+String.valueOf(year));
                }
            };

    /**
     * Returns false only when the year is the current year and the month is before the current
     * month. Calendar.MONTH counts from 0, hence the +1.
     */
    public boolean isCardExpiryDateValid(int month, int year) {
        boolean result = true;
        Calendar c = Calendar.getInstance();
        int cYear = c.get(Calendar.YEAR);
        int cMonth = c.get(Calendar.MONTH) + 1;

        if (year == cYear) {
            if (month < cMonth) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Receives dates from the dialog built by createDialogWithoutDateField.
     */
    private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String m;
            if(selectedMonth<10){
                m = "0"+selectedMonth;
            } else {
                m = String.valueOf(selectedMonth);
            }
            expiry.setText(m+"1" + "/"+selectedYear + " ");
        }
    };

    /**
     * Uses reflection to find the dialog's mDatePicker field and that picker's mDaySpinner, then
     * hides the spinner so only month and year are shown. If those fields are missing or
     * inaccessible, the exception is caught and the dialog keeps its day field.
     */
    private DatePickerDialog createDialogWithoutDateField() {
        Calendar calender = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(this, pickerListener, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
        try {
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dpd;
    }

    @Override
    public void onTaskComplete(String result) {
        // Cleared for every reply, not only the card types one, so the update button is released
        // after any request completes.
        isLoadPending = false;
        parseResponse(result);
    }

    /**
     * Parses the reply and routes a status of 200 by the current type. Any other status shows the
     * server's "message", and a missing key or malformed JSON is caught and only printed.
     */
    private void parseResponse(String result) {
        try {
            JSONObject outterJson = new JSONObject(result);
            if(outterJson.getInt("status") == 200) {
                if(type == ADD_CARD){
                    alertManager.showAlert("Success!", getResources().getString(R.string.wallet_success), false, true);
                } else if(type == UPDATE_CARD){
                    alertManager.showAlert("Success!", getResources().getString(R.string.wallet_update), false, true);
                } else if(type == GET_CARD_TYPES){
                    // Clearing first keeps a second types reply from appending duplicate entries
                    // to the dialog list.
                    if(cardData.size()>0){
                        cardData.clear();
                    }
                    JSONObject data = outterJson.getJSONObject("data");
                    JSONArray arr = data.getJSONArray("items");
                    for(int i = 0; i<arr.length(); i++){
                        JSONObject cardTypeOb = arr.getJSONObject(i);
                        HashMap<String, String> cardTypeMap = new HashMap<String, String>();
                        cardTypeMap.put("id", cardTypeOb.getString("id"));
                        cardTypeMap.put("name", cardTypeOb.getString("name"));
                        cardTypeMap.put("icon", cardTypeOb.getString("icon"));
                        cardData.add(cardTypeMap);
                    }
                     // The tag is set before the call so the token reply is routed to
                     // initBraintree. Update mode adds no card, so it needs no token.
                    if(!getIntent().hasExtra("credit_data")){
                        type = CLIENT_TOKEN;
                        doGetClientToken();
                    }
                } else if(type == CLIENT_TOKEN){
                    // Here "data" is the token string itself, not an object as in the card types
                    // reply.
                    String token = outterJson.getString("data");
                    initBraintree(token);
                }
            } else {
                alertManager.showAlert("Alert!", outterJson.getString("message"), false, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the names in cardData as they are when the dialog opens; the list is empty if the
     * types have not loaded yet.
     */
    public void showCardTypeDialog(){
        final Dialog mDialog = new Dialog(AddCreditCard.this, R.style.DialogSlideAnim);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setContentView(R.layout.fragment_about);
        mDialog.setCanceledOnTouchOutside(true);
        TextView title = (TextView) mDialog.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        ListView dialog_ListView = (ListView) mDialog.findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.textItem, getCardTypeList());
        dialog_ListView.setAdapter(adapter);
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the chosen name and applies its length caps, so choosing "American
                // Express" limits the number to 15 digits.
                cardType.setText(parent.getItemAtPosition(position).toString());
                updateUI(cardType.getText().toString().trim());
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Returns the names in cardData order, which is the order the server sent them.
     */
    public String[] getCardTypeList() {
        String[] listContent = new String[cardData.size()];
        for (int i = 0; i < cardData.size(); i++) {
            listContent[i] = cardData.get(i).get("name");
        }
        return listContent;
    }

    /**
     * Builds a card from the form and starts Braintree tokenization. It does nothing but alert
     * while the client token has not been applied.
     */
    private void generateNonce() {
        if (mBraintreeFragment == null) {
            alertManager.showAlert("Alert!", "Card service is not ready yet. Please try again.", false, false);
            return;
        }
        // Set before tokenizing so repeated add presses are ignored; the nonce callback or the
        // error listener resets it.
        isClickInProgress = 1;
        String expiry_r = expiry.getText().toString();
        // Requires the expiry to contain "/", as the picker and scan formats do. "07/YYYY" splits
        // into month "07" and the year after the slash.
        String month = expiry_r.substring(0, expiry_r.indexOf("/"));
        String year = expiry_r.substring(expiry_r.indexOf("/")+1, expiry_r.length());
        CardBuilder mCardBuilder = new CardBuilder();
        mCardBuilder.cardNumber(cardNumber.getText().toString());
        mCardBuilder.expirationMonth(month);
        mCardBuilder.expirationYear(year);
        mCardBuilder.cvv(cvv.getText().toString());
        // Tokenization finishes later: success calls onPaymentMethodNonceCreated, and failure
        // calls the error listener from initBraintree.
        Card.tokenize(mBraintreeFragment, mCardBuilder);
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        String nonce = paymentMethodNonce.getNonce();
        // The tag is set before the POST so its reply shows the add success alert. The pending
        // flag is cleared once the POST starts, not when its reply arrives.
        type = ADD_CARD;
        doAddID(nonce);
        isClickInProgress = 0;
    }
}
