/*
 * Turns a raw id string into a YouTubeId by parsing it as a Uri, removing the authority slashes
 * and picking the subclass from the scheme. Each failure is logged and yields null.
 */
package com.solbenia.video;

import android.net.Uri;
import android.util.Log;

public class VideoUtil {

    public static final String SCHEME_YOUTUBE_PLAYLIST = "ytpl";  //!< Scheme for YouTube playlist
    public static final String SCHEME_YOUTUBE_VIDEO = "ytv";  //!< Scheme for YouTube video

    public static YouTubeId isExecutable(String videoID) {
        YouTubeId youTubeId = null;
        Uri videoIdUri = android.net.Uri.parse(SCHEME_YOUTUBE_VIDEO + "://" + videoID);
        if (videoIdUri == null) {
            Log.i("", "No video ID was specified in the intent.  Closing video activity.");
        } else {
            String videoSchemeStr = videoIdUri.getScheme();
            String videoIdStr = videoIdUri.getEncodedSchemeSpecificPart();
            if (videoIdStr == null) {
                Log.i("", "No video ID was specified in the intent.  Closing video activity.");
            } else {
                // Stripping "//" turns "//abc" into "abc"; a part that is exactly "//" leaves no
                // id, so the method returns null at once.
                if (videoIdStr.startsWith("//")) { //returns true if video url like "ytv://Iuu2A-LhW6E" is passed
                    if (videoIdStr.length() > 2) {
                        videoIdStr = videoIdStr.substring(2);
                    } else {
                        Log.i("", "No video ID was specified in the intent.  Closing video activity.");
                        return null;
                    }
                }
                // The scheme is compared ignoring case; a scheme matching neither constant leaves
                // youTubeId null, which the check below logs.
                if ((videoSchemeStr != null) && (videoSchemeStr.equalsIgnoreCase(SCHEME_YOUTUBE_PLAYLIST))) {
                    youTubeId = new PlaylistId(videoIdStr);
                } else if ((videoSchemeStr != null) && (videoSchemeStr.equalsIgnoreCase(SCHEME_YOUTUBE_VIDEO))) {
                    youTubeId = new VideoId(videoIdStr);
                }
                if (youTubeId == null) {
                    Log.i("", "Unable to extract video ID from the intent.  Closing video activity.");
                    youTubeId = null;
                }
            }
        }

        return youTubeId;
    }
}
