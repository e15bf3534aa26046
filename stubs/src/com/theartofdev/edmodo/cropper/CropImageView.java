// Small working replacement for the Android-Image-Cropper library's view (not served): it shows an image from
// a Uri under a crop window (the image less a tenth on each side) that a drag moves, and cuts that window out.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    /** The crop window in the bitmap's pixels. */
    private final Rect window = new Rect();
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
    }

    public void setImageUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        } else {
            try {
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            window.set(bitmap.getWidth() / 10, bitmap.getHeight() / 10,
                    bitmap.getWidth() - bitmap.getWidth() / 10, bitmap.getHeight() - bitmap.getHeight() / 10);
        }
        setImageBitmap(bitmap);
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || window.isEmpty()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        // A drag only moves the whole window. The library also lets a drag on an edge or corner
        // resize the window, and this stub never resizes it.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float[] step = {event.getX() - lastX, event.getY() - lastY};
            Matrix toBitmap = new Matrix();
            getImageMatrix().invert(toBitmap);
            toBitmap.mapVectors(step);
            int dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, Math.round(step[0])));
            int dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, Math.round(step[1])));
            window.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF frame = new RectF(window);
            getImageMatrix().mapRect(frame);
            frame.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(frame, framePaint);
        }
    }
}
