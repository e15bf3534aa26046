package com.solbenia.util;

import android.content.Context;

import java.io.File;

/**
 * Disk cache of downloaded images in the app's cache folder. Each url maps to one file named
 * after the url's hash, so deleting that file makes ImageLoader download the url again.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * The file that holds, or will hold, the image of url. It need not exist.
     */
    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
