package com.solbenia.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Lets the user take a photo or choose one from the gallery for the activity it serves, shows it
 * in the given ImageView and keeps it as the profile bitmap (null until a photo is picked). The
 * activity hands every result to onResult.
 */
public class CameraHandler {

    static final int REQUEST_TAKE_PHOTO = 101;
    static final int REQUEST_CHOOSE_PHOTO = 102;
    static final int CAMERA_PERMISSION_CODE = 103;
    // Gallery pictures are sampled down towards this many pixels on their shorter side.
    static final int MAX_SIDE = 512;

    private Activity activity;
    private ImageView ivPicture;
    private Bitmap profileBitmap;

    public CameraHandler(Activity activity) {
        this.activity = activity;
    }

    public void setIvPicture(ImageView ivPicture) {
        this.ivPicture = ivPicture;
    }

    public Bitmap getProfileBitmap() {
        return profileBitmap;
    }

    public void showView() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The camera permission is declared, so the camera app needs it granted; after a
                    // grant the user picks again.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
                    else
                        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
                } else if (item == 1) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    activity.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        Bitmap bitmap = null;
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // Without an output file the camera app returns the picture in the "data" extra.
            if (data.getExtras() != null)
                bitmap = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == REQUEST_CHOOSE_PHOTO && data.getData() != null) {
            bitmap = decodeUri(data.getData());
        }
        if (bitmap != null) {
            profileBitmap = bitmap;
            if (ivPicture != null)
                ivPicture.setImageBitmap(bitmap);
        }
    }

    private Bitmap decodeUri(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int sample = 1;
            while (options.outWidth / (sample * 2) >= MAX_SIDE && options.outHeight / (sample * 2) >= MAX_SIDE)
                sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            is = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
