/*
 * Builds the ID form and loads the card types on start. A passed "id_data" map prefills the form
 * and switches the form to update mode. Photos picked from the device are kept as Base64 PNG
 * strings in front and back until a save sends them. Each request sets type first, so
 * onTaskComplete can tell a types reply from a save reply.
 */
package com.solbenia.wallet;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.MonthYearPickerDialog;
import com.solbenia.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adds an ID card (POST /api/v1/ids), or updates the one passed as "id_data" (PUT
 * /api/v1/ids/{id}): its type from GET /api/v1/cardtypes, name, number, expiry and the photos of
 * both sides. On success it finishes, and the ID list reloads when it shows again.
 */
public class AddIDActivity extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener {

    /**
     * Request codes that tell onActivityResult which side of the card a picked photo belongs to.
     */
    static final int REQUEST_FRONT_PHOTO = 1, REQUEST_BACK_PHOTO = 2;
    private static final String GET_CARD_TYPES = "types", SAVE_CARD = "save";

    TextView title, add, update, expiryDate;
    EditText nameOnCard, cardNumber;
    ImageView frontPhoto, backPhoto;
    Spinner cardType;
    AlertManager alertManager;
    SessionManager session;
    InternetReachability internet;
    ArrayList<HashMap<String, String>> cardData = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> idData;
    /**
     * type names the request whose reply comes next. front and back stay "" until a photo is
     * picked, so an update without new photos sends empty values.
     */
    String type, front = "", back = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_id);

        alertManager = new AlertManager(this);
        session = new SessionManager(this);
        internet = new InternetReachability(this);

        title = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(this);
        add = (TextView) findViewById(R.id.id_add);
        add.setOnClickListener(this);
        update = (TextView) findViewById(R.id.id_update);
        update.setOnClickListener(this);
        expiryDate = (TextView) findViewById(R.id.expiry_date);
        expiryDate.setOnClickListener(this);
        nameOnCard = (EditText) findViewById(R.id.name);
        cardNumber = (EditText) findViewById(R.id.card_number);
        cardType = (Spinner) findViewById(R.id.card_type);
        frontPhoto = (ImageView) findViewById(R.id.img_front);
        backPhoto = (ImageView) findViewById(R.id.img_back);
        findViewById(R.id.front_photo).setOnClickListener(this);
        findViewById(R.id.back_photo).setOnClickListener(this);

        if (getIntent().hasExtra("id_data")) {
            // The map comes from the ID list's item, and its keys match those getFormParams sends.
            idData = (HashMap<String, String>) getIntent().getSerializableExtra("id_data");
            title.setText("UPDATE ID");
            nameOnCard.setText(idData.get("nameOnCard"));
            cardNumber.setText(idData.get("cardNumber"));
            // The expiry arrives as the text "null" when it is unset, and that text is kept out of
            // the field.
            if (!idData.get("expiry").equals("null"))
                expiryDate.setText(idData.get("expiry"));
            ImageLoader imgLoader = new ImageLoader(this);
            // ImageLoader skips values that are not http(s) urls, so an ID without photos keeps
            // the layout's images.
            imgLoader.DisplayImage(idData.get("front"), frontPhoto);
            imgLoader.DisplayImage(idData.get("back"), backPhoto);
            add.setVisibility(View.GONE);
            update.setVisibility(View.VISIBLE);
        }
        // Types are loaded in both modes. In update mode the reply also selects the ID's current
        // type.
        doRequest("GET", "/api/v1/cardtypes", null);
    }

    private void doRequest(String method, String url, HashMap<String, String> params) {
        // A null params map marks the types request and any map marks a save. onTaskComplete
        // depends on this mapping.
        type = params == null ? GET_CARD_TYPES : SAVE_CARD;
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, method, this, params);
            mobileAPI.execute(url, session.getToken());
        } else {
            // Without a connection nothing is sent, type stays changed and no reply arrives.
            alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.expiry_date:
                MonthYearPickerDialog pd = new MonthYearPickerDialog();
                pd.setListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Months below 10 get a leading zero, so the text is always seven
                        // characters, such as "YYYY-03". isFormValid's string comparison relies on
                        // that.
                        expiryDate.setText(year + "-" + (month < 10 ? "0" + month : "" + month));
                    }
                });
                pd.show(getSupportFragmentManager(), "MonthYearPickerDialog");
                break;
            case R.id.front_photo:
                pickPhoto(REQUEST_FRONT_PHOTO);
                break;
            case R.id.back_photo:
                pickPhoto(REQUEST_BACK_PHOTO);
                break;
            case R.id.id_add:
                if (isFormValid())
                    doRequest("POST", "/api/v1/ids", getFormParams());
                break;
            case R.id.id_update:
                if (isFormValid())
                    doRequest("PUT", "/api/v1/ids/" + idData.get("id"), getFormParams());
                break;
        }
    }

    private void pickPhoto(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chooser lets the user pick any app that returns an image, and requestCode comes back
        // in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, leaves the current photo and its string as they
        // are.
        if (resultCode != RESULT_OK || data == null)
            return;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(data.getData());
            // A stream that is not an image decodes to null and is skipped, so the old photo
            // stays.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                return;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 70 has no effect. NO_WRAP keeps the Base64
            // text free of line breaks for the form value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
            String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            // Any request code other than the front one fills the back photo.
            if (requestCode == REQUEST_FRONT_PHOTO) {
                front = encoded;
                frontPhoto.setImageBitmap(bitmap);
            } else {
                back = encoded;
                backPhoto.setImageBitmap(bitmap);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private HashMap<String, String> getFormParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The spinner's position indexes cardData because both were filled in the same order from
        // the types reply. isFormValid checks that cardData is not empty first.
        params.put("cardType", cardData.get(cardType.getSelectedItemPosition()).get("id"));
        params.put("nameOnCard", nameOnCard.getText().toString());
        params.put("cardNumber", cardNumber.getText().toString());
        params.put("expiry", expiryDate.getText().toString());
        params.put("front", front);
        params.put("back", back);
        return params;
    }

    /**
     * A card type and one other field are needed, and a given expiry must not be past.
     */
    private boolean isFormValid() {
        // Checks run in order and only the first failure is shown. An update with an empty form
        // passes the second check because idData is set.
        String expiry = expiryDate.getText().toString();
        Calendar now = Calendar.getInstance();
        if (cardData.isEmpty()) {
            alertManager.showAlert("Alert!", "Please select the type of this ID.", false, false);
        } else if (nameOnCard.getText().toString().isEmpty() && cardNumber.getText().toString().isEmpty()
                && expiry.isEmpty() && front.isEmpty() && back.isEmpty() && idData == null) {
            alertManager.showAlert("Alert!", "Please complete one other field to create this ID.", false, false);
        } else if (expiry.length() > 0 && expiry.compareTo(String.format("%d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)) < 0) {
            alertManager.showAlert("Alert!", "Please ensure expiry date is after today's date.", false, false);
        } else if (nameOnCard.getText().toString().isEmpty()) {
            alertManager.showAlert("Alert!", "Please enter the name on this ID.", false, false);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onTaskComplete(String result) {
        try {
            JSONObject outterJson = new JSONObject(result);
            int status = outterJson.getInt("status");
            // The types branch runs only on a 200 reply. Any other status for the types request
            // falls through to the save branches below.
            if (type.equals(GET_CARD_TYPES) && status == 200) {
                JSONArray arr = outterJson.getJSONObject("data").getJSONArray("items");
                ArrayList<String> names = new ArrayList<String>();
                int selected = 0;
                for (int i = 0; i < arr.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", arr.getJSONObject(i).getString("id"));
                    map.put("name", arr.getJSONObject(i).getString("name"));
                    cardData.add(map);
                    names.add(map.get("name"));
                    // Type ids are compared as strings with the ID's cardType, so the matching row
                    // is preselected. Without a match the first row stays selected.
                    if (idData != null && map.get("id").equals(idData.get("cardType")))
                        selected = i;
                }
                cardType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
                // The adapter is built from the names list in cardData's order, which keeps
                // spinner positions aligned with cardData.
                cardType.setSelection(selected);
            } else if (status == 200 || status == 201) {
                // Both 200 and 201 count as a saved card. The message differs for add and update,
                // depending on whether idData is set.
                alertManager.showAlert("Success!", getResources().getString(idData == null ? R.string.wallet_success : R.string.wallet_update), false, true);
            } else {
                // Errors are read from the first entry of a data array. A reply in any other shape
                // throws JSONException, which is only printed.
                alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
