package com.solbenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) urls in the background and sets them on the UI thread. Downloads are
 * kept in FileCache, so a url is fetched once until its file is deleted. Empty, "null" and other
 * non-http values are ignored and the view keeps its image.
 */
public class ImageLoader {

    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);

    private FileCache fileCache;
    private Handler handler = new Handler(Looper.getMainLooper());
    // The last url asked for each view, so a recycled list row shows only its latest image.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            imageViews.remove(imageView);
            return;
        }
        imageViews.put(imageView, url);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        File f = fileCache.getFile(url);
        if (!f.exists()) {
            File tmp = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setInstanceFollowRedirects(true);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    return null;
                }
                is = conn.getInputStream();
                tmp = File.createTempFile("img", null, f.getParentFile());
                os = new FileOutputStream(tmp);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1)
                    os.write(buffer, 0, count);
                os.close();
                is.close();
                conn.disconnect();
                if (!tmp.renameTo(f))
                    tmp.delete();
            } catch (Exception e) {
                if (tmp != null)
                    tmp.delete();
                return null;
            } finally {
                closeQuietly(os);
                closeQuietly(is);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        // A file that is no image is dropped, so the next call tries the url again.
        if (bitmap == null)
            f.delete();
        return bitmap;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
