/*
 * Runs the screen that creates a loyalty card or edits one passed in the "loyalty_data" intent
 * extra, and sends the name, card number, month-year expiry, a cropped front photo and scanned
 * barcode or QR data to a REST API. A front photo comes from the camera or gallery, goes through
 * the crop overlay in proceed and onDone, and SavePhotoTask saves it to private storage with its
 * path placed in frontPhoto's tag, where the add and update requests read and Base64-encode it. A
 * scan fills contents and ScanType, and a QR scan triggers a server call whose Base64 image is
 * decoded in parseResponse. The shared field type holds 0 while a front photo is being picked and
 * otherwise holds the request constant, so onTaskComplete can route each response.
 */
package com.solbenia.wallet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.MonthYearPickerDialog;
import com.solbenia.util.FileCache;
import com.solbenia.util.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLoyaltyActivity extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener {

    TextView add, btnFrontPhoto, btnBackPhoto, expiryDate, title, update;
    EditText nameOnCard, cardNumber;
    ImageView frontPhoto, back, backPhoto, edit_frontPhoto, edit_backPhoto;
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_CHOOSE_PHOTO = 2;
    /**
     * Means two things: 0 tells onDone that the crop result is the front photo, and the request
     * constants below tell parseResponse which reply it is handling. Each action overwrites it, so
     * only the latest request's reply is routed correctly.
     */
    int type = 0;
    AlertManager alertManager;
    String cardTypeId;
    /**
     * Refilled from the "items" array of a GET_CARD_TYPES reply; each entry maps "id", "name" and
     * "icon" to strings.
     */
    ArrayList<HashMap<String, String>> cardData = new ArrayList<HashMap<String, String>>();
    RelativeLayout layFront, layBack;
    /**
     * Request kinds stored in type before a call; they differ from 0, which is kept for the
     * front-photo crop.
     */
    private static int GET_CARD_TYPES = 49, ADD_CARD = 51, UPDATE_CARD = 50, GET_SCAN_IMAGE = 48;
    RelativeLayout cropLay, topLay;
    CropImageView cropImageView;
    File sdIconStorageDir;
    ScrollView scroll;
    HashMap<String, String> userInfo;
    SessionManager session;
    String id;
    private Uri uriSavedImage;
    InternetReachability internet;
    FileCache fileCache;
    ImageLoader imgLoader;
    /**
     * Each code leads to a different follow-up in onRequestPermissionsResult: camera capture,
     * gallery pick or the scanner.
     */
    int CAMERA_PERMISSION_CODE = 112, SCANNER_PERMISSION_CODE = 114, STORAGE_PERMISSION_CODE = 113;
    /**
     * Set from the scanner's SCAN_RESULT_FORMAT and empty until a scan returns; doAddLoyaltyCard
     * and doUpdateLoyalty derive the "type" parameter from it.
     */
    String ScanType = "";

    /**
     * Builds the expiry as "year-month", padding a one-digit month with a zero; year Y with
     * monthOfYear 7 gives "Y-07" and 11 gives "Y-11". isFormValid depends on this format when it
     * strips the dash to get a yyyymm number.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String m;
            if (monthOfYear < 10)
                m = "0" + monthOfYear;
            else
                m = String.valueOf(monthOfYear);

            expiryDate.setText(String.valueOf(year) + "-" + m);

        }
    };

    /**
     * Holds either fresh scan data or, in edit mode, the barcode image URL copied from the card.
     * doUpdateLoyalty tells the two apart by ScanType, which a fresh scan sets, then by "http".
     */
    String contents = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_loyalty_card);

        init();

        // Restores the camera output Uri and file name so that, if the activity was recreated
        // while the camera app was open, onActivityResult can still find the photo.
        if (savedInstanceState != null) {
            uriSavedImage = savedInstanceState.getParcelable("img_uri");
            file_name = savedInstanceState.getString("file_name");
        }

        // appendData switches the screen into edit mode, so it runs only when a card was passed
        // in.
        if (getIntent().hasExtra("loyalty_data"))
            appendData();

        System.gc();

    }

    /**
     * Creates the helpers and loads the user details sent with every request, binds the views and
     * wires every clickable view to onClick. It must run before appendData, which writes into
     * these views.
     */
    private void init() {

        fileCache = new FileCache(this);

        alertManager = new AlertManager(this);
        session = new SessionManager(this);
        internet = new InternetReachability(this);
        userInfo = session.getUserDetails();

        imgLoader = new ImageLoader(this);

        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        add = (TextView) findViewById(R.id.loyalty_add);
        add.setOnClickListener(this);
        update = (TextView) findViewById(R.id.id_update);
        update.setOnClickListener(this);
        expiryDate = (TextView) findViewById(R.id.expiry_date);
        expiryDate.setOnClickListener(this);
        nameOnCard = (EditText) findViewById(R.id.name);
        cardNumber = (EditText) findViewById(R.id.card_number);
        layFront = (RelativeLayout) findViewById(R.id.layfront);
        edit_frontPhoto = (ImageView) findViewById(R.id.edit_img_front);
        edit_frontPhoto.setOnClickListener(this);
        frontPhoto = (ImageView) findViewById(R.id.img_front);
        layBack = (RelativeLayout) findViewById(R.id.layback);
        backPhoto = (ImageView) findViewById(R.id.img_back);
        edit_backPhoto = (ImageView) findViewById(R.id.edit_img_back);
        edit_backPhoto.setOnClickListener(this);
        btnFrontPhoto = (TextView) findViewById(R.id.front_photo);
        btnFrontPhoto.setOnClickListener(this);
        btnBackPhoto = (TextView) findViewById(R.id.back_photo);
        btnBackPhoto.setOnClickListener(this);

        cropLay = (RelativeLayout) findViewById(R.id.crop_lay);
        topLay = (RelativeLayout) findViewById(R.id.top_lay);
        scroll = (ScrollView) findViewById(R.id.scroll);
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);

        nameOnCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focus listener fires on both gaining and losing focus. The length check is
                // needed because makeFirstLetterCapitel reads charAt(0) and would throw on an
                // empty field.
                if (nameOnCard.getText().toString().length() > 0) {
                    nameOnCard.setText(makeFirstLetterCapitel(nameOnCard.getText().toString()));
                }
            }
        });

    }

    /**
     * Uppercases only the first character and keeps the rest, so "john smith" becomes "John
     * smith". Callers must pass a non-empty string.
     */
    public String makeFirstLetterCapitel(String input) {
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    // Fills the form with the card passed in the intent
    private void appendData() {

        if (getIntent().hasExtra("loyalty_data")) {

            // Every key read below must be present in this map, because equals is called directly
            // on each value.
            final HashMap<String, String> data = (HashMap<String, String>) getIntent().getSerializableExtra("loyalty_data");

            id = data.get("id");

            // The server may send the literal text "null" for a missing expiry, so it is treated
            // like an empty value.
            if (data.get("expiry").equals("") || data.get("expiry").equals("null"))
                expiryDate.setText("");
            else
                expiryDate.setText(data.get("expiry"));

            if (!data.get("nameOnCard").equals(""))
                nameOnCard.setText(data.get("nameOnCard"));

            cardNumber.setText(data.get("cardNumber"));

            // The front image is shown from its URL at once. After a one-second delay it is
            // downloaded again and saved locally, so frontPhoto's tag gets a file path that
            // doUpdateLoyalty can re-encode and send.
            if (!data.get("image").equals("") && !data.get("image").equals("null")) {
                imgLoader.DisplayImage(data.get("image"), frontPhoto);
                layFront.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // getBitmapFromURL waits on its task's get(), so it is called from
                                // this worker thread rather than from the main thread.
                                final Bitmap downloaded = getBitmapFromURL(data.get("image"));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // SavePhotoTask is started back on the main thread, where
                                        // AsyncTask.execute is meant to be called.
                                        new SavePhotoTask("front", downloaded, 0).execute();
                                    }
                                });
                            }
                        }).start();
                    }
                }, 1000);
                // Relabels the add button as a caption and disables it; in edit mode the edit icon
                // reopens the photo chooser instead.
                btnFrontPhoto.setTextColor(Color.BLACK);
                btnFrontPhoto.setText("Photo");
                btnFrontPhoto.setBackground(null);
                btnFrontPhoto.setClickable(false);

            }

            if (!data.get("data").equals("") && !data.get("data").equals("null")) {
                // contents now holds the barcode image URL, which doUpdateLoyalty recognises by
                // "http" and does not resend as scan data.
                contents = data.get("data");
                imgLoader.DisplayImage(contents, backPhoto);
                layBack.setVisibility(View.VISIBLE);
                btnBackPhoto.setTextColor(Color.BLACK);
                btnBackPhoto.setText("Barcode");
                btnBackPhoto.setBackground(null);
                btnBackPhoto.setClickable(false);
            }

        }
        // Edit-mode layout: the add button is hidden and update is shown. Both edit icons are
        // re-enabled so the photo and the barcode can be replaced.
        add.setVisibility(View.GONE);
        title.setText("UPDATE CARD");
        edit_frontPhoto.setClickable(true);
        edit_frontPhoto.setOnClickListener(this);
        edit_backPhoto.setClickable(true);
        edit_backPhoto.setOnClickListener(this);
        update.setVisibility(View.VISIBLE);

    }

    /**
     * Sets the bundle as the fragment's arguments and replaces frame_container using
     * MainActivity's static fragmentManager. The transaction is tagged with this class name and
     * added to the back stack.
     */
    public void launchCurrentDeals(Fragment fragment, Bundle bundle) {
        String backStateName = this.getClass().getName();
        FragmentManager fragmentManager = MainActivity.fragmentManager;
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()

                .replace(R.id.frame_container, fragment, backStateName)
                .addToBackStack(null).commit();

    }

    public boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * The front-photo buttons set type to 0 before the chooser opens so onDone treats the crop as
     * the front image. The back-side buttons go straight to the scanner. Add and update validate
     * first, then set type so parseResponse shows the matching success message.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back:
                finish();
                break;

            case R.id.expiry_date:
                showDatePicker();
                break;


            case R.id.front_photo:
                type = 0;
                selectImage();
                break;

            case R.id.edit_img_front:
                type = 0;
                selectImage();
                break;


            case R.id.back_photo:
                checkCameraPermission();
                break;

            case R.id.edit_img_back:
                checkCameraPermission();
                break;


            case R.id.id_update:
                System.gc();
                if (isFormValid()) {
                    type = UPDATE_CARD;
                    doUpdateLoyalty();
                }
                break;

            case R.id.loyalty_add:
                System.gc();
                if (isFormValid()) {
                    type = ADD_CARD;
                    doAddLoyaltyCard();
                }
                break;

        }

    }


    /**
     * On API 23 and above it requests whichever of CAMERA and WRITE_EXTERNAL_STORAGE is missing
     * under SCANNER_PERMISSION_CODE, and the scanner opens from onRequestPermissionsResult once
     * granted. Below API 23 permissions are granted at install, so the scanner opens directly.
     */
    private void checkCameraPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Marshmallow+
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, SCANNER_PERMISSION_CODE);
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, SCANNER_PERMISSION_CODE);
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SCANNER_PERMISSION_CODE);
            } else
                openCameraScanner();
        } else {
            openCameraScanner();
        }

    }

    private void openCameraScanner() {

        // Set before launching so the QR image reply from doGetQR is routed to the GET_SCAN_IMAGE
        // branch of parseResponse.
        type = GET_SCAN_IMAGE;

        Intent intent = new Intent("eu.michalu.SCAN");
        intent.putExtra("SCAN_MODE", "SCAN_MODE");
        // The result arrives in onActivityResult under SCANNER_REQUEST_CODE, with the
        // "SCAN_RESULT" and "SCAN_RESULT_FORMAT" extras read there.
        startActivityForResult(intent, SCANNER_REQUEST_CODE);
    }

    private void selectImage() {
        // The click handler compares the chosen item by its label text, so renaming an item means
        // changing the matching equals check too.
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    // Uses the same permission ladder as checkCameraPermission, but under
                    // CAMERA_PERMISSION_CODE so a grant reopens the camera. The gallery branch
                    // below needs only storage.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Marshmallow+
                        if (ContextCompat.checkSelfPermission(AddLoyaltyActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AddLoyaltyActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(AddLoyaltyActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION_CODE);
                        } else if (ContextCompat.checkSelfPermission(AddLoyaltyActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(AddLoyaltyActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
                        } else if (ContextCompat.checkSelfPermission(AddLoyaltyActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(AddLoyaltyActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION_CODE);
                        } else
                            requestOpenCamera();
                    } else {
                        requestOpenCamera();
                    }


                } else if (items[item].equals("Choose from Library")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Marshmallow+
                        if (ContextCompat.checkSelfPermission(AddLoyaltyActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(AddLoyaltyActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                        } else
                            openGallery();
                    } else {
                        openGallery();
                    }
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Only grantResults[0] is checked. When two permissions were requested together it refers to
     * the first one listed, CAMERA. A denial does nothing, leaving the user on the form.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // Received permission result for camera permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestOpenCamera();
            }
        } else if (requestCode == STORAGE_PERMISSION_CODE) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        } else if (requestCode == SCANNER_PERMISSION_CODE) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraScanner();
            }
        }
    }

    private void openGallery() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI);

        i.setType("image/*");

        startActivityForResult(i, REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Shows a downsampled, possibly rotated bitmap from decodeFile, and leaves the view unchanged
     * when the file does not exist.
     */
    public void displayImage(String Path, ImageView photoImage_back2) {
        File imgFile = new File(Path);
        if (imgFile.exists()) {
            Bitmap mBit = decodeFile(Path);
            photoImage_back2.setImageBitmap(mBit);
        }
    }

    /**
     * Reads the last saved image path from the "pclub_prefs" file under "camera_path", returning
     * "" if none was stored.
     */
    public String getCapturedImagePath() {
        SharedPreferences myPrefs = getSharedPreferences("pclub_prefs",
                Context.MODE_PRIVATE);
        String capturedImagePath = myPrefs.getString("camera_path", "");
        return capturedImagePath;
    }

    public void SaveCapturedImagePath(String value) {
        SharedPreferences myPrefs = getSharedPreferences("pclub_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putString("camera_path", value);
        // commit writes synchronously, so the path is stored before proceed opens the crop view.
        prefsEditor.commit();

    }

    /**
     * Name of the latest camera output file; kept in the instance state alongside uriSavedImage.
     */
    String file_name;

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("img_uri", uriSavedImage);
        bundle.putString("file_name", file_name);
    }

    /**
     * Creates a Temp folder on external storage and names the output after the current time in
     * milliseconds plus ".jpg". With EXTRA_OUTPUT the camera writes the full image to that file,
     * so onActivityResult reads the path from uriSavedImage rather than from the result intent.
     */
    public void requestOpenCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String iconsStoragePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Temp/";
        sdIconStorageDir = new File(iconsStoragePath);
        if (!sdIconStorageDir.exists())
            sdIconStorageDir.mkdirs();
        file_name = System.currentTimeMillis() + ".jpg";

        File imagePath = new File(sdIconStorageDir, file_name);
        imagePath.setWritable(true);
        if (imagePath.exists()) {
            imagePath.delete();
        }
        uriSavedImage = Uri.fromFile(imagePath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
    }

    private static final int SCANNER_REQUEST_CODE = 123;
    private String selectedImagePath;

    /**
     * Acts only on RESULT_OK, so a cancelled camera, gallery or scan leaves the form unchanged.
     * The photo and scan branches are separate ifs, but the request codes differ, so at most one
     * matches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_TAKE_PHOTO) {
                SaveCapturedImagePath(uriSavedImage.getPath());
                proceed(uriSavedImage.getPath(), 0);
            } else if (requestCode == REQUEST_CHOOSE_PHOTO) {

                Uri selectedImage = data.getData();
                // Looks up the picked content Uri and reads its DATA column to get a file path
                // that the crop view and ExifInterface can open.
                Cursor cursor = getContentResolver().query(Uri.parse(selectedImage.toString()), null, null, null, null);
                cursor.moveToNext();
                String selectedImagePath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();

                SaveCapturedImagePath(selectedImagePath);

                proceed(selectedImagePath, 1);

            }

            if (requestCode == SCANNER_REQUEST_CODE) {
                contents = data.getStringExtra("SCAN_RESULT");
                ScanType = data.getStringExtra("SCAN_RESULT_FORMAT");

                layBack.setVisibility(View.VISIBLE);

                btnBackPhoto.setClickable(false);

                // A QR format asks the server to render the image, and the reply is decoded in
                // parseResponse. For other formats the barcode image is loaded straight from the
                // server URL, with the data URL-encoded, for example "12 34" becoming "12%2034".
                if (ScanType.contains("QR")) {
                    btnBackPhoto.setText("QR Code");
                    doGetQR("/api/v1/qrs/0", "" + contents, "" + ScanType);
                } else {

                    String endPoint = "http://" + session.getIP() + "/api/v1/barcodes?id=" + Uri.encode(contents);
                    btnBackPhoto.setText("Barcode");
                    imgLoader.DisplayImage(endPoint, backPhoto);
                }

            }


        }

    }

    /**
     * Decodes in two passes: first only the bounds, then with a power-of-two inSampleSize that
     * keeps both sides at least 130. For 1000x800, scale grows 1 to 2 to 4, stopping because
     * 1000/4/2 = 125 is below 130, so the bitmap decodes at about 250x200. Returns null if the
     * file is missing.
     */
    private Bitmap decodeFile(final String Path) {
        int scale = 1;
        File f = new File(Path);
        Bitmap result = null;
        try {

            // decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null,
                    options);

            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 130;
            int width_tmp = options.outWidth, height_tmp = options.outHeight;

            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            Bitmap returnedBitmap = BitmapFactory.decodeStream(
                    new FileInputStream(f), null, o2);
            final Matrix matrix = new Matrix();
            // runOnUiThread runs the block at once when the caller is already on the main thread,
            // and the matrix then carries the Exif rotation before createBitmap.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        ExifInterface exif = new ExifInterface(Path);
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.preRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.preRotate(180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.preRotate(270);
                                break;
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            });

            result = Bitmap.createBitmap(returnedBitmap, 0, 0,
                    returnedBitmap.getWidth(), returnedBitmap.getHeight(),
                    matrix, true);

        } catch (FileNotFoundException e) {
        }
        return result;
    }

    /**
     * Callback from RestAPICall; every request made here returns its raw response text through
     * this method.
     */
    @Override
    public void onTaskComplete(String result) {
        parseResponse(result);
    }

    /**
     * Removes the FileCache entry for the given image URL so the next display fetches the new
     * image.
     */
    private void deleteCacheFile(String filePath) {

        File f = fileCache.getFile(filePath);
        if (f.exists())
            f.delete();

    }

    /**
     * A status of 200 is routed by the current value of type. Any other status shows the first
     * message from the "data" array. JSON errors are only printed, so a malformed reply shows
     * nothing.
     */
    private void parseResponse(String result) {

        try {

            JSONObject outterJson = new JSONObject(result);

            if (outterJson.getInt("status") == 200) {

                if (type == ADD_CARD)
                    alertManager.showAlert("Success!", getResources().getString(R.string.wallet_success), false, true);
                else if (type == UPDATE_CARD) {
                    String url = "http://" + session.getIP() + "/SweetSpotV2/api/web/loyaltycardImage/";
                    // When the update reply names an image, its cached copy under the image URL is
                    // deleted so the replaced photo is not shown from cache.
                    if (!outterJson.getJSONObject("data").getString("image").equals("") && !outterJson.getJSONObject("data").getString("image").equals("null")) {
                        String front = url + outterJson.getJSONObject("data").getString("image");
                        deleteCacheFile(front);
                    }
                    alertManager.showAlert("Success!", getResources().getString(R.string.wallet_update), false, true);
                } else if (type == GET_CARD_TYPES) {
                    // Clearing first stops a repeated card-types request from duplicating entries.
                    if (cardData.size() > 0)
                        cardData.clear();

                    JSONArray arr = outterJson.getJSONObject("data").getJSONArray("items");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject cardTypeObject = arr.getJSONObject(i);
                        HashMap<String, String> cardTypeMap = new HashMap<String, String>();
                        cardTypeMap.put("id", cardTypeObject.getString("id"));
                        cardTypeMap.put("name", cardTypeObject.getString("name"));
                        cardTypeMap.put("icon", cardTypeObject.getString("icon"));
                        cardData.add(cardTypeMap);
                    }

                } else if (type == GET_SCAN_IMAGE) {

                    String data = outterJson.getString("data");
                    layBack.setVisibility(View.VISIBLE);
                    btnBackPhoto.setText("Barcode");
                    btnBackPhoto.setClickable(false);
                    // Decodes the text after the first comma, which drops a data-URI style prefix
                    // such as "prefix,AAAA" to "AAAA". With no comma, indexOf returns -1, so the
                    // whole string is decoded.
                    backPhoto.setImageBitmap(decodeImage(data.substring(data.indexOf(",") + 1, data.length())));

                }

            } else
                alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Android's PNG encoder is lossless and ignores the quality of 70. NO_WRAP keeps the Base64 on
     * one line with no line breaks.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        System.gc();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
        System.gc();
        String imgString = Base64.encodeToString(stream.toByteArray(),
                Base64.NO_WRAP);
        return imgString;
    }

    /**
     * Sends the scanned text as "data" by PUT, with the stored auth key. The reply is handled as
     * GET_SCAN_IMAGE because openCameraScanner set type.
     */
    private void doGetQR(String endPoint, String data, String scanType) {


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("data", data);

        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, "PUT", this, params);
            mobileAPI.execute(new String[]{endPoint, userInfo.get("auth_key")});
        } else
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);

    }

    @SuppressWarnings("deprecation")
    private void doUpdateLoyalty() {
        // Targets the card id read from the intent in appendData.
        String url = "/api/v1/loyaltycards/" + id;
        HashMap<String, String> params = new HashMap<String, String>();

        // Scan data is sent only when the barcode section is visible and the value is not just the
        // stored image URL. In edit mode with no rescan, ScanType is "" and contents starts with
        // "http", so "" is sent; after a fresh scan contents is sent as is.
        if (layBack.isShown() && (!ScanType.equals("") || !contents.contains("http"))) {
            params.put("data", contents);
        } else
            params.put("data", "");

        // An empty type means there was no new scan. "0" marks a QR format and "1" any other.
        if (ScanType.equals(""))
            params.put("type", "");
        else if (ScanType.contains("QR"))
            params.put("type", "0");
        else
            params.put("type", "1");

        params.put("nameOnCard", nameOnCard.getText().toString());
        params.put("cardNumber", cardNumber.getText().toString());
        params.put("expiry", expiryDate.getText().toString());

        // isShown also requires every parent to be visible. The tag holds the local path set by
        // SavePhotoTask, and if encoding fails an empty string is sent as the image.
        if (layFront.isShown() && !frontPhoto.getTag().equals("")) {
            String Base64Front = "";
            try {
                Base64Front = encodeFileToBase64Binary((String) frontPhoto.getTag());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            params.put("image", Base64Front);
        } else
            params.put("image", "");

        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, "PUT", this, params);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);

    }

    /**
     * Creates a card by POST. contents is "" when nothing was scanned, and type defaults to "1"
     * unless the scan format contains "QR".
     */
    @SuppressWarnings("deprecation")
    private void doAddLoyaltyCard() {
        String url = "/api/v1/loyaltycards";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("data", contents);

        if (nameOnCard.getText().toString().length() > 0)
            params.put("nameOnCard", makeFirstLetterCapitel(nameOnCard.getText().toString()));
        else
            params.put("nameOnCard", "");
        params.put("cardNumber", cardNumber.getText().toString());
        params.put("expiry", expiryDate.getText().toString());
        if (ScanType.contains("QR"))
            params.put("type", "0");
        else
            params.put("type", "1");

        if (layFront.isShown() && !frontPhoto.getTag().equals("")) {
            String Base64Front = "";
            try {
                Base64Front = encodeFileToBase64Binary((String) frontPhoto.getTag());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            params.put("image", Base64Front);
        } else
            params.put("image", "");

        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, "POST", this, params);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);

    }

    /**
     * Lists cards with a GET and no parameters; the reply fills cardData once type is
     * GET_CARD_TYPES.
     */
    private void doGetCardTypes() {
        String url = "/api/v1/loyaltycards";
        if (internet.isConnected()) {
            RestAPICall mobileAPI = new RestAPICall(this, "GET", this, null);
            mobileAPI.execute(new String[]{url, userInfo.get("auth_key")});
        } else
            alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);

    }

    /**
     * Adds the bitmap to the device's media store with the title "Title" and returns the resulting
     * content Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
                inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Opens the crop overlay for the image at the given path. The form and top bar are hidden
     * while it shows, and onCancel and onDone reverse this.
     */
    public void proceed(String selectedImagePath, int type) {


        try {
            ExifInterface exif = new ExifInterface(selectedImagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(0);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        topLay.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        cropLay.setVisibility(View.VISIBLE);

        // Crop the given image
        cropImageView.setImageUri(Uri.fromFile(new File(selectedImagePath)));

    }

    /**
     * Closes the crop overlay and restores the form without changing any image.
     */
    public void onCancel(View view) {
        cropLay.setVisibility(View.GONE);
        topLay.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the form and takes the cropped bitmap. Only type 0 is handled, since the back side
     * comes from the scanner. The tag is set only when SavePhotoTask finishes, so until then it
     * still holds the earlier value.
     */
    @SuppressWarnings("deprecation")
    public void onDone(View view) {
        cropLay.setVisibility(View.GONE);
        topLay.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.VISIBLE);
        Bitmap croppedImage = cropImageView.getCroppedImage();

        // type 0: front photo of the card
        if (type == 0) {

            layFront.setVisibility(View.VISIBLE);
            btnFrontPhoto.setText("Photo");
            btnFrontPhoto.setClickable(false);
            frontPhoto.setImageBitmap(croppedImage);
            // The file name "front" is fixed, so each save replaces the previous front image in
            // private storage.
            new SavePhotoTask("front", croppedImage, 0).execute();

        }

    }


    /**
     * A null intent or an ACTION_IMAGE_CAPTURE action counts as a camera result and goes to the
     * capture Uri; otherwise the picked Uri from the intent is returned.
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null) {
            String action = data.getAction();
            isCamera = action != null
                    && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }

    /**
     * Returns a file Uri for selectedImagePath only when the external cache directory is
     * available, and null otherwise.
     */
    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File getImage = getExternalCacheDir();
        if (getImage != null) {

            outputFileUri = Uri.fromFile(new File(selectedImagePath));

        }
        return outputFileUri;
    }

    /**
     * The month-year picker reports through ondate, which fills expiryDate.
     */
    private void showDatePicker() {
        MonthYearPickerDialog pd = new MonthYearPickerDialog();
        pd.setListener(ondate);
        pd.show(getSupportFragmentManager(), "MonthYearPickerDialog");
    }

    /**
     * Rejects a card whose name, number and expiry are all empty and which shows neither photo. It
     * also rejects an expiry before the current month: "Y-07" becomes the number Y07 in yyyymm
     * form for the comparison. Each rejection shows an alert and returns false.
     */
    private boolean isFormValid() {
        boolean valid = false;
        String expiry = expiryDate.getText().toString();
        if (nameOnCard.getText().toString().isEmpty() && cardNumber.getText().toString().isEmpty() && expiry.isEmpty() && !frontPhoto.isShown() && !backPhoto.isShown())
            alertManager.showAlert("Alert!", "Please complete one other field to create this ID.", false, false);
        else if (expiry.length() > 0 && isExpiryDatePast(Integer.parseInt(expiry.replace("-", ""))))
            alertManager.showAlert("Alert!", "Please ensure expiry date is after today's date.", false, false);
        else {
            System.out.println(expiry);
            valid = true;
        }
        return valid;
    }

    /**
     * Builds the current month as year*100 + month, adding 1 because Calendar.MONTH starts at 0,
     * so March of year Y is Y*100+3. An expiry equal to the current month counts as not past.
     */
    public boolean isExpiryDatePast(int yearMonth) {
        boolean past;
        int currMonth = Calendar.getInstance().get(Calendar.YEAR) * 100 + Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (currMonth > yearMonth)
            past = true;
        else
            past = false;

        return past;
    }

    /**
     * Writes the bitmap as PNG into an "iwin" folder under private files, replacing any file with
     * the same name. Returns the path, or "" if opening or writing fails. A null bitmap skips
     * compression.
     */
    private String storeImage(Bitmap imageData, String filename) {
        // get path to the app's private storage
        File sdIconStorageDir = new File(getFilesDir(), "iwin");
        // create storage directories, if they don't exist
        if (!sdIconStorageDir.exists()) {
            sdIconStorageDir.mkdirs();
        }
        File file;
        try {

            String filePath = sdIconStorageDir.toString() + "/" + filename;
            file = new File(filePath);
            if (file.exists())
                file.delete();

            FileOutputStream fileOutputStream = new FileOutputStream(
                    file.getPath());

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            if (imageData != null) {
                imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.getMessage();
            return "";
        } catch (IOException e) {
            e.getMessage();
            return "";
        }
        return file.getPath();
    }

    /**
     * Reads the whole file and Base64-encodes it with commons-codec, which adds no line breaks.
     * The output is ASCII, so building the String with the default charset keeps it intact.
     */
    private String encodeFileToBase64Binary(String path) throws IOException, FileNotFoundException {
        File file = new File(path);
        byte[] bytes = loadFile(file);
        byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
        String encodedString = new String(encoded);

        return encodedString;
    }

    /**
     * Decodes Base64 text to bytes and then to a bitmap; BitmapFactory returns null when the bytes
     * are not an image.
     */
    public Bitmap decodeImage(String base) {

        byte[] imageAsBytes = Base64.decode(base.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0,
                imageAsBytes.length);
    }

    /**
     * Sizes the buffer from the file length and loops because read may return fewer bytes than
     * asked. It throws if the stream ends before the buffer is full. The stream is closed in every
     * case.
     */
    private static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            long length = file.length();
            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }

            return bytes;
        } finally {
            is.close();
        }
    }


    /**
     * Saves a bitmap off the main thread through storeImage. On completion, type 0 puts the saved
     * path in frontPhoto's tag, which the add and update requests read.
     */
    public class SavePhotoTask extends AsyncTask<String, String, String> {

        String fileName;
        Bitmap bitmap;
        int type;

        public SavePhotoTask(String fileName, Bitmap bitmap, int type) {
            this.fileName = fileName;
            this.bitmap = bitmap;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {

            String path = storeImage(bitmap, fileName);
            return path;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (type == 0) {
                // An empty result means the save failed; the add and update requests then send no
                // image.
                frontPhoto.setTag(result);
            }

        }
    }

    /**
     * Downloads and decodes an image in an AsyncTask, then blocks on get() until it finishes, so
     * the caller must not be the main thread. Any network, decode or interruption failure yields
     * null.
     */
    public Bitmap getBitmapFromURL(final String src) {

        AsyncTask<String, String, Bitmap> task = new AsyncTask<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(src);
                    connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }

                return bitmap;
            }
        };
        try {
            return task.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
